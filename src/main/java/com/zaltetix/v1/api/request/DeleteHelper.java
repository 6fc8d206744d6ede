/*
 * Wraps a CameraCommand for delete and mirrors its outcome into two flags before passing it to the
 * caller's callback. delete resets both flags, so they describe only the latest request, and the
 * callbacks that set them run on the main thread.
 */
package com.zaltetix.v1.api.request;

import android.content.Context;

import com.zaltetix.v1.api.CameraCommand;
import com.zaltetix.v1.api.ResultCallback;

/**
 * Deletes one file on the camera by its path (FileNode.mName) and remembers how the request
 * ended, so an answer that came while the caller was not ready for it can be replayed.
 */
public class DeleteHelper {
    private final Context context;
    private final ResultCallback<Boolean> callback;
    private boolean finished;
    private boolean successful;

    public DeleteHelper(Context context, ResultCallback<Boolean> callback) {
        this.context = context;
        this.callback = callback;
    }

    public void delete(String name) {
        finished = false;
        successful = false;
        new CameraCommand(context, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                finished = true;
                // Holds the answer itself: false here means the camera answered FAIL.
                successful = result;
                callback.onSuccess(result);
            }

            @Override
            public void onError(int code, String message) {
                // successful stays false from the reset, so an error reads as finished but not
                // successful.
                finished = true;
                callback.onError(code, message);
            }
        }).send("delete", "name", name);
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * True only when the camera answered that the file is deleted.
     */
    public boolean isSuccessful() {
        return successful;
    }
}
