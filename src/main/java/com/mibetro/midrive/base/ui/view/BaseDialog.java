/*
 * Builds every dialog in this package without a title bar, then lets the subclass name its layout
 * and fill in the views.
 */
package com.mibetro.midrive.base.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

/**
 * Dialog whose content is the layout from getLayoutId(). setupView runs when the dialog is first
 * shown, so setters called before show() only need to store their values.
 */
public abstract class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
        // A window feature must be requested before content is set, and the constructor runs
        // before onCreate sets it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before setupView so the subclass can find its views in the window.
        setContentView(getLayoutId());
        setupView(getWindow());
    }

    public abstract int getLayoutId();

    public abstract void setupView(Window window);
}
