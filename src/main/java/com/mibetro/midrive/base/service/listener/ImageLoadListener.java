/*
 * Progress callbacks for one image load; the ImageLoader shown calls started, then complete or
 * failed with FAIL_IO or FAIL_DECODE, always with a null view.
 */
package com.mibetro.midrive.base.service.listener;

import android.graphics.Bitmap;
import android.view.View;

public interface ImageLoadListener {
    void onLoadingStarted(String imageUri, View view);

    void onLoadingFailed(String imageUri, View view, int failReason);

    void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

    void onLoadingCancelled(String imageUri, View view);
}
