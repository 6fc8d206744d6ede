/*
 * Shows a live preview from the device so the camera angle can be checked, after making sure a
 * stream URL and a usable recording mode are known. onResume calls startPreview. That either plays
 * the stream at once or runs an async chain: a stream type lookup, then a record status read, then
 * a video mode switch if the mode is unsupported. Each step is retried up to three times. The int
 * field state names the current step, and each callback checks it along with the resume lifecycle,
 * so late replies are dropped. The chain writes MainActivity.streamUrl, currentMode and
 * previousMode, which other guide steps read.
 */
package com.zaltetix.v1.ui.activity.guide;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.callback.Callback;
import com.mibetro.midrive.base.ui.ActivityLifecycle;
import com.mibetro.midrive.base.utils.Logger;
import com.mibetro.midrive.viewer.BaseVideoPlayer;
import com.mibetro.midrive.viewer.VideoPlayerCallback;
import com.mibetro.midrive.viewer.VideoPlayerFactory;
import com.zaltetix.v1.R;
import com.zaltetix.v1.api.ResultCallback;
import com.zaltetix.v1.api.request.RecordStatusRequest;
import com.zaltetix.v1.api.request.StreamTypeRequest;
import com.zaltetix.v1.api.request.VideoModeRequest;
import com.zaltetix.v1.manager.BackgroundTaskSettings;
import com.zaltetix.v1.device.DeviceAddress;
import com.zaltetix.v1.model.CarDVRecordStatus;
import com.zaltetix.v1.ui.activity.MainActivity;
import com.zaltetix.v1.view.VideoPreviewContainer;

public class DeviceCameraAngleCheckActivity extends GuideBaseActivity implements VideoPlayerCallback {

    private static final String logTag = DeviceCameraAngleCheckActivity.class.getSimpleName();

    private VideoPreviewContainer previewContainer;
    private TextView titleText;
    private BaseVideoPlayer videoPlayer;
    /**
     * True when this screen is shown as part of the guide. It decides what Next does and how
     * failures are shown, and defaults to true whether it comes from saved state or from the
     * launching intent.
     */
    private boolean inGuide;
    private ImageView checkLine;
    private TextView infoText;
    private TextView nextButton;
    /**
     * Current step of the preview chain. The values 0, 2, 4 and 6 mean a step is running, 1, 3, 5
     * and 7 mean that step failed after its retries, 8 means the preview is ready, and -1 means no
     * step has been set yet.
     */
    private int state = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maidrv1_activity_device_guide_step_six);
        setTitle(R.string.zaltetix_v1_device_guide_step_six_title);
        // Saved state is read before the intent so a recreated activity keeps the flag that
        // onSaveInstanceState stored under the same key.
        if (null != savedInstanceState) {
            inGuide = savedInstanceState.getBoolean("extra_flag", true);
        } else {
            inGuide = getIntent().getBooleanExtra("extra_flag", true);
        }
        // The player must exist before initViews, because bindPlayer there takes it.
        videoPlayer = VideoPlayerFactory.create();
        videoPlayer.setVideoPalyerActivity(this);
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("extra_flag", inGuide);
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.text1);
        infoText = (TextView) findViewById(R.id.info_2);
        nextButton = (TextView) findViewById(R.id.next);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With inGuide set, Next continues to DeviceGuideComplete; without it, Next only
                // closes this screen.
                if (inGuide) {
                    startActivity(newIntent(DeviceGuideComplete.class));
                } else {
                    finish();
                }
            }
        });

        previewContainer = (VideoPreviewContainer) findViewById(R.id.video_preview_container);
        previewContainer.bindPlayer(this, videoPlayer);
        checkLine = (ImageView) findViewById(R.id.check_line);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume. Callbacks that arrived while the screen was not resumed returned
        // early, so the preview or chain is started again here.
        startPreview();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (videoPlayer != null) {
            videoPlayer.onBackPressed();
        }
    }

    /**
     * Takes the shortest path. With no stream URL the whole chain runs from the stream type
     * lookup. With a URL but an unsupported mode, only the record status step runs. Otherwise the
     * stream is loaded directly and Next is enabled.
     */
    private void startPreview() {
        if (TextUtils.isEmpty(MainActivity.streamUrl)) {
            fetchStreamUrl(0);
        } else if (!MainActivity.isSupportedMode(MainActivity.currentMode)) {
            if (videoPlayer != null) {
                videoPlayer.setMediaUrl(MainActivity.streamUrl);
            }
            fetchRecordStatus(0);
        } else {
            // This direct path does not go through updateState, so state keeps its previous value
            // (-1 on a first visit) and the title and info texts are not changed.
            previewContainer.showPreview();
            if (videoPlayer != null) {
                videoPlayer.setMediaUrl(MainActivity.streamUrl);
                videoPlayer.load();
                videoPlayer.showController(false);
            }
            nextButton.setEnabled(true);
        }

    }

    /**
     * Polls BackgroundTaskSettings.checkReady until it reports ready, then moves on to
     * fetchStreamUrl at attempt 0. Here it is reached only from the retry listener for state 1 and
     * from its own 400 ms retries.
     */
    private void checkConnection(final int attempt) {
        // Leaving the resumed state ends the chain: a retry posted to the handler returns here
        // without making a request.
        if (getLifecycleState() != ActivityLifecycle.OnReume) return;

        // Attempts run 0, 1 and 2, and the call with attempt 3 marks failure. The retry button
        // starts at 2, so one click makes exactly one more poll before state 1 returns.
        if (attempt >= 3) {
            updateState(1, 0);
        } else {
            updateState(0, 0);
            BackgroundTaskSettings.getInstance(this).checkReady(new Callback<Boolean>() {
                @Override
                public void onResult(Boolean resultData) {
                    if (getLifecycleState() != ActivityLifecycle.OnReume) return;
                    // The reply is ignored if another step has changed state since this poll
                    // began.
                    if (state != 0) return;

                    if (resultData) {
                        fetchStreamUrl(0);
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkConnection(attempt + 1);
                            }
                        }, 400);
                    }
                }
            });
        }

    }

    /**
     * Asks the device for its stream type and builds MainActivity.streamUrl from the host, then
     * continues with fetchRecordStatus. A failure or a null reply retries after 100 ms, and the
     * call with attempt 3 sets state 3.
     */
    public void fetchStreamUrl(final int attempt) {
        if (getLifecycleState() != ActivityLifecycle.OnReume) return;

        if (attempt >= 3) {
            updateState(3, 0);
        } else {
            updateState(2, 0);
            final String address = DeviceAddress.getHost(this);
            StreamTypeRequest request = new StreamTypeRequest(this, new ResultCallback<Integer>() {
                @Override
                public void onSuccess(Integer type) {

                    if (getLifecycleState() != ActivityLifecycle.OnReume) return;
                    if (state != 2) return;

                    // A null type counts as a failed try and is retried after 100 ms, just like
                    // onFailure, and stores no URL.
                    if (type != null) {
                        MainActivity.streamUrl = "http://" + address + "/cgi-bin/liveMJPEG";
                        try {
                            switch (type) {
                                case 1:
                                    MainActivity.streamUrl = "rtsp://" + address + "/liveRTSP/av1";
                                    break;
                                case 2:
                                    MainActivity.streamUrl = "rtsp://" + address + "/liveRTSP/v1";
                                    break;
                                case 3:
                                    MainActivity.streamUrl = "rtsp://" + address + "/liveRTSP/av2";
                                    break;
                                case 4:
                                    MainActivity.streamUrl = "rtsp://" + address + "/liveRTSP/av4";
                                    break;
                                default:
                                    break;

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The player gets the URL now, but it only loads in applyRecordStatus once
                        // the mode is known to be supported.
                        if (videoPlayer != null) {
                            videoPlayer.setMediaUrl(MainActivity.streamUrl);
                        }
                        fetchRecordStatus(0);
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fetchStreamUrl(attempt + 1);
                            }
                        }, 100);
                    }
                }

                @Override
                public void onFailure(int code, String message) {
                    if (getLifecycleState() != ActivityLifecycle.OnReume) return;
                    if (state != 2) return;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fetchStreamUrl(attempt + 1);
                        }
                    }, 100);
                }
            });
            request.execute();
        }
    }

    /**
     * Reads the device's recording status. A supported mode goes straight to state 8 and
     * applyRecordStatus, while an unsupported one hands the status to applyVideoMode. A null
     * status or a failure retries after 100 ms, and the call with attempt 3 sets state 5.
     */
    private void fetchRecordStatus(final int attempt) {
        if (getLifecycleState() != ActivityLifecycle.OnReume) return;

        if (attempt >= 3) {
            updateState(5, 0);
        } else {
            updateState(4, 0);
            RecordStatusRequest recordStatusRequest = new RecordStatusRequest(this, new ResultCallback<CarDVRecordStatus>() {
                @Override
                public void onSuccess(CarDVRecordStatus status) {
                    if (getLifecycleState() != ActivityLifecycle.OnReume) return;
                    if (state != 4) return;
                    if (status != null) {
                        if (MainActivity.isSupportedMode(status.getMode())) {
                            // State 8 is set before applyRecordStatus, so the preview and success
                            // texts appear before the player starts loading.
                            updateState(8, 0);
                            applyRecordStatus(status);
                        } else {
                            applyVideoMode(status, 0);
                        }
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fetchRecordStatus(attempt + 1);
                            }
                        }, 100);
                    }
                }

                @Override
                public void onFailure(int code, String message) {
                    if (getLifecycleState() != ActivityLifecycle.OnReume) return;
                    if (state != 4) return;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fetchRecordStatus(attempt + 1);
                        }
                    }, 100);
                }
            });
            recordStatusRequest.execute();
        }

    }

    /**
     * Asks the device to switch to video mode, carrying the status object along so it can be
     * updated on success. A false reply or a failure retries after 100 ms with the same status,
     * and the call with attempt 3 sets state 7.
     */
    private void applyVideoMode(final CarDVRecordStatus status, final int attempt) {
        if (getLifecycleState() != ActivityLifecycle.OnReume) return;

        if (attempt >= 3) {
            updateState(7, 0);
        } else {
            updateState(6, 0);
            VideoModeRequest request = new VideoModeRequest(this, new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean success) {
                    if (getLifecycleState() != ActivityLifecycle.OnReume) return;
                    if (state != 6) return;
                    if (success) {
                        updateState(8, 0);
                        // The status is marked "VIDEO" locally, without a new status read, before
                        // it becomes MainActivity.currentMode.
                        status.setMode("VIDEO");
                        applyRecordStatus(status);
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                applyVideoMode(status, attempt + 1);
                            }
                        }, 100);
                    }
                }

                @Override
                public void onFailure(int code, String message) {
                    if (getLifecycleState() != ActivityLifecycle.OnReume) return;
                    if (state != 6) return;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            applyVideoMode(status, attempt + 1);
                        }
                    }, 100);

                }
            });
            request.execute();
        }
    }

    /**
     * Stores the status mode as MainActivity.currentMode and loads the player when that mode is
     * supported. An unsupported mode posts message 2 to the handler, which onHandleMessage turns
     * into state 7.
     */
    public void applyRecordStatus(CarDVRecordStatus status) {
        MainActivity.currentMode = status.getMode();
        // Only "Videomode" sets previousMode (to "VIDEO"); any other mode leaves previousMode as
        // it was.
        if (MainActivity.currentMode.equals("Videomode")) {
            MainActivity.previousMode = "VIDEO";
        }
        if (!MainActivity.isSupportedMode(MainActivity.currentMode)) {
            handler.sendEmptyMessage(2);
        } else {
            if (videoPlayer != null) {
                videoPlayer.load();
            }
        }
    }

    /**
     * States 4 and 6 only update the field, so the screen keeps whatever the previous state showed.
     */
    public void updateState(int newState, int attempt) {
        Logger.debug(logTag, "updateStateInfo:    " + newState);
        state = newState;
        // States 0 and 2 blank the preview and disable Next while a step runs. States 1, 3, 5 and
        // 7 pass the failed state to showRetryState so the retry knows where to restart.
        switch (state) {
            case 0:
                resetState();
                break;
            case 1:
                showRetryState(1);
                break;
            case 2:
                resetState();
                break;
            case 3:
                showRetryState(3);
                break;
            case 5:
                showRetryState(5);
                break;
            case 7:
                showRetryState(7);
                break;
            case 8:
                // The ready state shows the preview without player controls, puts up the success
                // texts and enables Next.
                previewContainer.showPreview();
                if (videoPlayer != null) {
                    videoPlayer.showController(false);
                }
                titleText.setText(getString(R.string.zaltetix_v1_device_guide_step_six_info_1));
                infoText.setText(getString(R.string.zaltetix_v1_device_guide_step_six_info_2));
                nextButton.setText(getString(R.string.zaltetix_v1_device_guide_step_six_info_3));
                nextButton.setEnabled(true);
                break;
            default:
                break;
        }
    }

    /**
     * With inGuide set, a failure is shown as an error and Next stays enabled so the guide can
     * move on. Without it, Next is disabled and the preview offers a retry for the failed step.
     */
    public void showRetryState(final int failedState) {

        if (inGuide) {
            titleText.setText(getString(R.string.zaltetix_v1_device_guide_step_six_info_1_err));
            infoText.setText(getString(R.string.zaltetix_v1_device_guide_step_six_info_2_err));
            nextButton.setText(getString(R.string.zaltetix_v1_device_guide_step_six_info_3_err));
            nextButton.setEnabled(true);
            previewContainer.showError();
        } else {
            nextButton.setEnabled(false);
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each retry restarts its step at attempt 2, so a click makes one more try
                    // before the failure shows again. States 5 and 7 both restart from the record
                    // status read, since applyVideoMode takes the status object that read returns.
                    switch (failedState) {
                        case 1:
                            checkConnection(2);
                            break;
                        case 3:
                            fetchStreamUrl(2);
                            break;
                        case 5:
                        case 7:
                            fetchRecordStatus(2);
                            break;
                        default:
                            break;
                    }
                }
            };
            previewContainer.showRetry(onClickListener);
        }
    }

    /**
     * Used for states 0 and 2, so Next cannot be pressed and no preview is shown while a request
     * is pending.
     */
    public void resetState() {
        nextButton.setEnabled(false);
        previewContainer.hidePreview();
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void setPlaying(boolean playing) {
    }

    @Override
    public void onPlayFinished() {
        if (videoPlayer != null) {
            videoPlayer.onBackPressed();
        }
        updateState(1, 0);
    }

    @Override
    public void releasePlayer() {
        if (videoPlayer != null) {
            videoPlayer.onBackPressed();
        }
        updateState(1, 0);
    }

    @Override
    public void onHandleMessage(Message msg) {
        // The base class handles the message first. Here messages 1 and 2 both end in the mode
        // switch failure state 7; message 2 comes from applyRecordStatus.
        super.onHandleMessage(msg);
        switch (msg.what) {
            case 1:
            case 2:
                updateState(7, 0);
                break;
            default:
                break;
        }
    }

}
