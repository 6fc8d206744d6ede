/*
 * Holds one app-wide instance that asks the camera whether it is ready and reads the background
 * preference. checkReady sends a "ready" command and folds every error into false, so callers only
 * ever see yes or no. isEnabled reads a stored boolean that defaults to false.
 */
package com.zaltetix.v1.manager;

import android.content.Context;

import com.mibetro.midrive.base.callback.Callback;
import com.mibetro.midrive.base.utils.PreferenceUtil;
import com.zaltetix.v1.api.CameraCommand;
import com.zaltetix.v1.api.ResultCallback;

/**
 * Whether the camera is ready for the app's commands, and the setting that drops the device
 * Wi-Fi at once when the app goes to the background (preference "background.task").
 */
public class BackgroundTaskSettings {
    private static BackgroundTaskSettings instance;
    private final Context context;

    public static synchronized BackgroundTaskSettings getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context so that the singleton never holds an activity.
            instance = new BackgroundTaskSettings(context.getApplicationContext());
        }
        return instance;
    }

    private BackgroundTaskSettings(Context context) {
        this.context = context;
    }

    /**
     * Answers true when the camera is reachable and ready, false otherwise; on the main thread.
     */
    public void checkReady(final Callback<Boolean> callback) {
        new CameraCommand(context, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean ready) {
                callback.onResult(ready);
            }

            @Override
            public void onError(int code, String message) {
                // Every failure, including an unreachable camera, is reported as not ready; the
                // code and message are dropped.
                callback.onResult(false);
            }
        }).send("ready");
    }

    public boolean isEnabled() {
        // False until the preference has been stored.
        return (Boolean) PreferenceUtil.get(context, "background.task", false);
    }
}
