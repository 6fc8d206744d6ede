/*
 * Wraps the support ViewPager so touch interception runs as usual, but an IllegalArgumentException
 * thrown by the parent's handling ends that event as not intercepted.
 */
package com.zaltetix.v1.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pager of zoomable photos. A pinch on a PhotoView page can hand the pager a touch event whose
 * pointer index is already gone; that event is dropped instead of crashing the pager.
 */
public class PhotoViewPager extends ViewPager {

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Returning false leaves the gesture with the child page, so the pinch can go on.
            return false;
        }
    }
}
