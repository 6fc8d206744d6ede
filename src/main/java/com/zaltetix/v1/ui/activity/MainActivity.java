/*
 * Drives a dashcam's home screen. On each resume it runs a chain of device requests: readiness,
 * settings, SD notices, stream address and recording mode. Only after the last of these does it
 * enable the live preview and the action buttons. Each step stores an even state in currentState
 * through updateStateInfo, retries itself after a short delay for up to three attempts, and when
 * it gives up stores the next odd state, whose retry overlay re-enters that step. Asynchronous
 * replies act only while the activity is resumed and currentState still holds their step's state,
 * so onPause, which resets it to -1, drops every pending reply. A camera broadcast, received only
 * between onResume and onPause, supplies mode changes and the file name of a finished snapshot,
 * which is then downloaded from the camera's SD card.
 */
package com.zaltetix.v1.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.download.DownloadListener;
import com.mibetro.midrive.download.DownloadManager;
import com.mibetro.midrive.download.naming.FileNameMapper;
import com.mibetro.midrive.base.callback.Callback;
import com.mibetro.midrive.base.callback.PermissionCallback;
import com.mibetro.midrive.base.util.ActivityLauncher;
import com.mibetro.midrive.base.utils.Logger;
import com.mibetro.midrive.base.utils.PreferenceUtil;
import com.mibetro.midrive.base.ui.ActivityLifecycle;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.viewer.BaseVideoPlayer;
import com.mibetro.midrive.viewer.VideoPlayerCallback;
import com.mibetro.midrive.viewer.VideoPlayerFactory;
import com.zaltetix.v1.MstarDeviceManager;
import com.zaltetix.v1.R;
import com.zaltetix.v1.device.DeviceAddress;
import com.zaltetix.v1.api.ResultCallback;
import com.zaltetix.v1.api.request.DeviceCheckTask;
import com.zaltetix.v1.api.request.ExitRtspRequest;
import com.zaltetix.v1.api.request.FirstRunFlagApi;
import com.zaltetix.v1.api.request.MenuSettingsTask;
import com.zaltetix.v1.api.request.RecordStatusRequest;
import com.zaltetix.v1.api.request.SnapshotRequest;
import com.zaltetix.v1.api.request.StreamTypeRequest;
import com.zaltetix.v1.api.request.TimestampTask;
import com.zaltetix.v1.api.request.VideoModeRequest;
import com.zaltetix.v1.manager.BackgroundTaskSettings;
import com.zaltetix.v1.model.CarDVRecordStatus;
import com.zaltetix.v1.model.CarDVTimestamp;
import com.zaltetix.v1.model.DBDevice;
import com.zaltetix.v1.model.MenuSettings;
import com.zaltetix.v1.model.OtaInfo;
import com.zaltetix.v1.task.CameraProtocol;
import com.zaltetix.v1.task.CameraSniffer;
import com.zaltetix.v1.view.SdStatusDialog;
import com.zaltetix.v1.view.TipDialog;
import com.zaltetix.v1.view.VideoPreviewContainer;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Acts as the click listener for the snapshot, browser, setting and OTA buttons, and as the
 * callback of the BaseVideoPlayer it creates, receiving setPlaying, onPlayFinished and
 * releasePlayer from it.
 */
public class MainActivity extends BaseDeviceActivity
        implements View.OnClickListener, VideoPlayerCallback {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * These fields are static, so they keep their values across instances of the activity and are
     * readable by other classes. currentMode is set from record status replies and sniffer pushes;
     * previousMode is the last mode compared in onModeChanged.
     */
    public static String currentMode = "";
    public static String previousMode = "";
    /**
     * The live stream address chosen by loadStreamUrl and handed to the player before
     * loadRecordStatus runs.
     */
    public static String streamUrl = "";
    public static String snapshotPath = "";
    public static boolean isRunning = false;
    private BaseVideoPlayer videoPlayer;
    private View anchorView;
    private VideoPreviewContainer previewContainer;
    public View operateArea;

    private View snapshotButton;
    private ImageView snapshotIcon;
    private TextView snapshotInfo;
    private View browserButton;
    private View settingButton;
    private View otaButton;
    private OtaInfo otaInfo;

    private SdStatusDialog sdStatusDialog;
    /**
     * The current step of the connection chain: -1 before the first step and after onPause, 0 to 9
     * while in progress or failed, 10 when ready. Every reply compares against it to decide
     * whether it is still current.
     */
    private int currentState = -1;

    private View snapshotContainer;
    private ImageView snapshotPicture;
    private DownloadManager imageLoader;
    /**
     * True from takeSnapshot until the picture is downloaded, fails, is cancelled or times out.
     * While it is false, showSnapshot ignores capture file names.
     */
    private boolean isSnapshoting;
    private CarDVTimestamp timestamp;

    /**
     * Receives camera status through LocalBroadcastManager. It is registered in onResume and
     * unregistered in onPause, so pushes sent while paused are not seen here.
     */
    private BroadcastReceiver snifferReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.zaltetix.v1.camera.sniffer")) {
                handleSnifferData(intent.getStringExtra("data"));
            }
        }
    };
    private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maidrv1_activity_main);
        // The player is created and otaInfo loaded before initViews, because initViews binds the
        // player to the preview container and enables the OTA button from isOtaAvailable, which
        // reads otaInfo.
        videoPlayer = VideoPlayerFactory.create();
        videoPlayer.setVideoPalyerActivity(this);
        otaInfo = MstarDeviceManager.getInstance(this).getOtaInfo(getModel());
        initViews();
        setTitle(getDisplayName());
    }

    @Override
    protected void onStop() {
        // When the screen stops being visible, the player's back handling is used to leave
        // playback; its return value is ignored here.
        super.onStop();
        if (videoPlayer != null) {
            videoPlayer.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void initViews() {
        anchorView = findViewById(R.id.anchor);
        previewContainer = (VideoPreviewContainer) findViewById(R.id.video_preview_container);
        previewContainer.bindPlayer(this, videoPlayer);
        operateArea = findViewById(R.id.operate_area);
        snapshotButton = findViewById(R.id.snapshot);
        snapshotIcon = (ImageView) findViewById(R.id.snapshot_icon);
        snapshotInfo = (TextView) findViewById(R.id.snapshot_info);
        browserButton = findViewById(R.id.browser);
        settingButton = findViewById(R.id.setting);
        otaButton = findViewById(R.id.ota);
        snapshotContainer = findViewById(R.id.snapshot_container);
        snapshotPicture = (ImageView) findViewById(R.id.snapshot_picture);
        // Actions start disabled, and updateStateInfo enables them only on reaching state 10. The
        // OTA button starts from isOtaAvailable, but the state 0 set by the chain on resume
        // disables it again until the device is ready.
        snapshotButton.setEnabled(false);
        snapshotInfo.setVisibility(View.INVISIBLE);
        browserButton.setEnabled(false);
        settingButton.setEnabled(false);
        otaButton.setEnabled(isOtaAvailable());
        snapshotButton.setOnClickListener(this);
        browserButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        otaButton.setOnClickListener(this);
    }

    /**
     * True only when an OTA package is recorded for this model, its file path is non-empty, the
     * file exists on disk, and ActivityLauncher.isNewerVersion accepts the device firmware version
     * against the package version.
     */
    public boolean isOtaAvailable() {
        return otaInfo != null && !TextUtils.isEmpty(otaInfo.getFile())
                && new File(otaInfo.getFile()).exists()
                && ActivityLauncher.isNewerVersion(getFWversion(), otaInfo.getVersion());
    }

    public boolean isSnapshoting() {
        // Logs the calling thread and this instance together with the flag, then returns the flag
        // unchanged.
        Logger.debug(TAG, "Thread=" + Thread.currentThread().getId() + ":::MainActivity=" + this.hashCode() + ":::mSnapshoting=" + isSnapshoting);
        return isSnapshoting;
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.snapshot) {
            // The snapshot needs write-storage permission, and takeSnapshot runs only from the
            // granted callback.
            requestPermission(new PermissionCallback() {
                @Override
                public void onGranted() {
                    takeSnapshot();
                }
            }, null, "android.permission.WRITE_EXTERNAL_STORAGE");
        } else if (v.getId() == R.id.browser) {
            // A true "browser.tip" preference means the tip was turned off, so the gallery opens
            // directly. Otherwise the tip dialog opens the gallery on confirm, and its checkbox
            // stores the choice for later clicks.
            boolean browserTipHidden = (Boolean) PreferenceUtil.get(this, "browser.tip", false);
            if (browserTipHidden) {
                startActivity(createIntent(DeviceGalleryActivity.class));
            } else {
                TipDialog tipDialog = new TipDialog(this);
                tipDialog.setTip(browserTipHidden, getString(R.string.zaltetix_v1_tip_record_lock_hide),
                        new TipDialog.CheckChangeListener() {
                            @Override
                            public void onCheckChanged(boolean isChecked) {
                                PreferenceUtil.put(MainActivity.this, "browser.tip", Boolean.valueOf(isChecked));
                            }
                        });
                tipDialog.setMessage(getString(R.string.zaltetix_v1_tip_enter_browser));
                tipDialog.setLeftButton(getString(R.string.cancel), null);
                tipDialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(createIntent(DeviceGalleryActivity.class));
                    }
                });
                tipDialog.show();
            }
        } else if (v.getId() == R.id.setting) {
            startActivity(createIntent(DeviceSettingActivity.class));
        } else if (v.getId() == R.id.ota) {
            // Availability is checked again at click time rather than trusting the button state
            // set earlier.
            if (isOtaAvailable()) {
                startActivity(createIntent(FWUpgradeActivity.class));
            }
        }
    }


    private void restartStateChain() {
        // Always starts over from the first step with attempt 0, whatever step was reached before.
        waitForDeviceReady(0);
    }

    // Even states are steps in progress, odd states are failed steps offering a retry, 10 means ready.
    public void updateStateInfo(int newState, int param) {
        Logger.debug(TAG, "updateStateInfo:    " + newState);
        currentState = newState;
        // Odd failure states show a retry overlay through setOverlayAction, even in-progress
        // states hide the preview, and 10 shows it. Any other value, such as -1, only reaches the
        // button update below.
        switch (currentState) {
            case 1:
                setOverlayAction(1);
                break;
            case 3:
                setOverlayAction(3);
                break;
            case 5:
                setOverlayAction(5);
                break;
            case 7:
                setOverlayAction(7);
                break;
            case 9:
                setOverlayAction(9);
                break;
            case 0:
                resetPreview();
                break;
            case 2:
                resetPreview();
                break;
            case 4:
                resetPreview();
                break;
            case 6:
                resetPreview();
                break;
            case 8:
                resetPreview();
                break;
            case 10:
                previewContainer.showPreview();
                break;
            default:
                break;
        }
        // Only state 10 enables the actions, and OTA also needs isOtaAvailable.
        if (currentState != 10) {
            snapshotButton.setEnabled(false);
            snapshotInfo.setVisibility(View.INVISIBLE);
            browserButton.setEnabled(false);
            settingButton.setEnabled(false);
            otaButton.setEnabled(false);
        } else {
            snapshotButton.setEnabled(true);
            snapshotInfo.setVisibility(View.VISIBLE);
            browserButton.setEnabled(true);
            settingButton.setEnabled(true);
            otaButton.setEnabled(isOtaAvailable());
        }
    }

    /**
     * Maps a failure state to the step that failed and retries that step with attempt 2, leaving
     * one try before it gives up again. For example, retry in state 5 calls loadStreamUrl(2),
     * which sets state 4; if that fails it calls loadStreamUrl(3), which shows state 5 again.
     * States 7 and 9 both resume at loadRecordStatus, so a failed mode switch is retried by
     * reading the record status first.
     */
    public void setOverlayAction(final int actionState) {
        View.OnClickListener action = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (actionState) {
                    case 7:
                    case 9:
                        loadRecordStatus(2);
                        break;
                    case 5:
                        loadStreamUrl(2);
                        break;
                    case 3:
                        loadDeviceSettings(2);
                        break;
                    case 1:
                        waitForDeviceReady(2);
                        break;
                    default:
                        break;
                }
            }
        };
        previewContainer.showRetry(action);
    }

    public void resetPreview() {
        previewContainer.hidePreview();
    }

    @Override
    public void onBackPressed() {
        // The player gets the back key first. The exit confirmation appears only when there is no
        // player or the player does not consume the key.
        if (videoPlayer == null || !videoPlayer.onBackPressed()) {
            MessageDialog msg = new MessageDialog(this);
            msg.setMessage(getString(R.string.zaltetix_v1_home_exit_toast));
            msg.setNegativeButton(getString(R.string.cancel), null);
            msg.setPositiveButton(getString(R.string.confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitApp();
                }
            });
            msg.show();
        }
    }

    public void exitApp() {
        // releaseDevice runs before finish. Its app restart and network calls may run later, from
        // request callbacks that hold the application context.
        releaseDevice();
        finish();
    }

    private void waitForDeviceReady(final int attempt) {
        // Nothing runs unless the activity is resumed, so retries that were scheduled before a
        // pause stop at their next run.
        if (getLifecycleState() != ActivityLifecycle.OnReume) {
            return;
        }
        // Attempts 0, 1 and 2 query readiness; the call with 3 shows failure state 1 instead.
        if (attempt >= 3) {
            updateStateInfo(1, 0);
        } else {
            updateStateInfo(0, 0);
            BackgroundTaskSettings.getInstance(this).checkReady(new Callback<Boolean>() {
                @Override
                public void onResult(Boolean status) {
                    // The currentState == 0 check drops replies from a chain that was paused or
                    // restarted. A true reply continues to checkDeviceStatus; a false one retries
                    // after 400 ms.
                    if (getLifecycleState() == ActivityLifecycle.OnReume
                            && currentState == 0) {
                        if (status) {
                            checkDeviceStatus();
                        } else {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    waitForDeviceReady(attempt + 1);
                                }
                            }, 400);
                        }
                    }
                }
            });
        }
    }

    private void checkDeviceStatus() {
        // The check result is not used. Success and error both continue to syncTimestamp, so this
        // step cannot stop the chain.
        new DeviceCheckTask(this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                syncTimestamp();
            }

            @Override
            public void onError(int code, String msg) {
                syncTimestamp();
            }
        }).execute();
    }

    public void syncTimestamp() {
        // A null or failed reply keeps the previously stored timestamp. The chain always proceeds
        // to loadDeviceSettings(0), which is where the timestamp is read.
        new TimestampTask(this, new ResultCallback<CarDVTimestamp>() {
            @Override
            public void onSuccess(CarDVTimestamp result) {
                if (result != null) {
                    timestamp = result;
                }
                loadDeviceSettings(0);
            }

            @Override
            public void onError(int code, String msg) {
                loadDeviceSettings(0);
            }
        }).execute();
    }

    /**
     * The settings step uses state 2 while pending and state 3 after three failed attempts, with
     * 400 ms between tries. Only errors are retried; a null reply continues through
     * showDeviceNotice(null).
     */
    private void loadDeviceSettings(final int attempt) {
        if (getLifecycleState() != ActivityLifecycle.OnReume) {
            return;
        }
        if (attempt >= 3) {
            updateStateInfo(3, 0);
        } else {
            updateStateInfo(2, 0);
            new MenuSettingsTask(this, new ResultCallback<MenuSettings>() {
                @Override
                public void onSuccess(final MenuSettings settings) {
                    if (getLifecycleState() == ActivityLifecycle.OnReume
                            && currentState == 2) {
                        // Only non-empty fields are copied onto the stored device, so blank values
                        // in the reply leave earlier ones intact. For example, an empty GSensor
                        // keeps the old value. refreshDevice then applies the updated device.
                        if (null != settings) {
                            DBDevice device = getDevice();
                            if (!TextUtils.isEmpty(settings.getLCDPower()))
                                device.setLCDPower(settings.getLCDPower());
                            if (!TextUtils.isEmpty(settings.getGSensor()))
                                device.setGSensor(settings.getGSensor());
                            if (!TextUtils.isEmpty(settings.getFWversion()))
                                device.setFWversion(settings.getFWversion());
                            if (settings.getFWversionDate() != null) {
                                device.setFWversionDate(settings.getFWversionDate());
                            }
                            if (!TextUtils.isEmpty(settings.getApkPwrOnWifi()))
                                device.setApkPwrOnWifi(settings.getApkPwrOnWifi());
                            if (!TextUtils.isEmpty(settings.getApkLanguage()))
                                device.setApkLanguage(settings.getApkLanguage());
                            if (!TextUtils.isEmpty(settings.getApkTFStatus()))
                                device.setApkTFStatus(settings.getApkTFStatus());
                            if (!TextUtils.isEmpty(settings.getApkEventStorageAvailable()))
                                device.setApkEventStorageAvailable(settings.getApkEventStorageAvailable());
                            if (!TextUtils.isEmpty(settings.getApkNormalStorageAvailable()))
                                device.setApkNormalStorageAvailable(settings.getApkNormalStorageAvailable());
                            if (timestamp != null) {
                                device.setTimestamp(timestamp.getDate());
                            }
                            refreshDevice();
                            // A first-run flag of "TRUE", in any letter case, is cleared on the
                            // device before the SD notice. clearFirstRunFlag calls back whether or
                            // not the write succeeds, so the chain continues either way.
                            if ("TRUE".equalsIgnoreCase(settings.getApkGetFirstRunFlag())) {
                                clearFirstRunFlag(new PermissionCallback() {
                                    @Override
                                    public void onGranted() {
                                        showDeviceNotice(settings.getApkTFStatus());
                                    }
                                });
                            } else {
                                showDeviceNotice(settings.getApkTFStatus());
                            }
                        } else {
                            // Without settings there is no SD status, so only the lock tip path
                            // runs.
                            showDeviceNotice(null);
                        }
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    if (getLifecycleState() == ActivityLifecycle.OnReume
                            && currentState == 2) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadDeviceSettings(attempt + 1);
                            }
                        }, 400);
                    }
                }
            }).execute();
        }
    }

    private void showDeviceNotice(String sdStatus) {
        // The lock tip is shown inside the SD dialog unless the "device.lock.tip" preference hides
        // it.
        boolean lockTipHidden = (Boolean) PreferenceUtil.get(this, "device.lock.tip",
                false);
        // Any SD status other than empty or "Normal" shows SdStatusDialog with that status. Empty
        // or "Normal" moves on to showDeviceLockTip. In both cases the stream step starts from the
        // dismiss listener, and only while the activity is resumed.
        if (!TextUtils.isEmpty(sdStatus) && !"Normal".equals(sdStatus)) {
            sdStatusDialog = new SdStatusDialog(this, sdStatus, !lockTipHidden);
            sdStatusDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (getLifecycleState() == ActivityLifecycle.OnReume) {
                        loadStreamUrl(0);
                    }
                }
            });
            sdStatusDialog.show();
        } else {
            showDeviceLockTip();
        }
    }

    private void showDeviceLockTip() {
        final boolean lockTipHidden = (Boolean) PreferenceUtil.get(this, "device.lock.tip",
                false);
        Logger.debug(TAG, "showDeviceLockTip    " + lockTipHidden);
        // The dialog is shown with no SD status purely for the lock tip. When the tip is hidden,
        // the chain goes straight on to loadStreamUrl(0).
        if (!lockTipHidden) {
            sdStatusDialog = new SdStatusDialog(this, null, !lockTipHidden);
            sdStatusDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (getLifecycleState() == ActivityLifecycle.OnReume) {
                        loadStreamUrl(0);
                    }
                }
            });
            sdStatusDialog.show();
        } else {
            loadStreamUrl(0);
        }
    }


    private void clearFirstRunFlag(final PermissionCallback callback) {
        // Writes "FALSE" to the device's first-run flag using the application context. The
        // callback runs on success and on error alike, and exceptions it throws are caught and
        // printed so they do not escape the request callback.
        new FirstRunFlagApi(getApplicationContext(), new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                try {
                    callback.onGranted();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String msg) {
                try {
                    callback.onGranted();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).setFlag("FALSE");
    }

    /**
     * The stream step uses state 4 while pending and state 5 after three failed attempts, retrying
     * every 100 ms.
     */
    public void loadStreamUrl(final int attempt) {
        if (getLifecycleState() != ActivityLifecycle.OnReume) {
            return;
        }
        if (attempt >= 3) {
            updateStateInfo(5, 0);
        } else {
            updateStateInfo(4, 0);
            // The host is read once, before the request, and that value is used for the URL built
            // in the reply.
            final String address = DeviceAddress.getHost(this);
            new StreamTypeRequest(this, new ResultCallback<Integer>() {
                @Override
                public void onSuccess(Integer type) {
                    if (getLifecycleState() == ActivityLifecycle.OnReume
                            && currentState == 4) {
                        streamUrl = "http://" + address + "/cgi-bin/liveMJPEG";
                        try {
                            if (type != null) {
                                switch (type) {
                                    case 1:
                                        streamUrl = "rtsp://" + address + "/liveRTSP/av1";
                                        break;
                                    case 2:
                                        streamUrl = "rtsp://" + address + "/liveRTSP/v1";
                                        break;
                                    case 3:
                                        streamUrl = "rtsp://" + address + "/liveRTSP/av2";
                                        break;
                                    case 4:
                                        streamUrl = "rtsp://" + address + "/liveRTSP/av4";
                                        break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A null type counts as a failed attempt and is retried. Any non-null type
                        // hands streamUrl to the player and moves on to the record status step.
                        if (type != null) {
                            if (videoPlayer != null) {
                                videoPlayer.setMediaUrl(streamUrl);
                            }
                            loadRecordStatus(0);
                        } else {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadStreamUrl(attempt + 1);
                                }
                            }, 100);
                        }
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    if (getLifecycleState() == ActivityLifecycle.OnReume
                            && currentState == 4) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadStreamUrl(attempt + 1);
                            }
                        }, 100);
                    }
                }
            }).execute();
        }
    }

    /**
     * The record status step uses state 6 while pending and state 7 after three failed attempts,
     * with 100 ms between tries. A null status is retried like an error.
     */
    private void loadRecordStatus(final int attempt) {
        if (getLifecycleState() != ActivityLifecycle.OnReume) {
            return;
        }
        if (attempt >= 3) {
            updateStateInfo(7, 0);
        } else {
            updateStateInfo(6, 0);
            new RecordStatusRequest(this, new ResultCallback<CarDVRecordStatus>() {
                @Override
                public void onSuccess(CarDVRecordStatus status) {
                    if (getLifecycleState() == ActivityLifecycle.OnReume
                            && currentState == 6) {
                        if (status != null) {
                            // A supported mode reaches ready state 10 at once. Any other mode
                            // first asks the camera to switch to video mode.
                            if (isSupportedMode(status.getMode())) {
                                // State 10 is set before applyRecordStatus, so the preview and
                                // buttons are enabled before the player starts loading.
                                updateStateInfo(10, 0);
                                applyRecordStatus(status);
                            } else {
                                switchToVideoMode(status, 0);
                            }
                        } else {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadRecordStatus(attempt + 1);
                                }
                            }, 100);
                        }
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    if (getLifecycleState() == ActivityLifecycle.OnReume
                            && currentState == 6) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadRecordStatus(attempt + 1);
                            }
                        }, 100);
                    }
                }
            }).execute();
        }
    }


    /**
     * The mode switch step uses state 8 while pending and state 9 after three failed attempts. The
     * same status object is carried through the retries, and a false reply is retried like an
     * error.
     */
    private void switchToVideoMode(final CarDVRecordStatus status, final int attempt) {
        if (getLifecycleState() != ActivityLifecycle.OnReume) {
            return;
        }
        if (attempt >= 3) {
            updateStateInfo(9, 0);
        } else {
            updateStateInfo(8, 0);
            new VideoModeRequest(this, new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    if (getLifecycleState() == ActivityLifecycle.OnReume
                            && currentState == 8) {
                        if (result) {
                            updateStateInfo(10, 0);
                            // After a successful switch the mode is overwritten with "VIDEO", so
                            // applyRecordStatus sees a supported mode.
                            status.setMode("VIDEO");
                            applyRecordStatus(status);
                        } else {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    switchToVideoMode(status, attempt + 1);
                                }
                            }, 100);
                        }
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    if (getLifecycleState() == ActivityLifecycle.OnReume
                            && currentState == 8) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                switchToVideoMode(status, attempt + 1);
                            }
                        }, 100);
                    }
                }
            }).execute();
        }
    }

    /**
     * Records the mode that later sniffer pushes are compared against, and starts playback with
     * the URL set in loadStreamUrl. An unsupported mode posts message 2, which handleMessage turns
     * into failure state 9.
     */
    public void applyRecordStatus(CarDVRecordStatus status) {
        currentMode = status.getMode();
        if (currentMode.equals("Videomode")) {
            previousMode = "VIDEO";
        }
        if (!isSupportedMode(currentMode)) {
            handler.sendEmptyMessage(2);
        } else {
            if (videoPlayer != null) {
                videoPlayer.load();
            }
        }
    }

    /**
     * Acts only when the pushed mode is non-null and differs from previousMode, so repeated pushes
     * of the same mode do nothing. "CAMERA" must match exactly, while BURST, TIMELAPSE and VIDEO
     * match in any case; these set currentMode to "Videomode" and leave playback running. For
     * example, with previousMode "VIDEO", a pushed "video" sets currentMode to "Videomode" and
     * previousMode to "video".
     */
    public void onModeChanged(CarDVRecordStatus status) {
        if (status.getMode() != null && !status.getMode().equals(previousMode)) {
            if (status.getMode().equals("CAMERA")
                    || status.getMode().equalsIgnoreCase("BURST")
                    || status.getMode().equalsIgnoreCase("TIMELAPSE")
                    || status.getMode().equalsIgnoreCase("VIDEO")) {
                currentMode = "Videomode";
                Logger.info("RESET", "=MODE Changed " + status.getMode());
            } else {
                // Any other mode stops the player and posts message 1. That leads to failure state
                // 9, whose retry reads the record status again.
                currentMode = "NotVideomode";
                videoPlayer.stop();
                handler.sendEmptyMessage(1);
            }
            previousMode = status.getMode();
        }
    }

    /**
     * A case-sensitive match against six mode names; null or empty is unsupported. So "video",
     * which onModeChanged accepts, fails here.
     */
    public static boolean isSupportedMode(String mode) {
        return !TextUtils.isEmpty(mode) && (mode.equals("Videomode")
                || mode.equals("VIDEO")
                || mode.equals("Capturemode")
                || mode.equals("CAMERA")
                || mode.equals("BURST")
                || mode.equals("TIMELAPSE"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume");
        startSniffer();
        // The chain restarts on every resume, because onPause set currentState to -1 and so
        // invalidated any step in progress.
        restartStateChain();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zaltetix.v1.camera.sniffer");
        LocalBroadcastManager.getInstance(this).registerReceiver(snifferReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // -1 matches no step, so replies to requests still in flight are ignored and their retries
        // are not scheduled. The SD dialog dismissed here continues the chain only if the
        // lifecycle state still reads resumed.
        currentState = -1;
        if (sdStatusDialog != null && sdStatusDialog.isShowing()) {
            sdStatusDialog.dismiss();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(snifferReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The sniffer runs from the first onResume until destroy, not only while resumed.
            // Anything thrown while stopping it is swallowed.
            CameraSniffer.getInstance(this).stop();
        } catch (Throwable e) {
        }
    }

    @Override
    public boolean isPlaying() {
        // Always reports not playing to the player.
        return false;
    }

    @Override
    public void setPlaying(boolean playing) {
        // With true: portrait, fullscreen and no-limits flags cleared, system bars shown, anchor
        // visible and preview hidden. With false: landscape, fullscreen, immersive, anchor gone
        // and preview shown.
        if (playing) {
            anchorView.setVisibility(View.VISIBLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            showSystemUi();
            previewContainer.hidePreview();
        } else {
            anchorView.setVisibility(View.GONE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            hideSystemUi();
            previewContainer.showPreview();
        }
    }

    public void hideSystemUi() {
        // ORs hide-navigation and immersive-sticky into the current decor flags and keeps any
        // others. showSystemUi clears the same two bits with AND NOT. For example, visibility 0
        // becomes HIDE_NAVIGATION | IMMERSIVE_STICKY here and returns to 0 there.
        int systemUiVisibility = getWindow().getDecorView()
                .getSystemUiVisibility();
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        systemUiVisibility |= flags;
        getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
    }

    public void showSystemUi() {
        int systemUiVisibility = getWindow().getDecorView()
                .getSystemUiVisibility();
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        systemUiVisibility &= ~flags;
        getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
    }

    @Override
    public void onPlayFinished() {
        // Ending or releasing playback leaves the player and shows failure state 1. Its retry
        // restarts the whole chain at the readiness step with attempt 2.
        if (videoPlayer != null) {
            videoPlayer.onBackPressed();
        }
        updateStateInfo(1, 0);
    }

    @Override
    public void releasePlayer() {
        if (videoPlayer != null) {
            videoPlayer.onBackPressed();
        }
        updateStateInfo(1, 0);
    }

    public void enterSnapshotMode() {
        if (videoPlayer != null) {
            // Hides the player controls while the snapshot is pending.
            videoPlayer.showController(false);
        }
        // Disables every action while a snapshot is pending. exitSnapshotMode restores them in
        // ready state 10, with OTA again depending on isOtaAvailable.
        snapshotButton.setEnabled(false);
        snapshotInfo.setText(R.string.zaltetix_v1_home_snapshoting);
        browserButton.setEnabled(false);
        settingButton.setEnabled(false);
        otaButton.setEnabled(false);
    }

    public void exitSnapshotMode() {
        if (videoPlayer != null) {
            videoPlayer.showController(true);
        }
        // Actions come back only if the chain is still at 10. After a pause or a failure during
        // the capture they stay disabled.
        snapshotButton.setEnabled(currentState == 10);
        snapshotInfo.setText(R.string.zaltetix_v1_home_snapshot);
        browserButton.setEnabled(currentState == 10);
        settingButton.setEnabled(currentState == 10);
        otaButton.setEnabled(currentState == 10 && isOtaAvailable());
    }

    public void takeSnapshot() {
        // Completion is asynchronous: the request only triggers the capture, and success arrives
        // later as a sniffer broadcast naming the file, handled by showSnapshot. Message 3, posted
        // for 10 * 1000 = 10000 ms, ends the wait as a failure if no name arrives.
        enterSnapshotMode();
        isSnapshoting = true;
        Logger.debug(TAG, "Thread=" + Thread.currentThread().getId() + ":::MainActivity=" + this.hashCode() + ":::mSnapshoting=" + isSnapshoting);
        handler.sendMessageDelayed(handler.obtainMessage(3), 10 * 1000);
        new SnapshotRequest(this,
                new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        // A true reply keeps waiting for the broadcast. A false reply or an error
                        // ends the wait at once and removes the pending timeout.
                        if (!result) {
                            isSnapshoting = false;
                            handler.removeMessages(3);
                            exitSnapshotMode();
                            showSnapshotResult(getString(R.string.zaltetix_v1_snapshot_fail));
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        isSnapshoting = false;
                        handler.removeMessages(3);
                        exitSnapshotMode();
                        showSnapshotResult(getString(R.string.zaltetix_v1_snapshot_fail));
                    }
                }).execute();
    }

    /**
     * Shows the outcome of a snapshot, the failure text or the success text.
     */
    private void showSnapshotResult(String text) {
        showToast(text);
    }

    public void initImageLoader() {
        imageLoader = new DownloadManager.DownloadManagerBuilder(MainActivity.this)
                .setDirectory(DownloadManager.getDirectory(MainActivity.this, "DCIM/"))
                .setFileNameMapper(new FileNameMapper() {
                    @Override
                    public String map(String url) {
                        String result = url.substring(url.indexOf("/SD/"));
                        result = result.substring(result.lastIndexOf("/"));
                        return result;
                    }
                })
                .build();
    }

    public void showSnapshot(String path) {
        // Acts only while a snapshot is pending, so late or unrelated names are ignored.
        // Processing a name cancels the timeout.
        if (isSnapshoting()) {
            handler.removeMessages(3);
            // Takes the text after the last backslash as the file name: A\B\IMG.JPG gives IMG.JPG.
            // A path with no backslash is used whole, since lastIndexOf returns -1 and the
            // substring starts at 0.
            String name = path.substring(path.lastIndexOf("\\") + 1);
            final String url =
                    "http://" + DeviceAddress.getHost(this)
                            + "/SD/Picture/" + name;
            Logger.debug(TAG, "showSnapshot:" + url);
            initImageLoader();
            // Loading is posted 10 ms later on the handler instead of running inline.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadSnapshot(url);
                }
            }, 10);
        }
    }

    public void loadSnapshot(String url) {
        // initImageLoader must have run first, since this uses imageLoader. Success, failure and
        // cancel each restore the buttons, and only success and failure show a message.
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        imageLoader.download(url, null, new DownloadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(long total, long current) {
            }

            @Override
            public void onCancel() {
                // Every end of the download clears the flag so the next snapshot can start.
                isSnapshoting = false;
                exitSnapshotMode();
            }

            @Override
            public void onSuccess(File file) {
                isSnapshoting = false;
                Logger.debug(TAG, "showSnapshot load success");
                exitSnapshotMode();
                showSnapshotResult(getString(R.string.zaltetix_v1_snapshot_success));
            }

            @Override
            public void onFailure() {
                isSnapshoting = false;
                Logger.debug(TAG, "showSnapshot load fail");
                exitSnapshotMode();
                showSnapshotResult(getString(R.string.zaltetix_v1_snapshot_fail));
            }

            @Override
            public void onFinish() {
            }
        }, true);
    }

    private void handleSnifferData(String data) {
        Logger.debug(TAG, data);
        // A capture file name is passed on even while paused, though showSnapshot still requires a
        // pending snapshot. Mode changes are applied only while resumed, and the parsed IP is only
        // logged.
        String path = CameraProtocol.parseVrCapFn(data);
        Logger.debug(TAG, "showSnapshot:" + path);
        if (!TextUtils.isEmpty(path)) {
            showSnapshot(path);
        }
        if (getLifecycleState() == ActivityLifecycle.OnReume) {
            CarDVRecordStatus status = new CarDVRecordStatus();
            status.setMode(CameraProtocol.parseUiMode(data));
            status.setStatus(CameraProtocol.parseRecording(data));
            onModeChanged(status);
            String ip = CameraProtocol.parseIp(data);
            if (ip != null) {
                Logger.info("StreamPlayFragment", "===Get device IP Address " + ip);
            }
        }
    }

    private void startSniffer() {
        CameraSniffer.getInstance(this).start();
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Message 1 comes from onModeChanged and message 2 from applyRecordStatus; both become
        // failure state 9. Message 3 is the snapshot timeout posted by takeSnapshot and ends the
        // snapshot as a failure.
        switch (msg.what) {
            case 1:
            case 2:
                updateStateInfo(9, 0);
                break;
            case 3:
                isSnapshoting = false;
                handler.removeMessages(3);
                exitSnapshotMode();
                showSnapshotResult(getString(R.string.zaltetix_v1_snapshot_fail));
                break;
            default:
                break;
        }
    }


    /**
     * 释放设备，断开连接
     */
    private void releaseDevice() {
        // If the phone is not on the device's Wi-Fi, checked against its MAC, the app restarts at
        // once. Otherwise the camera is asked to exit RTSP, and on success or error alike the app
        // restarts and forgetNetworks is called with the name pattern.
        MstarDeviceManager.getInstance(this).removeAppBackGround();
        if (!ActivityLauncher.isWifiConnected(this, getMac())) {
            ActivityLauncher.restartApp(this);
        } else {
            // The application context is used because exitApp finishes this activity right after
            // this method returns, while the request callback still needs a context.
            final Context context = getApplication();
            new ExitRtspRequest(context, new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    Logger.info(TAG, "ExitRtsp success!!!");
                    ActivityLauncher.restartApp(MainActivity.this);
                    ActivityLauncher.forgetNetworks(context, false, Pattern.compile(".*70mai_d01_.*"));
                }

                @Override
                public void onError(int code, String msg) {
                    ActivityLauncher.restartApp(MainActivity.this);
                    ActivityLauncher.forgetNetworks(context, false, Pattern.compile(".*70mai_d01_.*"));
                }
            }).execute();
        }
    }

}
