/*
 * Posted to the panel's handler after a download error; unless the panel is stopped, it shows the
 * failed state with progress 0.
 */
package com.zaltetix.v1.ui.view;

class DownloadErrorRunnable implements Runnable {

    final DownloadCallback callback;

    DownloadErrorRunnable(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (!callback.panel.stopped) {
            callback.panel.updateState(SnapshotPanel.STATE_DOWNLOAD_FAILED, 0);
        }
    }
}
