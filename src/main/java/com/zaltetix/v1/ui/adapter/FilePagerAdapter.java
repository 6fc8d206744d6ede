/*
 * Pages through photos stored on the device, one zoomable PhotoView per FileNode. Each page
 * inflates a layout, builds an HTTP URL from the device host and the node's path, and loads it
 * with the shared ImageLoader. Taps on any page go to the single listener set by the caller.
 * Because every page reports POSITION_NONE, notifyDataSetChanged rebuilds all pages from the
 * current list.
 */
package com.zaltetix.v1.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mibetro.midrive.base.service.ImageLoader;
import com.mibetro.midrive.base.service.ImageLoaderFactory;
import com.mibetro.midrive.base.service.listener.ImageLoadListener;
import com.mibetro.midrive.base.utils.Logger;
import com.zaltetix.v1.R;
import com.zaltetix.v1.device.DeviceAddress;
import com.zaltetix.v1.model.FileNode;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class FilePagerAdapter extends PagerAdapter {

    private static final String TAG = FilePagerAdapter.class.getSimpleName();
    /**
     * The caller's list itself is kept, not a copy, so its changes appear after
     * notifyDataSetChanged.
     */
    private ArrayList<FileNode> nodes;
    private Context context;
    private ImageLoader imageLoader;
    private View.OnClickListener tapListener;

    public void setOnTapListener(View.OnClickListener listener) {
        this.tapListener = listener;
    }

    public FilePagerAdapter(Context context, ArrayList<FileNode> nodes) {
        this.context = context;
        this.nodes = nodes;

        // One loader per adapter, shared by all pages.
        imageLoader = ImageLoaderFactory.getImageLoader(context);
    }

    @Override
    public int getCount() {
        return nodes.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page's root view as its key, so identity comparison finds
        // the page.
        return (view == object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are always recreated when the data set changes
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The layout is inflated without a parent and then added by hand. The returned root is the
        // object that destroyItem later removes.
        View root = LayoutInflater.from(container.getContext()).inflate(R.layout.maidrv1_item_photo_view, null);
        container.addView(root);
        PhotoView imageView = (PhotoView) root.findViewById(R.id.photo_view);
        loadImage(nodes.get(position), imageView);

        Logger.log(TAG, "instantiateItem  " + position);
        return root;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    private void loadImage(FileNode node, final PhotoView photoView) {
        String url = "http://" + DeviceAddress.getHost(context) + node.mName;

        // Taps on the photo report the PhotoView (PhotoView 1.2.4 reports no outside taps).
        // tapListener is read at tap time, so a listener set after the page exists still fires.
        photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                if (tapListener != null) {
                    tapListener.onClick(photoView);
                }
            }

            public void onOutsidePhotoTap() {
                if (tapListener != null) {
                    tapListener.onClick(photoView);
                }
            }
        });

        // The load outcome sets the zoom state. A failure shows an error icon that can't be
        // zoomed, a success allows zooming, and a cancel disables zooming over whatever is shown.
        imageLoader.loadImage(url, new ImageLoadListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, int failReason) {
                photoView.setImageResource(R.mipmap.maidrv1_ic_device_image_err);
                photoView.setZoomable(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                photoView.setImageBitmap(loadedImage);
                photoView.setZoomable(true);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                photoView.setZoomable(false);
            }
        });
    }
}
