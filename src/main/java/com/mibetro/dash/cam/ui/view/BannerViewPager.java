/*
 * A ViewPager that stops its direct parent from intercepting a gesture that begins on it, so
 * horizontal swipes reach the pager inside a container that would otherwise claim them. On touch
 * down it asks the parent not to intercept, and on cancel it allows interception again. The parent
 * is looked up lazily during dispatch.
 */
package com.mibetro.dash.cam.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class BannerViewPager extends ViewPager {

    private ViewGroup parentView;

    public BannerViewPager(Context context) {
        super(context);
        parentView = (ViewGroup) this.getParent();
    }

    public BannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        parentView = (ViewGroup) this.getParent();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The parent is not attached yet while constructing, so look it up here
        if (parentView == null && getParent() instanceof ViewGroup) {
            parentView = (ViewGroup) getParent();
        }
        switch (ev.getAction()) {
            // Only down and cancel are matched; move, up and all other actions pass through
            // without touching the parent's flag.
            case MotionEvent.ACTION_DOWN:
                if (parentView != null)
                    parentView.requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_CANCEL:
                if (parentView != null)
                    parentView.requestDisallowInterceptTouchEvent(false);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
