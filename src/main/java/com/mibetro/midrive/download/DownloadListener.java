/*
 * Declares the callbacks through which DownloadManager reports each transfer, from queuing to a
 * single ending. The default methods are empty, so a listener that does not override them simply
 * ignores those events.
 */
package com.mibetro.midrive.download;

import java.io.File;

/**
 * Events of one transfer, delivered on the main thread. Only start, progress and failure must be
 * handled; the rest are optional.
 */
public interface DownloadListener {
    void onStart();

    /**
     * Unknown size: total <= 0.
     */
    void onProgress(long total, long current);

    void onFailure();

    /**
     * Queued until a transfer slot is free.
     */
    default void onWait() {
    }

    /**
     * Stopped by cancel(url).
     */
    default void onCancel() {
    }

    /**
     * Receives the renamed final file, or the existing file when the download was started without
     * overwrite.
     */
    default void onSuccess(File file) {
    }

    default void onStorageUnavailable() {
    }

    /**
     * The md5 of the finished file is being checked.
     */
    default void onVerifying() {
    }

    /**
     * Called last, after success, failure or cancel.
     */
    default void onFinish() {
    }
}
