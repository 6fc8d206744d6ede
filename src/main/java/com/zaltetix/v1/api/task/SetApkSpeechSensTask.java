/*
 * Writes the camera menu key "ApkGetSpeechSens", which MenuSettings reads back through
 * getApkGetSpeechSens, via sendValue.
 */
package com.zaltetix.v1.api.task;

import android.content.Context;

import com.zaltetix.v1.api.ResultCallback;

public class SetApkSpeechSensTask extends SetMenuTask {

    public SetApkSpeechSensTask(Context context, ResultCallback<Boolean> callback) {
        super(context, callback, "ApkGetSpeechSens");
    }
}
