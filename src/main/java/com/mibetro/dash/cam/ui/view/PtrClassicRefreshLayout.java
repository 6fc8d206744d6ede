/*
 * A pull-to-refresh layout that records whether a child asked it not to intercept touches. While
 * that request stands, events take the library's direct dispatch path, which skips pull handling.
 * The flag is cleared when the finger lifts, so the next gesture can pull to refresh again.
 */
package com.mibetro.dash.cam.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

public class PtrClassicRefreshLayout extends PtrClassicFrameLayout {
    public PtrClassicRefreshLayout(Context context) {
        super(context);
    }

    public PtrClassicRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PtrClassicRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set by children through requestDisallowInterceptTouchEvent and reset on ACTION_UP in
     * dispatchTouchEvent.
     */
    private boolean disallowIntercept = false;

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        this.disallowIntercept = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                // Clearing the flag before dispatch sends the up event itself through the full
                // refresh path, so any pull in progress can finish.
                requestDisallowInterceptTouchEvent(false);
                break;
        }
        if (disallowIntercept)
            result = this.dispatchTouchEventSupper(ev);
        else
            result = super.dispatchTouchEvent(ev);
        return result;
    }
}
