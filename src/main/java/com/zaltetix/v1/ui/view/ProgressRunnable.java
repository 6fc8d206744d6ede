/*
 * Applies one progress report from the downloader on the main thread and ignores it once the panel
 * is stopped.
 */
package com.zaltetix.v1.ui.view;

class ProgressRunnable implements Runnable {

    final DownloadCallback callback;
    final long total;
    final long current;

    ProgressRunnable(DownloadCallback callback, long total, long current) {
        this.callback = callback;
        this.total = total;
        this.current = current;
    }

    @Override
    public void run() {
        if (!callback.panel.stopped) {
            // A total of zero or less keeps the bar at the recording-phase value and avoids
            // dividing by zero.
            if (total <= 0) {
                callback.panel.updateState(SnapshotPanel.STATE_DOWNLOADING, callback.panel.savedProgress);
            } else {
                // Map download progress onto the remaining part of the bar after the recording phase
                int progress = callback.panel.savedProgress + (int) ((100 - callback.panel.savedProgress) * current / total);
                // For example, savedProgress 40 and current 30 of total 60 give 40 + 60 * 30 / 60
                // = 70; the product is computed as a long before the division.
                callback.panel.updateState(SnapshotPanel.STATE_DOWNLOADING, progress);
            }
        }
    }
}
