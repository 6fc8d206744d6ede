/*
 * Shows short toasts from any thread by posting them to a Handler on the main looper, using the
 * context from ActivityLauncher.getAppContext().
 */
package com.mibetro.midrive.base.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.mibetro.midrive.base.util.ActivityLauncher;

public class ToastUtil {
    /**
     * The handler is created when the class loads and is bound to the main looper, whatever thread
     * loads it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Shows a short toast from any thread, through the application context.
     */
    public static void show(final String msg) {
        // The toast is posted even when the caller is already on the main thread, so it appears on
        // a later turn of the main loop.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ActivityLauncher.getAppContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
