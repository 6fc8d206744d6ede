/*
 * Shows a swipeable, full-screen-capable viewer over a list of device photos that arrives through
 * the launching Intent or a saved state bundle, and lets the user delete or download the photo on
 * screen. The fileNodes list and currentPos index are shared by every path: the pager listener
 * updates the index, and the title, button state, delete request, download URL and saved file name
 * all read it. Deleting goes from a confirmation dialog through DeleteHelper to onFileDeleted,
 * which edits the list and broadcasts the removed name. Downloading goes through a storage
 * permission request, then builds a fresh DownloadManager before starting the transfer under a
 * progress dialog.
 */
package com.zaltetix.v1.ui.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibetro.midrive.base.R;
import com.mibetro.midrive.base.callback.PermissionCallback;
import com.mibetro.midrive.base.ui.view.ProgressDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.utils.Logger;
import com.mibetro.midrive.base.utils.StatusBarUtils;
import com.mibetro.midrive.download.DownloadListener;
import com.mibetro.midrive.download.DownloadManager;
import com.mibetro.midrive.download.naming.FileNameMapper;
import com.zaltetix.v1.api.ResultCallback;
import com.zaltetix.v1.api.request.DeleteHelper;
import com.zaltetix.v1.device.DeviceAddress;
import com.zaltetix.v1.model.FileNode;
import com.zaltetix.v1.ui.adapter.FilePagerAdapter;
import com.zaltetix.v1.view.PhotoViewPager;

import java.io.File;
import java.util.ArrayList;

/**
 * 照片查看器
 */
public class PhotoViewerActivity extends BaseDeviceActivity implements View.OnClickListener {
    private static final String TAG = PhotoViewerActivity.class.getSimpleName();

    /**
     * Photos being paged through; the pager adapter is built over this same list, so removing an
     * entry here must be followed by notifyDataSetChanged.
     */
    private ArrayList<FileNode> fileNodes;

    /**
     * Index of the photo on screen, kept in step with the pager by onPageSelected and written to
     * the saved state so a recreated activity reopens on the same photo.
     */
    private int currentPos;

    private PhotoViewPager photoViewPager;

    private TextView pageTitle;
    /**
     * Confirmation shown after the user taps cancel on the progress dialog; its buttons decide
     * whether the cancelled download is restarted.
     */
    MessageDialog downloadCancelDialog;
    /**
     * Created anew for each download and updated from the download listener callbacks.
     */
    ProgressDialog progressDialog;

    private View topContainer;

    private View bottomContainer;

    private View returnButton;
    private View downloadButton;
    private View deleteButton;


    /**
     * True while the bars are slid off screen; flipped only by toggleFullscreen so the flag and
     * the visible state stay matched.
     */
    private boolean fullscreen;

    private FilePagerAdapter photoAdapter;

    /**
     * Rebuilt on every granted download request; cancel and download calls for one URL go through
     * the same instance.
     */
    private DownloadManager downloader;

    private View pageTitleBar;
    private View bottomContent;
    private View bottomLine;

    private RelativeLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved bundle takes priority over the Intent so the list and position survive
        // recreation; both use the keys written in onSaveInstanceState, and a missing position
        // reads as -1.
        if (savedInstanceState != null) {
            fileNodes = savedInstanceState.getParcelableArrayList("file_node_list");
            currentPos = savedInstanceState.getInt("file_node_pos",-1);
        } else {
            fileNodes = getIntent().getParcelableArrayListExtra("file_node_list");
            currentPos = getIntent().getIntExtra("file_node_pos", -1);
        }
        rootLayout = (RelativeLayout)findViewById(R.id.root);
        initWindow();
        setContentView(com.zaltetix.v1.R.layout.maidrv1_activity_photo_viewer);

        initViews();
    }

    private void initViews() {
        photoViewPager = (PhotoViewPager) findViewById(com.zaltetix.v1.R.id.device_photo_page);
        // Keeps two pages on each side of the current one attached, so neighbouring photos are
        // already laid out when the user swipes.
        photoViewPager.setOffscreenPageLimit(2);

        pageTitle = (TextView) findViewById(com.zaltetix.v1.R.id.device_page_title);
        topContainer = findViewById(com.zaltetix.v1.R.id.device_top_container);
        pageTitleBar = topContainer.findViewById(com.zaltetix.v1.R.id.device_page_title_bar);
        bottomContainer = findViewById(com.zaltetix.v1.R.id.device_bottom_container);
        bottomContent = bottomContainer.findViewById(com.zaltetix.v1.R.id.device_bottom_content);
        bottomLine = bottomContainer.findViewById(com.zaltetix.v1.R.id.device_bottom_line);
        returnButton = findViewById(com.zaltetix.v1.R.id.device_page_return);
        returnButton.setOnClickListener(this);
        downloadButton = findViewById(com.zaltetix.v1.R.id.device_page_download);
        deleteButton = findViewById(com.zaltetix.v1.R.id.device_page_delete);
        downloadButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        // A missing position (-1) or one past the list size is reset to 0 before it is used as an
        // index.
        if (currentPos>fileNodes.size()){
            currentPos =0;
        }else if (currentPos<0){
            currentPos=0;
        }
        // A node whose size is zero or negative gets delete and download disabled; the same rule
        // is applied again on page change and after a deletion.
        if (fileNodes.get(currentPos).mSize <= 0) {
            deleteButton.setEnabled(false);
            downloadButton.setEnabled(false);
        }else{
            deleteButton.setEnabled(true);
            downloadButton.setEnabled(true);
        }
        pageTitle.setText(getFileTitle(fileNodes.get(currentPos)));

        photoAdapter = new FilePagerAdapter(this, fileNodes);
        // A tap on a photo toggles full-screen mode through toggleClickListener.
        photoAdapter.setOnTapListener(toggleClickListener);
        photoViewPager.setAdapter(photoAdapter);
        // Set after the adapter so the pager can jump straight to the starting photo.
        photoViewPager.setCurrentItem(currentPos);
        photoViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Recording the new index here is what later makes delete and download act on the
                // photo now shown.
                currentPos = position;
                FileNode fileNode = fileNodes.get(position);
                pageTitle.setText(getFileTitle(fileNode));

                if (fileNode.mSize <= 0){
                    deleteButton.setEnabled(false);
                    downloadButton.setEnabled(false);
                }else{
                    deleteButton.setEnabled(true);
                    downloadButton.setEnabled(true);
                }
                Logger.debug("onPageSelected");
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the same keys that onCreate reads back, so a recreated activity gets the current
        // list, including deletions, and the current index.
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("file_node_list",fileNodes);
        outState.putInt("file_node_pos", currentPos);
    }

    @Override
    public void onBackPressed() {
        // While in full screen, Back first restores the bars instead of closing the activity.
        if (fullscreen) {
            toggleFullscreen();
        } else {
            super.onBackPressed();
        }
    }

    private View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleFullscreen();
        }
    };

    private void toggleFullscreen() {
        // Flipping the flag before choosing the branch keeps fullscreen equal to the mode just
        // entered.
        fullscreen = !fullscreen;
        if (fullscreen) enterFullscreen();
        else exitFullscreen();
    }

    /**
     * 进入全屏模式
     */

    public void enterFullscreen() {
        // Each API level gets its own status bar handling; on KitKat, which has no status bar
        // colour setter, the status bar is made translucent and the window background is set
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarUtils.setTranslucentStatus(getWindow());
            StatusBarUtils.setStatusBarDarkMode(getWindow(), true);
            StatusBarUtils.setStatusBarDarkIcon(getWindow(), true);
            getWindow().setStatusBarColor(getResources().getColor(com.zaltetix.v1.R.color.black));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if( !StatusBarUtils.setStatusBarDarkMode(getWindow(), true) )
                StatusBarUtils.setStatusBarDarkIcon(getWindow(), true);
            getWindow().setStatusBarColor(getResources().getColor(com.zaltetix.v1.R.color.black));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
            final int bgColor = getResources().getColor(typedValue.resourceId);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // All three branches set a black window background, so the outcome of the dark mode
            // and dark icon calls affects only the status bar styling they apply.
            if (StatusBarUtils.setStatusBarDarkMode(getWindow(), false)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            }else if (StatusBarUtils.setStatusBarDarkIcon(getWindow(), false)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            }else{
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            }
            rootLayout.setBackgroundColor(bgColor);
        }
        // Hides the title and bottom controls, turns both bars black, then slides them out over
        // 300 ms.
        if (bottomContainer != null && topContainer != null) {
            pageTitleBar.setVisibility(View.INVISIBLE);
            topContainer.setBackgroundColor(getResources().getColor(com.zaltetix.v1.R.color.black));
            bottomContent.setVisibility(View.INVISIBLE);
            bottomLine.setVisibility(View.INVISIBLE);
            bottomContainer.setBackgroundColor(getResources().getColor(com.zaltetix.v1.R.color.black));
            // getBottom is the bar's lower edge in its parent, so shifting up by that amount moves
            // the whole bar above the screen; the bottom bar is shifted down by its own height.
            int topHeight = topContainer.getBottom();
            topContainer.clearAnimation();
            ObjectAnimator animator = ObjectAnimator.ofFloat(topContainer, "translationY", 0, -topHeight);
            animator.setDuration(300);
            animator.start();
            int bottomHeight = bottomContainer.getHeight();
            bottomContainer.clearAnimation();
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(bottomContainer, "translationY", 0, bottomHeight);
            objectAnimator.setDuration(300);
            objectAnimator.start();
            photoViewPager.setBackgroundColor(getResources().getColor(com.zaltetix.v1.R.color.black));
        }
    }

    /**
     * 退出全屏模式
     */
    public void exitFullscreen() {
        // Mirrors enterFullscreen: restores the status bar styling and slides both bars back from
        // their hidden offsets to zero translation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarUtils.setTranslucentStatus(getWindow());
            StatusBarUtils.setStatusBarDarkMode(getWindow(), true);
            StatusBarUtils.setStatusBarDarkIcon(getWindow(), true);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StatusBarUtils.setStatusBarDarkMode(getWindow(), true);
            StatusBarUtils.setStatusBarDarkIcon(getWindow(), true);
            // On Lollipop up to but not including M, the status bar goes back to the primary
            // colour; the M branch sets no colour here.
            getWindow().setStatusBarColor(getResources().getColor(com.zaltetix.v1.R.color.maidrv1_colorPrimary));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
            final int bgColor = getResources().getColor(typedValue.resourceId);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Uses the theme's window background colour when either dark mode call succeeds, and a
            // fixed light grey when neither does.
            if (StatusBarUtils.setStatusBarDarkMode(getWindow(), true)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(bgColor));
            }else if (StatusBarUtils.setStatusBarDarkIcon(getWindow(), true)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(bgColor));
            }else{
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(255,207,207,207)));
            }
            rootLayout.setBackgroundColor(bgColor);
        }
        if (bottomContainer != null && topContainer != null) {
            pageTitleBar.setVisibility(View.VISIBLE);
            topContainer.setBackgroundColor(getResources().getColor(com.zaltetix.v1.R.color.maidrv1_colorPrimary));
            bottomContent.setVisibility(View.VISIBLE);
            bottomLine.setVisibility(View.VISIBLE);
            bottomContainer.setBackgroundColor(getResources().getColor(com.zaltetix.v1.R.color.maidrv1_colorPrimary));
            // Starts from the same offsets enterFullscreen animated to, so the bars slide back
            // into place instead of jumping.
            int topHeight = topContainer.getBottom();
            topContainer.clearAnimation();
            ObjectAnimator animator = ObjectAnimator.ofFloat(topContainer, "translationY", -topHeight, 0);
            animator.setDuration(300);
            animator.start();
            int bottomHeight = bottomContainer.getHeight();
            bottomContainer.clearAnimation();
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(bottomContainer, "translationY", bottomHeight, 0);
            objectAnimator.setDuration(300);
            objectAnimator.start();
            // The pager background returns to transparent, undoing the black set on entering full
            // screen.
            photoViewPager.setBackgroundColor(getResources().getColor(com.zaltetix.v1.R.color.transparent));
        }
    }

    @Override
    public void onClick(View v) {
        // Return goes through onBackPressed, so in full screen it leaves full screen rather than
        // closing.
        if (v.getId() == com.zaltetix.v1.R.id.device_page_return) {
            onBackPressed();
        } else if (v.getId() == com.zaltetix.v1.R.id.device_page_delete) {
            // Deletion happens only from the dialog's positive button; the negative button has no
            // listener and simply closes the dialog.
            MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.setMessage(getString(com.zaltetix.v1.R.string.zaltetix_v1_photo_delete_confirm));
            messageDialog.setNegativeButton(getString(com.zaltetix.v1.R.string.cancel), null);
            messageDialog.setPositiveButton(getString(com.zaltetix.v1.R.string.delete), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteCurrentFile();
                }
            });
            messageDialog.show();

        } else if (v.getId() == com.zaltetix.v1.R.id.device_page_download) {
            requestDownload();
        }
    }

    public void deleteCurrentFile(){
        showLoading();
        // The node is captured before the request starts, so the callback reports the file that
        // was asked for even if the user swipes meanwhile.
        final FileNode node = fileNodes.get(currentPos);
        DeleteHelper deleteRequest = new DeleteHelper(this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean response) {
                hideLoading();
                // A false response and an error callback end the same way, with the loading
                // indicator hidden and a failure toast.
                if (response) {
                    onFileDeleted(node);
                } else {
                    showToast(getString(com.zaltetix.v1.R.string.zaltetix_v1_delete_fail));
                }
            }

            @Override
            public void onError(int code, String msg) {
                hideLoading();
                showToast(getString(com.zaltetix.v1.R.string.zaltetix_v1_delete_fail));
            }
        });
        // The device is asked to delete by the node's full name, the same string later broadcast
        // to listeners.
        deleteRequest.delete(node.mName);
    }

    /**
     * lastIndex is the last valid index after removal. Deleting index 0 of 3 gives lastIndex 1, so
     * the photo now at index 0 gets its title and buttons refreshed. Deleting index 2 of 3 gives
     * lastIndex 1, and since 2 > lastIndex the viewer closes.
     */
    private void onFileDeleted(FileNode deletedNode) {
        // Removal uses currentPos, not deletedNode, so it relies on the index not having changed
        // since the request started.
        fileNodes.remove(currentPos);
        photoAdapter.notifyDataSetChanged();
        final int lastIndex = fileNodes.size() - 1;
        Logger.debug("viewer_debug","delete  len: "+lastIndex+"  mPhotoCurrentPos:  "+ currentPos);
        if (currentPos <= lastIndex) {
            FileNode fileNode = fileNodes.get(currentPos);
            pageTitle.setText(getFileTitle(fileNode));
            if (fileNode.mSize <= 0){
                deleteButton.setEnabled(false);
                downloadButton.setEnabled(false);
            }else{
                deleteButton.setEnabled(true);
                downloadButton.setEnabled(true);
            }
        }else if (currentPos > lastIndex) {
            // The short delay lets the success toast and the broadcast below run before the
            // activity finishes.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            },100);
        }
        showToast(getString(com.zaltetix.v1.R.string.zaltetix_v1_delete_success));

        // Other screens listening locally for this action learn which name was deleted through the
        // "name" extra.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        Intent intent =new Intent("action.delete.devcie.file");
        intent.putExtra("name", deletedNode.mName);
        lbm.sendBroadcast(intent);
    }

    /**
     * Strips the directory and the last extension: "/DCIM/IMG_0001.jpg" yields "IMG_0001". A name
     * with no slash is kept whole, and a dot at position 0 is left alone, so ".hidden" stays
     * ".hidden".
     */
    public String getFileTitle(FileNode fileNode){
        String title = fileNode.mName.substring(fileNode.mName.lastIndexOf("/")+1);
        if (title.lastIndexOf(".")>0){
            title = title.substring(0,title.lastIndexOf("."));
        }
        return title;
    }

    private void requestDownload() {
        // Both setting up the downloader and starting the transfer wait until write access to
        // external storage is granted.
        requestPermission(new PermissionCallback() {
            @Override
            public void onGranted() {
                initDownloader();
                startDownload();
            }
        }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void initDownloader() {
        // Files are saved under the DCIM directory that DownloadManager resolves for this context.
        File dir = DownloadManager.getDirectory(this, "DCIM/");
        downloader = new DownloadManager.DownloadManagerBuilder(this)
                .setDirectory(dir)
                .setFileNameMapper(new FileNameMapper() {
                    @Override
                    public String map(String url) {
                        // Ignores the URL and names the file from the photo at currentPos; the
                        // substring keeps the leading slash, so "/DCIM/IMG_0001.jpg" maps to
                        // "/IMG_0001.jpg".
                        FileNode fileNode = fileNodes.get(currentPos);
                        return fileNode.mName.substring(fileNode.mName.lastIndexOf("/"));
                    }
                })
                .build();
    }

    private void startDownload() {
        final String url = "http://" + DeviceAddress.getHost(this)
                + fileNodes.get(currentPos).mName;
        // The screen is kept on for the length of the transfer; each end callback in downloadFile
        // turns this off again.
        photoViewPager.setKeepScreenOn(true);
        progressDialog = new ProgressDialog(this);
        progressDialog.setLabel(getString(com.zaltetix.v1.R.string.zaltetix_v1_downloading));
        progressDialog.setProgress("0%", 0);
        // Dismissing the progress dialog, including through its cancel() call further down, stops
        // the transfer for this URL.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloader.cancel(url);
            }
        });
        progressDialog.setCancelClickListener(new ProgressDialog.ProgressDialogListener() {
            @Override
            public void onCancelClick() {
                downloader.cancel(url);
                downloadCancelDialog = new MessageDialog(PhotoViewerActivity.this);
                downloadCancelDialog.setMessage(getString(com.zaltetix.v1.R.string.zaltetix_v1_download_cancel_message));
                // The negative button and dismissing the dialog both restart the download, so only
                // the positive button leaves it cancelled.
                downloadCancelDialog.setNegativeButton(getString(com.zaltetix.v1.R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        downloadFile(url);
                    }
                });
                downloadCancelDialog.setPositiveButton(getString(com.zaltetix.v1.R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancelling the progress dialog fires its OnCancelListener above, which
                        // calls cancel on the already stopped URL once more.
                        progressDialog.cancel();
                    }
                });
                downloadCancelDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        downloadFile(url);
                    }
                });
                downloadCancelDialog.show();
            }
        });
        progressDialog.show();
        // The dialog is shown before the transfer starts so progress callbacks always have a
        // visible dialog to update.
        downloadFile(url);
    }

    private void downloadFile(final String url) {
        // Listener callbacks drive the progress dialog and the keep-screen-on flag; every end
        // state except cancel also dismisses the dialog.
        downloader.download(url, null, new DownloadListener() {
            @Override
            public void onStart() { }

            @Override
            public void onProgress(long total, long current) {
                // Multiplying before dividing keeps integer precision: 500000 of 2000000 bytes
                // gives 50000000 / 2000000 = 50 percent.
                int percent = (int) (100 * current / total);
                progressDialog.setProgress(percent + "%", percent);
            }

            @Override
            public void onCancel() {
                // On cancel only the screen flag is reset; the progress dialog is closed by the
                // cancel path that caused it.
                photoViewPager.setKeepScreenOn(false);
            }

            @Override
            public void onSuccess(File saveFile) {
                // The bar is set to 100 before dismissing so the dialog ends on a full value.
                progressDialog.setProgress("100%", 100);
                progressDialog.dismiss();
                photoViewPager.setKeepScreenOn(false);
                showToast(getString(com.zaltetix.v1.R.string.zaltetix_v1_picture_download_success));
            }

            @Override
            public void onFailure() {
                progressDialog.dismiss();
                photoViewPager.setKeepScreenOn(false);
                showToast(getString(com.zaltetix.v1.R.string.zaltetix_v1_download_fail));
            }

            @Override
            public void onStorageUnavailable() {
                progressDialog.dismiss();
                photoViewPager.setKeepScreenOn(false);
                showToast(getString(com.zaltetix.v1.R.string.zaltetix_v1_download_storage_unavailable));
            }

            @Override
            public void onWait() { }
        }, true);
    }
}
