/*
 * Holds a menu entry's text resource, enabled state and tap listener, and writes them to a
 * TextView when bind is called. The later setters store the new value and, when a view is already
 * bound, apply it at once.
 */
package com.mibetro.midrive.base.ui.menu;

import android.view.View;
import android.widget.TextView;

/**
 * An entry shown while a BaseProjectActivity is in select mode. Changes made after the item is
 * shown go straight to its view.
 */
public abstract class BaseMenuItem {
    private int textRes;
    private boolean enabled;
    private View.OnClickListener listener;
    protected TextView view;

    public BaseMenuItem(int textRes, boolean enabled, View.OnClickListener listener) {
        this.textRes = textRes;
        this.enabled = enabled;
        this.listener = listener;
    }

    public void bind(TextView view) {
        // The view is kept so that later setText and setEnabled calls reach it; binding another
        // view moves those updates to the new one.
        this.view = view;
        view.setText(textRes);
        view.setEnabled(enabled);
        view.setOnClickListener(listener);
    }

    public void setText(int textRes) {
        this.textRes = textRes;
        if (view != null) {
            view.setText(textRes);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (view != null) {
            view.setEnabled(enabled);
        }
    }
}
