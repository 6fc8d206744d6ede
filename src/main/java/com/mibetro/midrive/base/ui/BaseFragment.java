/*
 * Base fragment that hands view building to createView and gives subclasses a handler that cannot
 * keep a dead fragment alive.
 */
package com.mibetro.midrive.base.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

/**
 * Fragment whose view is a frame that createView fills. mSafeHandler runs on the main thread,
 * holds the fragment only weakly and delivers its messages to handleMessage.
 */
public abstract class BaseFragment extends Fragment {

    protected Handler mSafeHandler = new SafeHandler(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        // createView returns nothing, so the subclass must add its views to the given frame
        // itself; a new frame is made every time the view is created.
        createView(inflater, root, savedInstanceState);
        return root;
    }

    public abstract void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public void handleMessage(Message msg) {
    }

    private static class SafeHandler extends Handler {
        private final WeakReference<BaseFragment> fragmentRef;

        SafeHandler(BaseFragment fragment) {
            super(Looper.getMainLooper());
            // Weak so that queued or delayed messages do not keep the fragment in memory after it
            // is gone.
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseFragment fragment = fragmentRef.get();
            // Once the fragment has been collected its messages are dropped silently.
            if (fragment != null) {
                fragment.handleMessage(msg);
            }
        }
    }
}
