/*
 * Turns http(s) URLs and file paths into bitmaps for an ImageView or an ImageLoadListener. Both
 * loadImage forms check the memory cache on the caller's thread, and on a miss fetch runs on one
 * of three pool threads. There readBytes gets the bytes, falling back once to the backup host from
 * ImageLoaderFactory, decode scales them down, the bitmap goes into the cache and the result is
 * posted to the main thread. The view form also keeps in targets the URL each view last asked for,
 * so a late answer for an older URL is dropped.
 */
package com.mibetro.midrive.base.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.mibetro.midrive.base.service.listener.ImageLoadListener;
import com.mibetro.midrive.base.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads http(s) URLs and local file paths into bitmaps on background threads, keeps them in a
 * small memory cache, and hands them over on the main thread.
 */
public class ImageLoader {
    private static final String TAG = "ImageLoader";
    /**
     * Fail reasons given to onLoadingFailed.
     */
    public static final int FAIL_IO = 1;
    public static final int FAIL_DECODE = 2;
    /**
     * Larger images are decoded at a fraction of their size so that neither side exceeds this.
     */
    private static final int MAX_SIDE = 2048;

    private final ImageLoaderFactory factory;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * At most three reads or decodes run at once; further requests wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final LruCache<String, Bitmap> cache;
    /**
     * The URL each view waits for, so a recycled view shows only its latest request.
     */
    private final Map<ImageView, String> targets = new WeakHashMap<ImageView, String>();

    ImageLoader(ImageLoaderFactory factory) {
        this.factory = factory;
        // The budget is one eighth of the heap limit, in KB: a 256 MB limit gives 262144 / 8 =
        // 32768 KB.
        cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Sizes are in KB to match the budget, so a 1000x1000 ARGB_8888 bitmap (4,000,000
                // bytes) counts as 3906.
                return value.getByteCount() / 1024;
            }
        };
    }

    public void loadImage(String url, ImageView view) {
        loadImage(url, view, true);
    }

    /**
     * With useCache false the image is fetched again even when the memory cache holds it.
     */
    public void loadImage(final String url, final ImageView view, boolean useCache) {
        // Recorded before the cache check, so even a cache hit replaces any URL still pending for
        // this view, and that pending answer is then ignored.
        targets.put(view, url);
        Bitmap cached = useCache ? cache.get(url) : null;
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        fetch(url, new Result() {
            @Override
            public void onResult(Bitmap bitmap, int failReason) {
                // A failure leaves the view and its entry as they are; a success for an older URL
                // is dropped here but has still been cached by fetch.
                if (bitmap != null && url.equals(targets.get(view))) {
                    targets.remove(view);
                    view.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * Unlike the view form this one always consults the cache, and the view passed to the listener
     * is always null.
     */
    public void loadImage(final String url, final ImageLoadListener listener) {
        listener.onLoadingStarted(url, null);
        Bitmap cached = cache.get(url);
        if (cached != null) {
            listener.onLoadingComplete(url, null, cached);
            return;
        }
        fetch(url, new Result() {
            @Override
            public void onResult(Bitmap bitmap, int failReason) {
                if (bitmap != null) {
                    listener.onLoadingComplete(url, null, bitmap);
                } else {
                    listener.onLoadingFailed(url, null, failReason);
                }
            }
        });
    }

    private interface Result {
        void onResult(Bitmap bitmap, int failReason);
    }

    private void fetch(final String url, final Result result) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                // Stays FAIL_DECODE when the bytes were read but BitmapFactory returned null.
                int failReason = FAIL_DECODE;
                try {
                    bitmap = decode(readBytes(url));
                } catch (IOException e) {
                    Logger.log(TAG, e);
                    failReason = FAIL_IO;
                }
                if (bitmap != null) {
                    // Cached on the worker thread; LruCache synchronizes its own methods.
                    cache.put(url, bitmap);
                }
                final Bitmap loaded = bitmap;
                final int reason = failReason;
                // Results are handed over on the main thread, where callers may touch views.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        result.onResult(loaded, reason);
                    }
                });
            }
        });
    }

    private byte[] readBytes(String url) throws IOException {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            String path = url.startsWith("file://") ? url.substring("file://".length()) : url;
            return readAll(new FileInputStream(path));
        }
        try {
            return download(url);
        } catch (IOException e) {
            String backupUrl = factory.toBackupUrl(url);
            if (backupUrl == null) {
                throw e;
            }
            return download(backupUrl);
        }
    }

    private static byte[] download(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        try {
            // Any status but 200 counts as an I/O failure, so it too triggers the backup retry.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            return readAll(conn.getInputStream());
        } finally {
            // Releases the connection whether the read succeeded or threw.
            conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            HttpService.copy(in, out);
        } finally {
            // The stream is closed even when copying fails.
            in.close();
        }
        return out.toByteArray();
    }

    private static Bitmap decode(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sample = 1;
        // The sample doubles until both sides fit: 5000x3000 gives 2500x1500 at 2, still too wide,
        // then 1250x750 at 4. Undecodable data leaves both sizes at -1, so the sample stays 1 and
        // the second decode returns null.
        while (options.outWidth / sample > MAX_SIDE || options.outHeight / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
