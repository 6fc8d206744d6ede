/*
 * Checks a server for a newer build of this app, shows the result and then downloads and installs
 * the package. onCreate reads the forceUpdate flag, builds the DownloadManager and finds the
 * views, then calls loadOtaInfo, whose callback moves the status area into the checking,
 * up-to-date or error state. When a result arrives, onOtaInfoLoaded compares versions and may open
 * the new-version panel. The loaded otaInfo is shared by beginDownload, startDownload and
 * refreshDownloadButton, which all dereference it, so they can only run after onOtaInfoLoaded has
 * set it. One DownloadListener feeds progress, speed and outcome into progressDialog, and each
 * outcome ends in refreshDownloadButton, which switches the button between download and install.
 */
package com.mibetro.dash.cam.ui.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.dash.cam.R;
import com.mibetro.dash.cam.api.ApiCallback;
import com.mibetro.dash.cam.api.OtaInfoLoader;
import com.mibetro.dash.cam.config.ConfigStore;
import com.mibetro.dash.cam.model.DBDeviceOtaInfo;
import com.mibetro.dash.cam.ui.BaseActivity;
import com.mibetro.dash.cam.ui.adapter.VersionDetailAdapter;
import com.mibetro.midrive.download.DownloadListener;
import com.mibetro.midrive.download.DownloadManager;
import com.mibetro.midrive.download.naming.FileNameMapper;
import com.mibetro.midrive.base.callback.PermissionCallback;
import com.mibetro.midrive.base.util.ActivityLauncher;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.ui.view.ProgressDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class UpgradeActivity extends BaseActivity {

    /**
     * Replaced by a new instance on each beginDownload; the listeners and the cancel confirmation
     * use whichever instance is current.
     */
    private ProgressDialog progressDialog;
    private MessageDialog confirmDialog;
    private View statusContainer, retryButton, otaContainer;
    private ImageView statusIcon, successIcon, appIcon;
    private TextView statusInfo, statusSubInfo, lastVersion, lastVersionDate, downloadButton;
    private RecyclerView otaDetailList;

    /**
     * Built in onCreate and built again each time storage permission is granted just before a
     * download.
     */
    private DownloadManager downloader;

    /**
     * Null until onOtaInfoLoaded runs.
     */
    private DBDeviceOtaInfo otaInfo;
    private ConfigStore otaInfoStore;
    private SimpleDateFormat dateFormat;

    /**
     * Speed sampling state for the current download; -1 means the next progress callback only
     * records a baseline.
     */
    private long lastDownloadedBytes;
    private long lastSpeedTime;
    /**
     * When true, leaving with the back key ends the whole process; onSaveInstanceState keeps it
     * across recreation.
     */
    private boolean forceUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_ota);
        setTitle(R.string.setting_app_ota);
        this.dateFormat = new SimpleDateFormat(getString(R.string.date_format_yyyyMMdd));
        // A saved value takes precedence over the launching intent's extra; both default to false.
        if (savedInstanceState != null) {
            this.forceUpdate = savedInstanceState.getBoolean("forceUpdate", false);
        } else {
            this.forceUpdate = getIntent().getBooleanExtra("forceUpdate", false);
        }

        otaInfoStore = ConfigStore.getInstance(this);
        // Created before loadOtaInfo starts because the screens it leads to call
        // refreshDownloadButton, which queries downloader.
        initDownloader();
        findViews();
        loadOtaInfo();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("forceUpdate", this.forceUpdate);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first, so the activity is already finishing when the process is
        // killed.
        super.onBackPressed();
        if (this.forceUpdate) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling (not just dismissing) the progress dialog fires its cancel listener, which
        // cancels the download, so pausing this screen stops a running download.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    public void initDownloader() {
        final File baseDir = ActivityLauncher.getStorageDir(this, "MiDriveDashApp");
        // Files go into an "ota/app" folder under the app storage directory, one download at a
        // time. The mapper keeps only the text after the last '/', so "a/b/app.apk" becomes
        // "app.apk"; a name without '/' gives lastIndexOf -1, plus 1 is 0, so the whole name is
        // kept.
        downloader = new DownloadManager.DownloadManagerBuilder(this).setDirectory(new File(baseDir, "ota" + File.separator + "app")).setMaxConcurrent(1).setFileNameMapper(new FileNameMapper() {
            @Override
            public String map(String filename) {
                return filename.substring(filename.lastIndexOf("/") + 1);
            }
        }).build();
    }

    private void findViews() {
        this.statusContainer = findViewById(R.id.status_container);
        this.statusIcon = (ImageView) findViewById(R.id.status_icon);
        this.successIcon = (ImageView) findViewById(R.id.success_icon);
        this.statusInfo = (TextView) findViewById(R.id.status_info);
        this.statusSubInfo = (TextView) findViewById(R.id.status_sub_info);
        this.retryButton = findViewById(R.id.retry);
        this.otaContainer = findViewById(R.id.ota_container);
        this.appIcon = (ImageView) findViewById(R.id.app_icon);
        this.lastVersion = (TextView) findViewById(R.id.last_version);
        this.lastVersionDate = (TextView) findViewById(R.id.last_version_date);
        this.otaDetailList = (RecyclerView) findViewById(R.id.ota_detail_list);
        this.downloadButton = (TextView) findViewById(R.id.download);
        // The detail list scrolls vertically with default item animations; setHasFixedSize tells
        // RecyclerView that item changes do not resize the list itself.
        otaDetailList.setLayoutManager(new LinearLayoutManager(this));
        otaDetailList.setItemAnimator(new DefaultItemAnimator());
        otaDetailList.setHasFixedSize(true);
    }

    private void beginDownload() {
        // The screen stays on until a listener outcome (cancel, success, failure or storage
        // problem) turns it off.
        otaContainer.setKeepScreenOn(true);
        progressDialog = new ProgressDialog(UpgradeActivity.this);
        progressDialog.setLabel(getString(R.string.downloading));
        progressDialog.setProgress("", 0);
        // Reached by the back key, by onPause, or by confirming in the cancel dialog; each path
        // cancels the download by its URL.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloader.cancel(otaInfo.getDownloadUrl());
            }
        });
        // The cancel button stops the download at once and then asks. Choosing cancel, or
        // dismissing the question, calls startDownload again with the same URL and checksum;
        // choosing confirm cancels the progress dialog, which goes through the listener above.
        progressDialog.setCancelClickListener(new ProgressDialog.ProgressDialogListener() {
            @Override
            public void onCancelClick() {
                downloader.cancel(otaInfo.getDownloadUrl());
                confirmDialog = new MessageDialog(UpgradeActivity.this);
                confirmDialog.setMessage(getString(R.string.setting_device_ota_download_cancel));
                confirmDialog.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startDownload(otaInfo.getDownloadUrl(), otaInfo.getMd5());
                    }
                });
                confirmDialog.setPositiveButton(getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressDialog.cancel();
                    }
                });
                confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        startDownload(otaInfo.getDownloadUrl(), otaInfo.getMd5());
                    }
                });
                confirmDialog.show();
            }
        });
        progressDialog.show();
        startDownload(otaInfo.getDownloadUrl(), otaInfo.getMd5());
    }

    /**
     * Resets speed sampling, so every start or restart begins with a fresh baseline; the trailing
     * true is passed through to DownloadManager.
     */
    private void startDownload(String downloadUrl, String md5) {
        lastDownloadedBytes = -1;
        lastSpeedTime = System.currentTimeMillis();
        downloader.download(downloadUrl, md5, new DownloadListener() {

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(long totalSize, long downloadedSize) {
                // Whole percent by integer division, e.g. 3,000,000 of 12,000,000 bytes gives 25.
                int progress = (int) (downloadedSize * 100 / totalSize);
                long speed = 0;
                // the speed is measured over intervals of more than 300 ms
                if (lastDownloadedBytes < 0) {
                    lastDownloadedBytes = downloadedSize;
                    lastSpeedTime = System.currentTimeMillis();
                } else if ((System.currentTimeMillis() - lastSpeedTime) > 300) {
                    long elapsed = System.currentTimeMillis() - lastSpeedTime;
                    speed = downloadedSize - lastDownloadedBytes;
                    speed = speed < 0 ? 0 : speed;
                    speed = speed * 1000 / elapsed;
                    lastDownloadedBytes = downloadedSize;
                    lastSpeedTime = System.currentTimeMillis();
                }
                // Callbacks that took no new sample leave speed at 0 and pass only the percentage.
                if (speed > 0) {
                    progressDialog.setProgress(ActivityLauncher.formatSize(speed, "B", 1) + "/s", progress);
                } else {
                    progressDialog.setProgress(progress);
                }
            }

            @Override
            public void onCancel() {
                // The progress dialog is not dismissed here, because a cancel from the cancel
                // button keeps it open behind the confirmation.
                otaContainer.setKeepScreenOn(false);
                refreshDownloadButton();
            }

            @Override
            public void onSuccess(File localFile) {
                progressDialog.setProgress("", 100);
                progressDialog.dismiss();
                otaContainer.setKeepScreenOn(false);
                showToast(getString(R.string.download_success));
                // The file now counts as downloaded, so the button turns into install.
                refreshDownloadButton();
            }

            @Override
            public void onFailure() {
                progressDialog.dismiss();
                otaContainer.setKeepScreenOn(false);
                showToast(getString(R.string.download_fail));
                refreshDownloadButton();
            }

            @Override
            public void onStorageUnavailable() {
                progressDialog.dismiss();
                otaContainer.setKeepScreenOn(false);
                showToast(getString(R.string.setting_device_ota_download_storage_unavailable));
                refreshDownloadButton();
            }

            @Override
            public void onVerifying() {
                // During checksum verification the bar is held at 100 under a verification label.
                progressDialog.setLabel(getString(R.string.setting_device_ota_download_progress_md5));
                progressDialog.setProgress("", 100);
            }
        }, true);
    }

    public void loadOtaInfo() {
        // The spinner shows until a delayed runnable below replaces it.
        showChecking();
        final long startTime = System.currentTimeMillis();
        OtaInfoLoader loader = new OtaInfoLoader(this, new ApiCallback<DBDeviceOtaInfo>() {
            @Override
            public void onSuccess(final DBDeviceOtaInfo ota) {
                // keep the checking state visible for at least 500 ms
                long waiting = System.currentTimeMillis() - startTime;
                // Example: a reply after 120 ms is shown after a further 380 ms; a reply after 700
                // ms is shown at once.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A null result is read as no update being available.
                        if (ota != null) {
                            // The result is stored before it is shown.
                            otaInfoStore.save(ota);
                            onOtaInfoLoaded(ota);
                        } else {
                            showUpToDate();
                        }
                    }
                }, waiting < 500 ? 500 - waiting : 0);
            }

            @Override
            public void onError(int code, String msg) {
                long waiting = System.currentTimeMillis() - startTime;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The retry button set up here runs the whole check again.
                        showCheckError();
                    }
                }, waiting < 500 ? 500 - waiting : 0);
            }
        });
        loader.requestUpgradeCheck();
    }

    public void showChecking() {
        statusContainer.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        statusSubInfo.setVisibility(View.GONE);
        statusInfo.setText(R.string.setting_device_ota_checking);
        statusIcon.setVisibility(View.VISIBLE);
        statusIcon.clearAnimation();
        statusIcon.setImageResource(R.mipmap.ic_status_loading);
        // Spins around the icon's centre, one turn per second, repeating without end until
        // clearAnimation is called.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        // setAnimation only attaches it; start begins the spin right away.
        statusIcon.setAnimation(rotate);
        successIcon.setVisibility(View.GONE);
        rotate.start();
    }

    /**
     * Stops the spinner and shows the installed version from getAppVersionName with a success
     * icon.
     */
    public void showUpToDate() {
        statusContainer.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        statusSubInfo.setVisibility(View.VISIBLE);
        statusIcon.clearAnimation();
        statusIcon.setVisibility(View.GONE);
        successIcon.setVisibility(View.VISIBLE);
        statusInfo.setText(getString(R.string.setting_app_ota_current_version, getAppVersionName()));
        statusSubInfo.setText(R.string.setting_app_ota_newer);
    }

    public void showCheckError() {
        statusContainer.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        statusSubInfo.setVisibility(View.GONE);
        statusInfo.setText(R.string.setting_device_ota_check_error);
        statusIcon.setVisibility(View.VISIBLE);
        statusIcon.clearAnimation();
        statusIcon.setImageResource(R.mipmap.ic_status_warn);
        successIcon.setVisibility(View.GONE);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadOtaInfo();
            }
        });
    }

    public void onOtaInfoLoaded(DBDeviceOtaInfo ota) {
        // Stored first, because showNewVersion and refreshDownloadButton read otaInfo.
        this.otaInfo = ota;
        // Only a server version that ActivityLauncher judges newer than the installed one opens
        // the download panel; an equal or older version counts as up to date.
        if(ActivityLauncher.isNewerVersion(getAppVersionName(), this.otaInfo.getVersion())) {
            showNewVersion();
        }else{
            showUpToDate();
        }
    }

    public void showNewVersion() {
        statusContainer.setVisibility(View.GONE);
        statusIcon.clearAnimation();
        otaContainer.setVisibility(View.VISIBLE);
        lastVersion.setText(getString(R.string.setting_device_ota_new_version, otaInfo.getVersion()));
        // Date reads the timestamp as milliseconds since the epoch; without a timestamp today's
        // date is shown instead.
        if (otaInfo.getUploadTimestamp() != null) {
            lastVersionDate.setText(dateFormat.format(new Date(otaInfo.getUploadTimestamp())));
        } else {
            lastVersionDate.setText(dateFormat.format(new Date()));
        }
        // The adapter gets the release info plus an empty list.
        otaDetailList.setAdapter(new VersionDetailAdapter(this, otaInfo, new ArrayList<>()));
        refreshDownloadButton();
    }

    /**
     * Picks one of two states from whether the file for otaInfo's URL is already downloaded, and
     * rewires the button and the toolbar right button to match.
     */
    public void refreshDownloadButton() {
        if (downloader.isDownloaded(otaInfo.getDownloadUrl())) {
            downloadButton.setText(R.string.setting_app_ota_install);
            showRightButton(R.drawable.ic_home_delete, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageDialog confirm = new MessageDialog(UpgradeActivity.this);
                    confirm.setMessage(getString(R.string.setting_app_ota_delete_confirm));
                    confirm.setNegativeButton(getString(R.string.cancel), null);
                    confirm.setPositiveButton(getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // After deletion the refresh finds no file and returns the screen to
                            // the download state.
                            File local = downloader.getFile(otaInfo.getDownloadUrl());
                            if (local != null && local.exists()) {
                                local.delete();
                            }
                            refreshDownloadButton();
                        }
                    });
                    confirm.show();
                }
            });
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    // Opens the local file with the APK MIME type so the system installer handles
                    // it; FLAG_ACTIVITY_NEW_TASK starts it as a separate task.
                    install.setDataAndType(Uri.fromFile(downloader.getFile(otaInfo.getDownloadUrl())), "application/vnd.android.package-archive");
                    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(install);
                }
            });
        } else {
            downloadButton.setText(R.string.setting_app_ota_download);
            hideRightButton();
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Downloading needs storage write permission; only when it is granted is the
                    // downloader rebuilt and the download started.
                    requestPermission(new PermissionCallback() {
                        @Override
                        public void onGranted() {
                            initDownloader();
                            beginDownload();
                        }
                    }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            });
        }
    }

    private String getAppVersionName() {
        PackageManager manager = this.getPackageManager();
        PackageInfo info;
        String version;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
            // Keeps the part before the first '+', e.g. "2.3.1+build7" becomes "2.3.1"; a failed
            // package lookup yields "" instead.
            version = info.versionName.split("\\+")[0];
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "";
        }
        return version;
    }
}
