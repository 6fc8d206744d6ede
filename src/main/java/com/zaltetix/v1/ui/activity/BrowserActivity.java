/*
 * Lists the device's files of one media type in a FileBrowserFragment. onCreate sets the title
 * from the "media_type" extra, adds a select action and attaches the fragment. On the first
 * resume, a wait dialog is shown and, 300 ms later, BackgroundTaskSettings is asked whether it is
 * ready. If it is, FileListLoader fetches the list and the fragment receives either the result or
 * a network error.
 */
package com.zaltetix.v1.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.mibetro.midrive.base.callback.Callback;
import com.zaltetix.v1.R;
import com.zaltetix.v1.manager.BackgroundTaskSettings;
import com.zaltetix.v1.model.FileBrowserResult;
import com.zaltetix.v1.model.FileNode;
import com.zaltetix.v1.api.ResultCallback;
import com.zaltetix.v1.api.request.FileListLoader;
import com.zaltetix.v1.ui.fragment.FileBrowserFragment;

public class BrowserActivity extends BaseDeviceActivity {

    private FileBrowserFragment fragment;
    /**
     * Set as soon as the readiness answer arrives, whether true or false, so later resumes don't
     * reload and a failure keeps the error view.
     */
    private boolean loaded;
    private String mediaType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mediaType = getIntent().getStringExtra("media_type");
        // Any other or missing media_type leaves the default title.
        if (TextUtils.equals(mediaType, "Normal")) {
            setTitle(getString(R.string.zaltetix_v1_device_gallery_normal_video));
        } else if (TextUtils.equals(mediaType, "Event")) {
            setTitle(getString(R.string.zaltetix_v1_device_gallery_event_video));
        } else if (TextUtils.equals(mediaType, "Picture")) {
            setTitle(getString(R.string.zaltetix_v1_device_gallery_photo));
        }
        // The action button puts the fragment into select mode.
        setActionButton(getString(R.string.zaltetix_v1_browser_select), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBrowseSelected();
            }
        });
        setContentView(R.layout.maidrv1_activity_browser);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // A recreated activity gets its fragment back from the saved state; results go to that one.
        fragment = (FileBrowserFragment) getSupportFragmentManager().findFragmentById(R.id.browse_content);
        // Only a fresh start creates the fragment and passes the media type to it as an argument.
        if (fragment == null) {
            fragment = new FileBrowserFragment();
            Bundle arguments = new Bundle();
            arguments.putString("media_type", mediaType);
            fragment.setArguments(arguments);
            transaction.add(R.id.browse_content, fragment);
            transaction.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!loaded) {
            loadFiles();
        }
    }

    private void loadFiles() {
        showWaitDialog();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BackgroundTaskSettings.getInstance(BrowserActivity.this).checkReady(new Callback<Boolean>() {
                    @Override
                    public void onResult(Boolean result) {
                        // Marked loaded before the outcome is known, so a "not ready" answer is
                        // not retried on the next resume.
                        loaded = true;
                        if(result){
                            loadFileList(mediaType);
                        }else{
                            hideLoading();
                            fragment.showNetError();
                        }
                    }
                });
            }
        }, 300);
    }

    private void loadFileList(String type) {
        // Both callbacks close the wait dialog opened in loadFiles before handing the outcome to
        // the fragment.
        FileListLoader loader = new FileListLoader(this, new ResultCallback<FileBrowserResult>() {
            @Override
            public void onSuccess(FileBrowserResult result) {
                hideLoading();
                fragment.setBrowserResult(result);
            }

            @Override
            public void onError(int errno, String errmsg) {
                hideLoading();
                fragment.showNetError();
            }
        });
        // Requests every format of the given media type.
        loader.load(type, FileNode.Format.all, 0);
    }

    public void onBrowseSelected(){
        fragment.enterSelectMode();
    }
}
