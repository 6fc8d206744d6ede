/*
 * Singleton made from the application context that owns one HttpService and one ImageLoader, both
 * handed this factory so they can ask it for the current host pair. setHosts may be called from
 * any thread, and toBackupUrl rewrites a main-host URL onto the backup host.
 */
package com.mibetro.midrive.base.service;

import android.content.Context;
import android.text.TextUtils;

/**
 * Holds the one HTTP client and the one image loader, and the server host pair both use.
 */
public class ImageLoaderFactory {
    private static ImageLoaderFactory instance;

    private final HttpService httpService;
    private final ImageLoader imageLoader;
    private volatile String host;
    private volatile String backupHost;

    private ImageLoaderFactory(Context context) {
        httpService = new HttpService(context, this);
        imageLoader = new ImageLoader(this);
    }

    public static synchronized ImageLoaderFactory getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding on to whichever activity
            // asked first.
            instance = new ImageLoaderFactory(context.getApplicationContext());
        }
        return instance;
    }

    public static HttpService getHttpService(Context context) {
        return getInstance(context).httpService;
    }

    public static ImageLoader getImageLoader(Context context) {
        return getInstance(context).imageLoader;
    }

    public void setHosts(String host, String backupHost) {
        this.host = host;
        this.backupHost = backupHost;
    }

    /**
     * The same URL on the backup host when it starts with the main host, else null.
     */
    String toBackupUrl(String url) {
        // Local copies of the volatile fields, so the check and the rewrite use the same values.
        String mainHost = host;
        String backup = backupHost;
        if (TextUtils.isEmpty(mainHost) || TextUtils.isEmpty(backup) || url == null || !url.startsWith(mainHost)) {
            return null;
        }
        // With host "H1" and backup "H2", "H1/img.png" becomes "H2/img.png".
        return backup + url.substring(mainHost.length());
    }
}
