/*
 * A menu entry that adds a top icon on top of the shared text, enabled-state and listener binding.
 */
package com.mibetro.midrive.base.ui.menu;

import android.view.View;
import android.widget.TextView;

/**
 * An icon with a text below it, shown in the bottom bar during select mode.
 */
public class IconMenuItem extends BaseMenuItem {
    private int iconRes;

    public IconMenuItem(int iconRes, int textRes, boolean enabled, View.OnClickListener listener) {
        super(textRes, enabled, listener);
        this.iconRes = iconRes;
    }

    @Override
    public void bind(TextView view) {
        super.bind(view);
        // Runs after the base binding. The icon resource goes in the top compound-drawable slot,
        // which draws it above the text, and 0 clears the other three slots.
        view.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
    }
}
