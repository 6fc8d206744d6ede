/*
 * Runs on the panel's handler after a finished download and, unless the panel is stopped, shows
 * the completed state at 100.
 */
package com.zaltetix.v1.ui.view;

class CompleteRunnable implements Runnable {

    final DownloadCallback callback;

    CompleteRunnable(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (!callback.panel.stopped) {
            callback.panel.updateState(SnapshotPanel.STATE_DOWNLOAD_COMPLETE, 100);
        }
    }
}
