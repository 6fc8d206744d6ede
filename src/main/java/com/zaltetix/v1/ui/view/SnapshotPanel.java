/*
 * An overlay view that drives a camera snapshot: it asks the camera to capture, animates a
 * recording progress bar, then downloads the captured picture and shows success or failure with
 * two action buttons. Every state change goes through updateState, which sets visibility, title,
 * progress and button handlers for that state. The main-looper PanelHandler paces the recording
 * bar with message 101 and reacts to message 103, whose obj is the snapshot path. Download events
 * come back through DownloadCallback and its runnables, which honour the stopped flag.
 * setMainActivity must be called before startSnapshot, since nearly every path uses the activity.
 */
package com.zaltetix.v1.ui.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibetro.midrive.base.ui.widget.RoundProgressBar;
import com.mibetro.midrive.base.utils.CommonUtils;
import com.mibetro.midrive.base.utils.LogUtils;
import com.mibetro.midrive.download.DownloadListener;
import com.mibetro.midrive.download.Downloader;
import com.mibetro.midrive.download.naming.FileNameGenerator;
import com.zaltetix.v1.R;
import com.zaltetix.v1.api.RequestCallback;
import com.zaltetix.v1.api.request.SnapshotTask;
import com.zaltetix.v1.config.CameraAddress;
import com.zaltetix.v1.ui.activity.MainActivity;
import com.zaltetix.v1.ui.activity.VideoPlayerActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;

public class SnapshotPanel extends RelativeLayout {

    private static final String TAG = SnapshotPanel.class.getSimpleName();

    /**
     * Child views are bound in onFinishInflate and stay null until then, so updateState must not
     * run before inflation.
     */
    private View progressContainer;
    private RoundProgressBar progressBar;
    private ImageView resultIcon;
    private View buttonContainer;
    private TextView leftButton;
    private TextView rightButton;
    private ImageView recordIcon;
    private ImageView downloadIcon;

    /**
     * Main-looper handler shared with the download runnables; init creates it, so every
     * constructor path has one.
     */
    Handler handler;
    /**
     * Rebuilt on each playFlipAnimation call; the out animation's end listener starts the in
     * animation.
     */
    private Rotate3dAnimation flipOutAnimation;
    private Rotate3dAnimation flipInAnimation;

    /**
     * Used for the title, the control panel, intents and the dismissal notice.
     */
    private MainActivity mainActivity;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd-HHmmss");

    /**
     * When true, posted download results are ignored, and a snapshot path that arrives while
     * recording shows PAUSE instead of starting the download; startSnapshot and downloadSnapshot
     * reset it to false.
     */
    boolean stopped;
    /**
     * Bar value when the snapshot path arrived; download progress is scaled into the range from
     * this value to 100.
     */
    int savedProgress;
    /**
     * Set by DownloadCallback.onComplete before the complete state is posted, and read by that
     * state's view button.
     */
    File snapshotFile;
    /**
     * URL of the running download, or null once it has ended; cancelDownload cancels only while
     * this is non-empty.
     */
    String downloadUrl;
    private boolean showing;

    /**
     * Distinct codes rather than an order (ERROR is 2, PAUSE is 3), so compare them only by name.
     */
    static final int STATE_IDLE = 0;
    static final int STATE_RECORDING = 1;
    static final int STATE_PAUSE = 3;
    static final int STATE_ERROR = 2;

    static final int STATE_DOWNLOADING = 4;
    static final int STATE_DOWNLOAD_FAILED = 5;
    static final int STATE_DOWNLOAD_COMPLETE = 6;

    /**
     * Camera-side path taken from message 103; downloadSnapshot and its retry both need it set.
     */
    private String snapshotPath;
    private int state = STATE_IDLE;
    private Downloader downloader;

    public SnapshotPanel(Context context) {
        super(context);
        init();
    }

    public SnapshotPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SnapshotPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called from every constructor; builds the handler and a downloader that saves into a DCIM
     * subfolder named by a string resource.
     */
    private void init() {
        handler = new PanelHandler(Looper.getMainLooper());
        downloader = new Downloader.Builder(getContext())
                .setDirectory(Downloader.getDirectory(getContext(), "DCIM/" + getContext().getString(R.string.zaltetix_v1_dcim_directory))
                ).setFileNameGenerator(new FileNameGenerator() {
                    // Local file name is the last path segment of the camera URL
                    @Override
                    public String generate(String url) {
                        String path = url.substring(url.indexOf("/SD/"));
                        return path.substring(path.lastIndexOf("/"));
                    }
                }).build();
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LayoutInflater.from(getContext()).inflate(R.layout.maidrv1_short_record_panel, this);
        progressContainer = findViewById(R.id.progress_container);
        progressBar = (RoundProgressBar) findViewById(R.id.progress_bar);
        resultIcon = (ImageView) findViewById(R.id.event_result_icon);
        buttonContainer = findViewById(R.id.event_btn_container);
        leftButton = (TextView) findViewById(R.id.event_left_btn);
        rightButton = (TextView) findViewById(R.id.event_right_btn);
        recordIcon = (ImageView) findViewById(R.id.progress_record_icon);
        downloadIcon = (ImageView) findViewById(R.id.progress_download_icon);

        // Consuming every touch keeps taps from reaching the views beneath the overlay.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Runs all its messages on the looper it is given, which init sets to the main looper, so it
     * may touch views.
     */
    public class PanelHandler extends Handler {

        public PanelHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 101:
                    // Advance the recording progress step by step; reaching 75 without a snapshot means failure
                    if (msg.arg1 < 75) {
                        updateState(STATE_RECORDING, msg.arg1);
                        // Re-posts itself 100 ms later with arg1 plus one, so the bar climbs from
                        // 0 to 74; the tick with arg1 75 arrives about 7.5 seconds after start and
                        // switches to ERROR, unless removeMessages(101) breaks the chain first.
                        handler.sendMessageDelayed(handler.obtainMessage(101, msg.arg1+1, 0), 100);
                    }else{
                        updateState(STATE_ERROR, 0);
                    }
                    break;

                case 103:
                    LogUtils.debug(TAG, "showSnapshot mState:" + state);
                    // A path that arrives in any other state, such as after a timeout error or a
                    // second report, is ignored.
                    if (state == STATE_RECORDING) {
                        snapshotPath = (String) msg.obj;
                        // Ends the timer chain so a later tick cannot turn a captured snapshot
                        // into ERROR.
                        handler.removeMessages(101);

                        // If the bar shows 30 here, download progress then maps 0 to total onto 30
                        // to 100.
                        savedProgress = progressBar.getProgress();

                        LogUtils.debug(TAG, "showSnapshot mStopped:" + stopped);
                        LogUtils.debug(TAG, "showSnapshot file name:" + snapshotPath);

                        if (stopped) {
                            updateState(STATE_PAUSE, savedProgress);
                        } else {
                            updateState(STATE_DOWNLOADING, savedProgress);
                            downloadSnapshot();
                        }
                    }
                    break;
            }
        }
    }

    public void startSnapshot() {
        showing = true;
        stopped = false;

        // The panel takes the control panel's place until dismiss notifies the activity.
        mainActivity.controlPanel.setVisibility(GONE);
        setVisibility(VISIBLE);
        updateState(STATE_RECORDING, 0);
        resetAnimations();

        // A delay of 0 still goes through the queue, so the first tick runs after this method
        // returns.
        handler.sendMessageDelayed(handler.obtainMessage(101, 0, 0), 0);

        new SnapshotTask(mainActivity, new RequestCallback<Boolean>() {
            @Override
            public void onError(int code, String msg) {
                // Only a panel still recording reports the error; after a timeout or once the path
                // has arrived, the current state is kept.
                if (state == STATE_RECORDING) {
                    updateState(STATE_ERROR, 0);
                }
            }

            @Override
            public void onSuccess(Boolean result) {
            }
        }).execute();
    }

    /**
     * The single place that records the state and rebuilds the UI for it; the parameter shadows
     * the field, which is set first. The result states call cancelDownload, which also resets the
     * title to the device title, so it must come before the state's own setTitle, or it would
     * overwrite it.
     */
    final void updateState(int state, int progress) {
        this.state = state;
        switch (this.state) {
            case STATE_RECORDING:
            case STATE_PAUSE:
                if (state == STATE_PAUSE) {
                    LogUtils.debug(TAG, "updateState:" + state);
                }
                progressContainer.setVisibility(VISIBLE);
                resultIcon.setVisibility(GONE);
                buttonContainer.setVisibility(INVISIBLE);
                // RECORDING and PAUSE share one layout and title and differ only in the log line.
                mainActivity.setTitle(mainActivity.getString(R.string.zaltetix_v1_recording));
                setProgressValue(progress);
                break;

            case STATE_ERROR: {
                LogUtils.debug(TAG, "updateState:" + state);

                cancelDownload();

                progressContainer.setVisibility(GONE);
                resultIcon.setVisibility(VISIBLE);
                resultIcon.setImageResource(R.mipmap.maidrv1_ic_wifi_connect_fail);
                buttonContainer.setVisibility(VISIBLE);
                mainActivity.setTitle(mainActivity.getString(R.string.zaltetix_v1_record_fail));

                leftButton.setText(R.string.cancel);
                // Listeners are bound again on each state entry and replace those of the previous
                // state.
                leftButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
                rightButton.setText(R.string.zaltetix_v1_record_retry);
                rightButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry restarts the whole capture, including a new camera request.
                        startSnapshot();
                    }
                });
            }
            break;

            case STATE_DOWNLOADING:
                progressContainer.setVisibility(VISIBLE);
                resultIcon.setVisibility(GONE);
                buttonContainer.setVisibility(INVISIBLE);
                mainActivity.setTitle(mainActivity.getString(R.string.zaltetix_v1_record_downloading));
                setProgressValue(progress);
                break;

            case STATE_DOWNLOAD_FAILED: {
                LogUtils.debug(TAG, "updateState:" + state);
                cancelDownload();
                progressContainer.setVisibility(GONE);
                resultIcon.setVisibility(VISIBLE);
                resultIcon.setImageResource(R.mipmap.maidrv1_ic_wifi_connect_fail);
                buttonContainer.setVisibility(VISIBLE);
                mainActivity.setTitle(mainActivity.getString(R.string.zaltetix_v1_record_download_fail));

                leftButton.setText(R.string.cancel);
                leftButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
                rightButton.setText(R.string.zaltetix_v1_record_download_retry);
                rightButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry downloads the same snapshotPath again and replays the icon flip.
                        downloadSnapshot();
                    }
                });
            }
            break;

            case STATE_DOWNLOAD_COMPLETE: {
                LogUtils.debug(TAG, "updateState:" + state);
                cancelDownload();
                progressContainer.setVisibility(GONE);
                resultIcon.setVisibility(VISIBLE);
                resultIcon.setImageResource(R.mipmap.maidrv1_ic_wifi_connect_success);
                buttonContainer.setVisibility(VISIBLE);
                mainActivity.setTitle(mainActivity.getString(R.string.zaltetix_v1_record_download_success));

                leftButton.setText(R.string.zaltetix_v1_record_view);
                leftButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismiss comes first so the panel is hidden before the player opens with
                        // the downloaded file's path and name.
                        dismiss();

                        Intent intent = mainActivity.createIntent(VideoPlayerActivity.class);
                        intent.putExtra("filePath", snapshotFile.getAbsolutePath());
                        intent.putExtra("title", snapshotFile.getName());
                        mainActivity.startActivity(intent);

                    }
                });
                rightButton.setText(R.string.zaltetix_v1_record_back);
                rightButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }
            break;
        }
    }

    /**
     * Returns the icons to the recording face: any running flip is cleared, the record icon is
     * shown and the download icon hidden.
     */
    private void resetAnimations() {
        recordIcon.clearAnimation();
        downloadIcon.clearAnimation();
        recordIcon.setVisibility(VISIBLE);
        downloadIcon.setVisibility(GONE);
    }

    /**
     * Chains two Rotate3dAnimation objects of 700 ms each, 0 to -90 on the record icon, then -90
     * to 0 on the download icon; all four centre values are 55 dp converted to pixels.
     */
    private void playFlipAnimation() {
        final float centerBigX = CommonUtils.dp2px(getResources(), 55);
        final float centerBigY = CommonUtils.dp2px(getResources(), 55);
        final float centerSmallX = CommonUtils.dp2px(getResources(), 55);
        final float centerSmallY = CommonUtils.dp2px(getResources(), 55);

        flipOutAnimation = new Rotate3dAnimation(getContext(), 0, -90, centerBigX, centerBigY, 5.0f, true);
        flipInAnimation = new Rotate3dAnimation(getContext(), -90, 0, centerSmallX, centerSmallY, 5.0f, false);
        flipOutAnimation.setDuration(700);
        flipInAnimation.setDuration(700);
        flipOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Swaps the icons at the midpoint of the flip, then starts the second half on the
                // download icon.
                recordIcon.clearAnimation();
                recordIcon.setVisibility(GONE);
                downloadIcon.setVisibility(VISIBLE);
                downloadIcon.startAnimation(flipInAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        flipInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                downloadIcon.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        recordIcon.startAnimation(flipOutAnimation);
    }

    /**
     * Clamps to 0 to 100, so 130 becomes 100 and -5 becomes 0; while the panel is not VISIBLE the
     * call does nothing and the bar keeps its old value.
     */
    private void setProgressValue(int progress) {
        if (getVisibility() == VISIBLE) {
            progress = progress < 0 ? 0 : progress;
            progress = progress > 100 ? 100 : progress;
            progressBar.setProgress(progress);
        }
    }

    private void cancelDownload() {
        // Dropping pending 101 and 103 messages keeps a late timer tick or path from changing the
        // state shown.
        handler.removeMessages(101);
        handler.removeMessages(103);
        if (!TextUtils.isEmpty(downloadUrl)) {
            downloader.cancel(downloadUrl);
        }
        // Restores the device title; updateState then sets the result title after this call.
        mainActivity.setTitle(mainActivity.getDeviceTitle());
    }

    /**
     * Zeroes the bar while the panel is still VISIBLE, since setProgressValue skips hidden panels,
     * then hides the panel and notifies the activity.
     */
    private void dismiss() {
        showing = false;
        setProgressValue(0);
        setVisibility(GONE);
        mainActivity.onRecordPanelDismissed();
    }

    /**
     * Fetches the captured picture from the camera's HTTP server; also the retry action of the
     * failed state, so snapshotPath must already be set.
     */
    public void downloadSnapshot() {
        playFlipAnimation();

        stopped = false;

        CommonUtils.keepScreenOn(mainActivity);
        // The camera reports a Windows-style path; only the file name is used in the download URL
        String picFileName = snapshotPath.substring(snapshotPath.lastIndexOf("\\") + 1);
        // For a path ending in \PHOTO\IMG1.JPG the URL ends in /SD/Picture/IMG1.JPG; with no
        // backslash, lastIndexOf gives -1 and the whole path is used.
        downloadUrl = "http://" + CameraAddress.getHost(getContext()) + "/SD/Picture/" + picFileName;

        // A new callback for each attempt; this is passed twice, as the enclosing instance and as
        // the target held only weakly.
        downloader.download(downloadUrl, null, new DownloadCallback(this, this), true);
    }

    /**
     * Base for download listeners that hold the panel through a WeakReference; isPanelAlive
     * reports whether that reference still returns the panel.
     */
    public abstract class WeakPanelCallback implements DownloadListener {

        private WeakReference<SnapshotPanel> panelRef;

        public WeakPanelCallback(SnapshotPanel panel) {
            panelRef = new WeakReference<SnapshotPanel>(panel);
        }

        public boolean isPanelAlive() {
            return panelRef.get() == null ? false : true;
        }
    }
}
