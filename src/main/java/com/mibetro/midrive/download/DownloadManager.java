/*
 * Runs each requested URL as a Task on a fixed-size thread pool. The Task fetches the URL over
 * HttpURLConnection into a sibling ".tmp" file, optionally verifies it, moves it onto the target
 * and reports exactly one ending. The tasks map links a URL to its latest Task so that cancel can
 * flag it; callers and workers share it and synchronise on the map itself. All listener callbacks
 * go through one main-thread Handler, so they arrive in the order a worker sent them.
 */
package com.mibetro.midrive.download;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.mibetro.midrive.base.util.ActivityLauncher;
import com.mibetro.midrive.base.utils.Logger;
import com.mibetro.midrive.download.naming.FileNameMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Downloads URLs into one directory, at most maxConcurrent at a time. Each transfer writes a
 * temporary file that is renamed to its final name once complete (and its md5, when given, has
 * been checked). Listener events arrive on the main thread.
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";
    /**
     * This is the minimum number of milliseconds between two progress reports during the read; the
     * final count is sent separately after the loop.
     */
    private static final long PROGRESS_INTERVAL = 200;

    private final File directory;
    private final FileNameMapper fileNameMapper;
    private final ThreadPoolExecutor executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A second download of the same URL replaces the entry, after which only the newer Task
     * answers to cancel.
     */
    private final Map<String, Task> tasks = new HashMap<String, Task>();

    /**
     * A maxConcurrent below 1 makes the ThreadPoolExecutor constructor throw
     * IllegalArgumentException. Because the LinkedBlockingQueue is unbounded, tasks beyond
     * maxConcurrent wait in FIFO order.
     */
    private DownloadManager(DownloadManagerBuilder builder) {
        directory = builder.directory;
        fileNameMapper = builder.fileNameMapper;
        // A manager is built per screen or task, so idle workers end instead of living on.
        executor = new ThreadPoolExecutor(builder.maxConcurrent, builder.maxConcurrent, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * A folder on the external storage, e.g. "DCIM/" for the camera folder.
     */
    public static File getDirectory(Context context, String subDir) {
        // subDir is resolved against the external storage root, so "Download/" gives
        // <root>/Download; the directory is created later by Task.run, not here.
        return new File(Environment.getExternalStorageDirectory(), subDir);
    }

    /**
     * Queues the URL. A non-null md5 is checked against the finished file. Without overwrite, a
     * file already present is reported as downloaded without fetching it again.
     */
    public void download(String url, String md5, DownloadListener listener, boolean overwrite) {
        Task task = new Task(url, md5, listener, overwrite);
        synchronized (tasks) {
            // The task is registered before execute so that cancel can find it even while it is
            // still queued.
            tasks.put(url, task);
        }
        // onWait runs synchronously on the caller's thread, before the task is handed to the pool.
        listener.onWait();
        executor.execute(task);
    }

    /**
     * Stops the transfer of this URL, queued or running; does nothing when there is none.
     */
    public void cancel(String url) {
        Task task;
        synchronized (tasks) {
            task = tasks.remove(url);
        }
        if (task != null) {
            // Cancelling only sets a flag: a queued task sees it at the start of run and reports
            // CANCEL, while a running one stops after its current read returns and deletes its
            // ".tmp" file.
            task.cancelled = true;
        }
    }

    public boolean isDownloaded(String url) {
        // This is true only for the final file; a transfer in progress lives in the ".tmp" file
        // until it is renamed.
        return getFile(url).exists();
    }

    /**
     * Where the URL is saved; the file need not exist.
     */
    public File getFile(String url) {
        // The mapper runs on every call, and a mapped name with a leading "/" is still joined
        // under directory by File(File, String).
        return new File(directory, fileNameMapper.map(url));
    }

    private class Task implements Runnable {
        final String url;
        final String md5;
        final DownloadListener listener;
        final boolean overwrite;
        /**
         * The flag is written by cancel on the caller's thread and read by the worker, which is
         * why it is volatile.
         */
        volatile boolean cancelled;

        Task(String url, String md5, DownloadListener listener, boolean overwrite) {
            this.url = url;
            this.md5 = md5;
            this.listener = listener;
            this.overwrite = overwrite;
        }

        @Override
        public void run() {
            // A task cancelled while queued ends here, so its listener never sees onStart.
            if (cancelled) {
                finish(Event.CANCEL, null);
                return;
            }
            File target = getFile(url);
            File parent = target.getParentFile();
            // mkdirs creates the whole missing path; a parent that cannot be created is reported
            // as STORAGE_UNAVAILABLE rather than FAILURE.
            if (!parent.isDirectory() && !parent.mkdirs()) {
                finish(Event.STORAGE_UNAVAILABLE, null);
                return;
            }
            // With overwrite off, an existing file skips the network: the listener gets onSuccess
            // with that file and sees neither onStart nor any progress.
            if (!overwrite && target.exists()) {
                finish(Event.SUCCESS, target);
                return;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onStart();
                }
            });
            // The temporary file sits in the same directory as the target, so the final renameTo
            // stays within one directory.
            File temp = new File(parent, target.getName() + ".tmp");
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(20000);
                // Any status other than 200, for example 206 or 404, becomes an IOException, which
                // the catch below reports as FAILURE, or as CANCEL if cancel was called meanwhile.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                // The length is -1 when the header is missing or not a number, and progress() then
                // sends nothing.
                final long total = parseLength(conn.getHeaderField("Content-Length"));
                InputStream in = conn.getInputStream();
                OutputStream out;
                try {
                    out = new FileOutputStream(temp);
                } catch (IOException e) {
                    in.close();
                    finish(Event.STORAGE_UNAVAILABLE, null);
                    return;
                }
                long current = 0;
                long lastReport = 0;
                try {
                    byte[] buffer = new byte[16384];
                    int n;
                    // cancelled is checked before each read, so a cancel takes effect only after
                    // the read in progress returns.
                    while (!cancelled && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        current += n;
                        long now = System.currentTimeMillis();
                        // lastReport starts at 0, so the first chunk is always reported and later
                        // ones at most once per 200 ms; for example, a file read over 5 s sends
                        // about 25 reports plus the final one.
                        if (now - lastReport >= PROGRESS_INTERVAL) {
                            lastReport = now;
                            progress(total, current);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (cancelled) {
                    // The partial file is removed so no ".tmp" is left behind after a cancel.
                    temp.delete();
                    finish(Event.CANCEL, null);
                    return;
                }
                // This sends the final count, which the 200 ms throttle may have skipped.
                progress(total, current);
                if (md5 != null) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onVerifying();
                        }
                    });
                    // The comparison ignores case, so md5 strings that differ only in letter case
                    // match; on a mismatch the existing target is left as it was.
                    if (!md5.equalsIgnoreCase(ActivityLauncher.digest(temp))) {
                        Logger.debug(TAG, "md5 mismatch for " + url);
                        temp.delete();
                        finish(Event.FAILURE, null);
                        return;
                    }
                }
                // An existing target, present when overwrite is on, is deleted first so that
                // renameTo need not replace a file; if either step fails, the IOException path
                // deletes the temporary file.
                if ((target.exists() && !target.delete()) || !temp.renameTo(target)) {
                    throw new IOException("cannot rename " + temp + " to " + target);
                }
                finish(Event.SUCCESS, target);
            } catch (IOException e) {
                Logger.log(TAG, e);
                temp.delete();
                // If cancel was called while the transfer ran, the error is reported as CANCEL
                // rather than FAILURE.
                finish(cancelled ? Event.CANCEL : Event.FAILURE, null);
            } finally {
                if (conn != null) {
                    // This runs on every path out of the try, including the early returns inside
                    // it.
                    conn.disconnect();
                }
            }
        }

        private void progress(final long total, final long current) {
            // Only a known total above 0 is reported: the listeners divide by it.
            if (total <= 0) {
                return;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(total, current);
                }
            });
        }

        private void finish(final Event event, final File file) {
            synchronized (tasks) {
                // The entry is removed only if it still maps to this task. A finishing older task
                // therefore never drops a newer download of the same URL, and a task already
                // removed by cancel leaves the map unchanged.
                if (tasks.get(url) == this) {
                    tasks.remove(url);
                }
            }
            // A single posted runnable delivers the ending and then onFinish, so onFinish always
            // directly follows the ending and comes after every earlier event of this task.
            post(new Runnable() {
                @Override
                public void run() {
                    if (event == Event.SUCCESS) {
                        listener.onSuccess(file);
                    } else if (event == Event.CANCEL) {
                        listener.onCancel();
                    } else if (event == Event.STORAGE_UNAVAILABLE) {
                        listener.onStorageUnavailable();
                    } else {
                        // FAILURE is handled by this branch.
                        listener.onFailure();
                    }
                    listener.onFinish();
                }
            });
        }
    }

    private enum Event {
        SUCCESS, CANCEL, FAILURE, STORAGE_UNAVAILABLE
    }

    private void post(Runnable runnable) {
        // All tasks share this Handler, so the events of one task keep the order in which its
        // worker posted them.
        mainHandler.post(runnable);
    }

    private static long parseLength(String value) {
        try {
            // For example, " 2048 " gives 2048, while null or "abc" gives -1.
            return value == null ? -1 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static class DownloadManagerBuilder {
        private File directory;
        private int maxConcurrent = 3;
        private FileNameMapper fileNameMapper = new FileNameMapper() {
            @Override
            public String map(String url) {
                return url.substring(url.lastIndexOf('/') + 1);
            }
        };

        public DownloadManagerBuilder(Context context) {
            // The default directory is <external storage>/Download/ unless setDirectory replaces
            // it.
            directory = getDirectory(context, "Download/");
        }

        public DownloadManagerBuilder setDirectory(File directory) {
            this.directory = directory;
            return this;
        }

        /**
         * How many transfers run at once; the rest wait in order.
         */
        public DownloadManagerBuilder setMaxConcurrent(int maxConcurrent) {
            this.maxConcurrent = maxConcurrent;
            return this;
        }

        public DownloadManagerBuilder setFileNameMapper(FileNameMapper fileNameMapper) {
            this.fileNameMapper = fileNameMapper;
            return this;
        }

        public DownloadManager build() {
            // Each build creates a new manager with its own thread pool.
            return new DownloadManager(this);
        }
    }
}
