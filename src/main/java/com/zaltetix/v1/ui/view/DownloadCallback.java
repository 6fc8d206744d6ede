/*
 * Forwards downloader events for one snapshot download to the panel's main-looper handler as
 * runnables: progress, completion, failure and error. Completion stores the file before posting,
 * so the runnable and the view button can read it. Cancel, complete, failure and error all clear
 * downloadUrl, so a later cancelDownload does not cancel an ended transfer.
 */
package com.zaltetix.v1.ui.view;

import java.io.File;

class DownloadCallback extends SnapshotPanel.WeakPanelCallback {

    final SnapshotPanel panel;

    DownloadCallback(SnapshotPanel outer, SnapshotPanel target) {
        // WeakPanelCallback is an inner class of SnapshotPanel, so its constructor needs the
        // enclosing instance given through the qualified outer.super call.
        outer.super(target);
        this.panel = outer;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onProgress(long total, long current) {
        if (isPanelAlive()) {
            panel.handler.post(new ProgressRunnable(this, total, current));
        }
    }

    @Override
    public void onCancel() {
        panel.downloadUrl = null;
    }

    @Override
    public void onComplete(File file) {
        panel.snapshotFile = file;
        panel.downloadUrl = null;
        if (isPanelAlive()) {
            panel.handler.post(new CompleteRunnable(this));
        }

    }

    @Override
    public void onFailure() {
        panel.downloadUrl = null;
        if (isPanelAlive()) {
            panel.handler.post(new DownloadFailRunnable(this));
        }
    }

    @Override
    public void onError() {
        panel.downloadUrl = null;
        if (isPanelAlive()) {
            panel.handler.post(new DownloadErrorRunnable(this));
        }

    }

    @Override
    public void onStop() {
    }
}
