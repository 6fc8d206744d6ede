/*
 * Shows a three-row list of file categories on the device (normal video, event video and
 * pictures), each with a file count and a thumbnail of the category's first file. On each resume,
 * a delayed task checks BackgroundTaskSettings readiness. Then DeviceStatusTask returns the counts
 * as one string, which applyCounts splits into the three shared GalleryItem objects. Once the
 * counts are in, loadCategory walks the items in order: it fetches one listing per non-empty
 * category, and bindThumbnail builds a thumbnail URL and refreshes that row. The adapter reads the
 * same items list, and tapping a row opens BrowserActivity for its type.
 */
package com.zaltetix.v1.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.callback.Callback;
import com.mibetro.midrive.base.utils.Logger;
import com.mibetro.midrive.base.service.ImageLoader;
import com.mibetro.midrive.base.service.ImageLoaderFactory;
import com.mibetro.midrive.base.service.listener.ImageLoadListener;
import com.zaltetix.v1.R;
import com.zaltetix.v1.api.DeviceStatusTask;
import com.zaltetix.v1.api.ResultCallback;
import com.zaltetix.v1.api.request.FileListLoader;
import com.zaltetix.v1.device.DeviceAddress;
import com.zaltetix.v1.manager.BackgroundTaskSettings;
import com.zaltetix.v1.model.FileBrowserResult;
import com.zaltetix.v1.model.FileNode;
import com.zaltetix.v1.view.BitmapShaderDrawable;

import java.util.ArrayList;
import java.util.List;

public class DeviceGalleryActivity extends BaseDeviceActivity {
    private static final String TAG = DeviceGalleryActivity.class.getSimpleName();
    private RecyclerView galleryList;
    private GalleryAdapter adapter;
    /**
     * The three items are held both in these fields and in items, so applyCounts and bindThumbnail
     * can update them directly while the adapter reads the list. The list order (normal, event,
     * picture) must match the positions 0 to 2 used in bindThumbnail.
     */
    private GalleryItem normalItem;
    private GalleryItem eventItem;
    private GalleryItem pictureItem;
    private List<GalleryItem> items = new ArrayList<>();
    private ImageLoader imageLoader;

    /**
     * Posted by applyCounts after the counts arrive, so thumbnail loading starts from index 0 only
     * once the counts are known. onPause removes it if it is still pending.
     */
    private Runnable loadFirstCategory = new Runnable() {
        @Override
        public void run() {
            loadCategory(0);
        }
    };

    /**
     * Stays true until the first non-empty status result arrives, so the loading indicator shows
     * on each resume until then and later refreshes run silently. An error or an empty result
     * leaves it true.
     */
    private boolean loading = true;

    /**
     * Posted 200 ms after each resume. If BackgroundTaskSettings reports not ready, the loading
     * indicator is closed and onDeviceUnavailable runs instead of a status fetch.
     */
    private Runnable statusRefreshTask = new Runnable() {
        @Override
        public void run() {
            if (loading) {
                showLoading();
            }
            BackgroundTaskSettings.getInstance(DeviceGalleryActivity.this).checkReady(new Callback<Boolean>() {
                @Override
                public void onResult(Boolean ready) {
                    if (ready) {
                        fetchStatus();
                    } else {
                        if (loading) {
                            hideLoading();
                        }
                        onDeviceUnavailable();
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before the list is built, because view holders use it to load thumbnails
        // whenever rows bind.
        imageLoader = ImageLoaderFactory.getImageLoader(this);
        setContentView(R.layout.maidrv1_activity_device_gallery);
        setTitle(getString(R.string.zaltetix_v1_device_gallery_title));
        initRecyclerView();
        // initItems must follow initRecyclerView, because it notifies the adapter created there.
        initItems();
    }

    private void initRecyclerView() {
        galleryList = (RecyclerView) findViewById(R.id.gallery_list);
        galleryList.setLayoutManager(new LinearLayoutManager(this));
        galleryList.setItemAnimator(new DefaultItemAnimator());
        galleryList.setHasFixedSize(true);
        adapter = new GalleryAdapter();
        galleryList.setAdapter(adapter);
    }

    private void initItems() {
        // Each category starts with no thumbnail URL and a count of 0. The type strings are
        // matched in bindThumbnail and bindItem and passed to BrowserActivity, so they must stay
        // identical.
        normalItem = new GalleryItem("", 0, "Normal");
        eventItem = new GalleryItem("", 0, "Event");
        pictureItem = new GalleryItem("", 0, "Picture");
        items.add(normalItem);
        items.add(eventItem);
        items.add(pictureItem);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(statusRefreshTask, 200);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both pending runnables are dropped so that no status fetch or thumbnail chain starts
        // while paused. onResume posts the status task again.
        handler.removeCallbacks(statusRefreshTask);
        handler.removeCallbacks(loadFirstCategory);
    }

    private void onDeviceUnavailable(){

    }

    /**
     * Closes the loading indicator only while the first load is still pending. An empty result
     * keeps the old counts and leaves loading set.
     */
    private void fetchStatus() {
        new DeviceStatusTask(this, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (loading){
                    hideLoading();
                }
                if (!TextUtils.isEmpty(result)) {
                    loading = false;
                    applyCounts(result);
                }
            }

            @Override
            public void onError(int code, String msg) {
                if (loading) {
                    hideLoading();
                }
            }
        }).start();
    }

    /**
     * Mutable per-category state shared between the activity and the adapter. An empty thumbUrl
     * means the placeholder color is shown.
     */
    public class GalleryItem {
        String thumbUrl;
        int count;
        String type;

        public GalleryItem(String thumbUrl, int count, String type) {
            this.thumbUrl = thumbUrl;
            this.count = count;
            this.type = type;
        }
    }

    // Counts arrive as "normal+event+picture".
    public void applyCounts(String value) {
        // The plus sign is escaped because split takes a regular expression, so "12+3+40" gives
        // counts 12, 3 and 40. Any other number of parts leaves the counts unchanged and starts no
        // thumbnail loading.
        String[] parts = value.split("\\+");
        if (null != parts && parts.length == 3) {
            normalItem.count = Integer.valueOf(parts[0]);
            eventItem.count = Integer.valueOf(parts[1]);
            pictureItem.count = Integer.valueOf(parts[2]);
            adapter.notifyDataSetChanged();
            // Thumbnail loading begins 200 ms later. Every successful refresh calls applyCounts
            // again, so each refresh restarts the chain from index 0.
            handler.postDelayed(loadFirstCategory, 200);
        }
    }

    // Loads the first file of each category in turn to show its thumbnail.
    public void loadCategory(final int index) {
        Logger.debug(TAG, "  " + index);
        // An index outside 0 to items.size()-1 ends the chain, which is how the recursion stops
        // after the picture item.
        if (index < items.size() && index >= 0) {
            final GalleryItem item = items.get(index);
            // Only a category with files costs a request. Each request is delayed 200 ms, and the
            // next index is loaded from inside its callback, so one chain's requests run one at a
            // time.
            if (null != item && item.count != 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new FileListLoader(DeviceGalleryActivity.this, new ResultCallback<FileBrowserResult>() {
                            @Override
                            public void onSuccess(FileBrowserResult result) {
                                bindThumbnail(result, item);
                                loadCategory(index + 1);
                            }

                            @Override
                            public void onError(int code, String msg) {
                                // A failed query still advances to the next category, so one error
                                // does not stop the rest.
                                loadCategory(index + 1);
                            }
                        }).query(0, item.type, FileNode.Format.all, 1, 0);
                    }
                }, 200);

            } else {
                // An empty category clears its thumbnail and moves on at once, with no delay.
                bindThumbnail(null, item);
                loadCategory(index + 1);
            }
        }
    }

    /**
     * Builds the row's thumbnail URL from the first file in the listing, or clears it when there
     * is no listing or the listing is empty, then refreshes only that row.
     */
    private void bindThumbnail(FileBrowserResult result, GalleryItem galleryItem) {
        if (null != result) {
            List<FileNode> list = result.getFileList();
            if (null != list && list.size() > 0) {
                FileNode fn = list.get(0);
                if (fn.mName.indexOf("SD/") < 0) {
                    galleryItem.thumbUrl = "http://" + DeviceAddress.getHost(this) + "/thumb" + fn.mName;
                } else {
                    galleryItem.thumbUrl = "http://" + DeviceAddress.getHost(this) + "/thumb" + fn.mName.substring(fn.mName.lastIndexOf("SD") + 2);
                }
            } else {
                galleryItem.thumbUrl = "";
            }
        } else {
            galleryItem.thumbUrl = "";
        }
        // The row position is chosen by type and matches the order set in initItems. An unknown
        // type refreshes no row.
        if (galleryItem.type.equals("Normal")) {
            adapter.notifyItemChanged(0);
        } else if (galleryItem.type.equals("Event")) {
            adapter.notifyItemChanged(1);
        } else if (galleryItem.type.equals("Picture")) {
            adapter.notifyItemChanged(2);
        }
    }

    /**
     * Uses a single view type and reads the activity's items list directly, so every change to
     * items must be followed by a notify call.
     */
    private class GalleryAdapter extends RecyclerView.Adapter {
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            this.bindHolder((GalleryViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public GalleryViewHolder createHolder(ViewGroup parent, int viewType) {
            return new GalleryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.maidrv1_device_gallery_item, parent, false));
        }

        public void bindHolder(GalleryViewHolder holder, int position) {
            holder.bindItem(position);
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class GalleryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView videoThumb;
            ImageView videoIcon;
            TextView typeLabel;
            TextView countLabel;
            View divider;
            GalleryItem item;

            public GalleryViewHolder(View itemView) {
                super(itemView);
                videoThumb = (ImageView) itemView.findViewById(R.id.iv_video);
                videoIcon = (ImageView) itemView.findViewById(R.id.iv_gallery_video);
                typeLabel = (TextView) itemView.findViewById(R.id.tv_media_type_name);
                countLabel = (TextView) itemView.findViewById(R.id.tv_media_type_count);
                divider = itemView.findViewById(R.id.gallery_line);
            }

            /**
             * Sets the labels by the item's type and the thumbnail from its URL. A type other than
             * the three leaves the labels from the holder's previous binding.
             */
            public void bindItem(int position) {
                item = items.get(position);
                switch (item.type) {
                    case "Normal":
                        divider.setVisibility(View.VISIBLE);
                        videoIcon.setVisibility(View.VISIBLE);
                        typeLabel.setText(getString(R.string.zaltetix_v1_device_gallery_normal_video));
                        countLabel.setText(String.valueOf(item.count));
                        break;
                    case "Event":
                        divider.setVisibility(View.VISIBLE);
                        videoIcon.setVisibility(View.VISIBLE);
                        typeLabel.setText(getString(R.string.zaltetix_v1_device_gallery_event_video));
                        countLabel.setText(String.valueOf(item.count));
                        break;
                    case "Picture":
                        divider.setVisibility(View.INVISIBLE);
                        videoIcon.setVisibility(View.INVISIBLE);
                        typeLabel.setText(getString(R.string.zaltetix_v1_device_gallery_photo));
                        countLabel.setText(String.valueOf(item.count));
                        break;
                }
                // The placeholder color is shown both for an empty URL and when loading fails.
                final ColorDrawable defaultThumb = new ColorDrawable(ContextCompat.getColor(DeviceGalleryActivity.this, R.color.maidrv1_ic_device_image_thum_default));
                if (!TextUtils.isEmpty(item.thumbUrl)) {
                    // The image loads asynchronously, and the listener sets it on videoThumb
                    // wrapped in a BitmapShaderDrawable when loading completes. The view keeps its
                    // previous image until then.
                    imageLoader.loadImage(item.thumbUrl, new ImageLoadListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, int failReason) {
                            videoThumb.setImageDrawable(defaultThumb);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                            videoThumb.setImageDrawable(new BitmapShaderDrawable(bitmap));
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
                } else {
                    videoThumb.setImageDrawable(defaultThumb);
                }
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The browser receives the type string (Normal, Event or Picture) under the
                // "media_type" extra.
                Intent intent = createIntent(BrowserActivity.class);
                intent.putExtra("media_type", item.type);
                startActivity(intent);
            }
        }
    }
}
