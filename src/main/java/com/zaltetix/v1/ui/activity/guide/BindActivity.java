/*
 * Drives pairing with a device reached over the phone's Wi-Fi, as a chain of messages on the
 * inherited handler whose handleMessage moves the screen between states through showState. A first
 * timer tick calls startBind, which requests a code from the device and verifies it with a token
 * request while later ticks fill a 30-second ring. A verified code stops those ticks and starts
 * the connect phase, which runs fetchTimestamp and then fetchSettings to fill the shared newDevice
 * and firstRun while a faster tick chain animates the ring. The success screen appears only once
 * the settings reply has arrived and the ring's ticks have ended, and its button either opens the
 * device by MAC or hands newDevice to the next guide page.
 */
package com.zaltetix.v1.ui.activity.guide;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.util.ActivityLauncher;
import com.mibetro.midrive.base.ui.widget.RoundProgressBar;
import com.zaltetix.v1.R;
import com.zaltetix.v1.api.ResultCallback;
import com.zaltetix.v1.api.request.DeviceBindTask;
import com.zaltetix.v1.api.request.MenuSettingsTask;
import com.zaltetix.v1.api.request.TimestampTask;
import com.zaltetix.v1.api.request.TokenTask;
import com.zaltetix.v1.db.DeviceDatabase;
import com.zaltetix.v1.util.DeviceBinder;
import com.zaltetix.v1.model.CarDVTimestamp;
import com.zaltetix.v1.model.DBDevice;
import com.zaltetix.v1.model.MenuSettings;
import com.zaltetix.v1.ui.activity.MainActivity;

public class BindActivity extends GuideBaseActivity {

    /**
     * Message codes handled by handleMessage; the TIMER and CONNECT_INIT messages carry their tick
     * count in arg1, and an arg1 of 0 (as from sendEmptyMessage) starts their phase again.
     */
    public static final int WHAT_STATUS_TIMER = 0;
    public static final int WHAT_STATUS_NO_WIFI = 1;
    public static final int WHAT_STATUS_NOT_ALLOW = 2;
    public static final int WHAT_STATUS_CONNECT_INIT = 3;
    public static final int WHAT_STATUS_CONNECT_FAIL = 4;
    public static final int WHAT_STATUS_CONNECT_SUCCESS = 5;

    /**
     * Screen states passed to showState. Their numbers match the WHAT_ codes, but handleMessage
     * maps each code to a state explicitly, so it does not rely on that match.
     */
    private static final int STATUS_AUTH = 0;
    private static final int STATUS_CONECT = 3;
    private static final int STATUS_VALID_CODE_FAIL = 1;
    private static final int STATUS_NOT_ALLOW_FAIL = 2;
    private static final int STATUS_CONNECT_FAIL = 4;
    private static final int STATUS_CONNECT_DONE = 5;

    private RoundProgressBar progressBar;
    private TextView timerText;
    private View progressContainer;
    private View progressText;
    private ImageView statusIcon;
    private TextView statusInfo;
    private View statusWarn;
    private View statusConnecting;
    private View authInfoContainer;
    private View connectTip;
    private View enterButton;
    private View buttonContainer;
    private View cancelButton;
    private TextView retryButton;
    private DeviceDatabase db;

    /**
     * Written only by showState and read by isIdle and isConnecting.
     */
    private int state = STATUS_AUTH;
    /**
     * Filled in two steps: checkWifi sets SSID, MAC, name and model, and fetchSettings adds the
     * device settings. It is then saved to the database or handed on by the enter button.
     */
    private DBDevice newDevice = new DBDevice();
    /**
     * Stays null unless TimestampTask returned a value; fetchSettings copies it into newDevice
     * only when set.
     */
    private CarDVTimestamp timestamp;
    /**
     * Read from the settings reply. It decides both whether the success handler saves the device
     * and what the enter button does.
     */
    private boolean firstRun;
    /**
     * Set by the settings success message. The last connect tick reads it to decide whether to
     * show the success screen.
     */
    private boolean connectSucceeded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maidrv1_activity_guide_bind);
        setTitle(R.string.zaltetix_v1_guide_bind_title);
        db = DeviceDatabase.getInstance(this);

        initViews();

        // The empty message has arg1 0, so after 300 ms the first tick sends the bind request and
        // starts the auth ring.
        handler.sendEmptyMessageDelayed(WHAT_STATUS_TIMER, 300);
    }

    private void initViews() {
        progressContainer = findViewById(R.id.progress_container);
        progressBar = (RoundProgressBar) findViewById(R.id.progress_bar);
        progressText = findViewById(R.id.progress_text);
        timerText = (TextView) findViewById(R.id.timer);
        statusIcon = (ImageView) findViewById(R.id.status_icon);
        statusInfo = (TextView) findViewById(R.id.status_info);
        statusWarn = findViewById(R.id.status_warn);
        statusConnecting = findViewById(R.id.status_connecting);
        authInfoContainer = findViewById(R.id.auth_info_container);
        connectTip = findViewById(R.id.connect_tip);
        enterButton = findViewById(R.id.enter);
        buttonContainer = findViewById(R.id.btn_container);
        cancelButton = findViewById(R.id.cancel);
        retryButton = (TextView) findViewById(R.id.retry);
    }

    public boolean isIdle() {
        return state == STATUS_AUTH;
    }

    public boolean isConnecting() {
        return state == STATUS_CONECT;
    }

    /**
     * Stores the state, then sets the visibility of every status view for that state. Button
     * listeners are attached again on each call, so each retry button always targets the phase
     * that failed.
     */
    private void showState(int state, int progress) {
        this.state = state;
        switch (state) {
            case STATUS_AUTH:
                setTitle(R.string.zaltetix_v1_guide_bind_title);
                progressContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
                statusIcon.setVisibility(View.GONE);
                statusInfo.setVisibility(View.GONE);
                statusWarn.setVisibility(View.GONE);
                statusConnecting.setVisibility(View.GONE);
                connectTip.setVisibility(View.GONE);
                enterButton.setVisibility(View.GONE);
                buttonContainer.setVisibility(View.GONE);

                showAuthProgress();

                progressBar.setProgress(progress);
                // Maps ring progress 0..100 to seconds out of 30 with integer division: 50 gives
                // 1500/100 = 15, and 99 gives 29.
                timerText.setText(progress * 30 / 100 + "");
                break;
            case STATUS_VALID_CODE_FAIL:
            case STATUS_NOT_ALLOW_FAIL:
                setTitle(R.string.zaltetix_v1_guide_bind_title);
                progressContainer.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                statusIcon.setVisibility(View.VISIBLE);
                statusInfo.setVisibility(View.VISIBLE);
                // The two auth failures share one layout. Only the deny state shows the warning
                // view, and each uses its own text.
                statusWarn.setVisibility(state == STATUS_NOT_ALLOW_FAIL ? View.VISIBLE:View.GONE);
                statusConnecting.setVisibility(View.GONE);
                connectTip.setVisibility(View.GONE);
                enterButton.setVisibility(View.GONE);
                buttonContainer.setVisibility(View.VISIBLE);

                hideAuthProgress();

                statusIcon.setImageResource(R.mipmap.maidrv1_ic_wifi_connect_warn);
                statusInfo.setText(state == STATUS_NOT_ALLOW_FAIL ?
                        R.string.zaltetix_v1_guide_bind_auth_deny : R.string.zaltetix_v1_guide_bind_auth_timeout);

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
                retryButton.setText(R.string.zaltetix_v1_guide_bind_auth_retry);
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty TIMER message has arg1 0, so it starts over: a new bind request
                        // and a ring starting again from 0.
                        handler.sendEmptyMessage(WHAT_STATUS_TIMER);
                    }
                });
                break;
            case STATUS_CONECT:
                setTitle(R.string.zaltetix_v1_guide_bind_connect);
                progressContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.GONE);
                statusIcon.setVisibility(View.GONE);
                statusInfo.setVisibility(View.VISIBLE);
                statusWarn.setVisibility(View.GONE);
                statusConnecting.setVisibility(View.VISIBLE);
                connectTip.setVisibility(View.GONE);
                enterButton.setVisibility(View.GONE);
                buttonContainer.setVisibility(View.GONE);

                hideAuthProgress();

                progressBar.setProgress(progress);
                statusInfo.setText(R.string.zaltetix_v1_guide_bind_connecting);
                break;
            case STATUS_CONNECT_FAIL:
                setTitle(R.string.zaltetix_v1_guide_bind_connect);
                progressContainer.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                statusIcon.setVisibility(View.VISIBLE);
                statusInfo.setVisibility(View.VISIBLE);
                statusWarn.setVisibility(View.GONE);
                statusConnecting.setVisibility(View.GONE);
                connectTip.setVisibility(View.GONE);
                enterButton.setVisibility(View.GONE);
                buttonContainer.setVisibility(View.VISIBLE);

                hideAuthProgress();

                statusIcon.setImageResource(R.mipmap.maidrv1_ic_wifi_connect_fail);
                statusInfo.setText(R.string.zaltetix_v1_guide_bind_connect_fail);

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
                retryButton.setText(R.string.zaltetix_v1_guide_bind_connect_retry);
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Restarts only the connect phase (timestamp, settings and the connect
                        // ring) and does not repeat the bind request.
                        handler.sendEmptyMessage(WHAT_STATUS_CONNECT_INIT);
                    }
                });
                break;
            case STATUS_CONNECT_DONE:
                setTitle(R.string.zaltetix_v1_guide_bind_connect_success);
                progressContainer.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                statusIcon.setVisibility(View.VISIBLE);
                statusInfo.setVisibility(View.VISIBLE);
                statusWarn.setVisibility(View.GONE);
                statusConnecting.setVisibility(View.GONE);
                connectTip.setVisibility(View.GONE);
                enterButton.setVisibility(View.VISIBLE);
                buttonContainer.setVisibility(View.GONE);

                hideAuthProgress();

                statusIcon.setImageResource(R.mipmap.maidrv1_ic_wifi_connect_success);
                statusInfo.setText(R.string.zaltetix_v1_guide_bind_connect_success);
                enterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When this is not the first run, the success handler has already saved
                        // the device, so it is opened by MAC. On a first run it is handed to the
                        // next guide page through setDevice instead.
                        if (!firstRun) {
                            DeviceBinder.openDevice(BindActivity.this, newDevice.getMac());
                        } else {
                            setDevice(newDevice);
                            startActivity(newIntent(DeviceGuideFristActivity.class));
                        }
                        exitGuide(false);
                    }
                });
                break;
        }
    }

    /**
     * The auth state is shown again on every 300 ms tick. The visibility check makes the 100 ms
     * fade-in play only when entering that state, not once per tick.
     */
    private void showAuthProgress() {
        if (authInfoContainer.getVisibility() != View.VISIBLE) {
            authInfoContainer.clearAnimation();
            authInfoContainer.setVisibility(View.VISIBLE);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.2f, 1f);
            alphaAnimation.setDuration(100);
            authInfoContainer.setAnimation(alphaAnimation);
            alphaAnimation.start();
        }
    }

    /**
     * Mirrors showAuthProgress. The view is set to GONE at once, and the fade runs only when it
     * was visible.
     */
    private void hideAuthProgress() {
        if (authInfoContainer.getVisibility() == View.VISIBLE) {
            authInfoContainer.clearAnimation();
            authInfoContainer.setVisibility(View.GONE);
            AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0.2f);
            alphaAnimation.setDuration(100);
            authInfoContainer.setAnimation(alphaAnimation);
            alphaAnimation.start();
        }
    }

    /**
     * Returns true only when Wi-Fi is connected and the SSID contains the device marker, filling
     * newDevice along the way. Otherwise it opens ConectErrorActivity and returns false.
     * startBind, fetchTimestamp and fetchSettings each call it, so a failed check in any of them
     * opens that screen, and the caller then sends no result message.
     */
    public boolean checkWifi() {
        if (ActivityLauncher.isWifiConnected(BindActivity.this)) {
            WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String ssid = wifiInfo.getSSID();
            String bssid = wifiInfo.getBSSID();
            if (!TextUtils.isEmpty(ssid) && ssid.contains("70mai_d01_")) {
                newDevice.setSsid(ssid);
                newDevice.setMac(bssid);
                // The device name is suffixed with the last two bytes of the BSSID
                String name = getString(R.string.zaltetix_v1_device_name, bssid.substring(bssid.length() - 5, bssid.length() - 3) + bssid.substring(bssid.length() - 2));
                // For a BSSID "aa:bb:cc:dd:ee:ff" (17 characters), substring(12, 14) gives "ee"
                // and substring(15) gives "ff", so the name argument is "eeff".
                newDevice.setName(name);
                newDevice.setModel("midrive_d01");
                return true;
            }
        }
        startActivity(newIntent(ConectErrorActivity.class));
        return false;
    }

    /**
     * On every outcome, success or failure, it removes the pending auth ticks before sending the
     * next state. Without that, a queued tick would redraw the auth ring over the new screen.
     */
    public void startBind() {
        if (!checkWifi()) {
            return;
        }
        new DeviceBindTask(this, new ResultCallback<String>() {

            @Override
            public void onSuccess(String value) {
                // The reply is read as "<code>+<snapshot path>". The first part is verified, and
                // the second is kept for later snapshot use. A reply without both parts fails.
                String[] values = TextUtils.isEmpty(value) ? new String[0] : value.split("\\+");
                if (values.length > 1) {
                    String validCode = values[0];
                    // Kept in a static field of MainActivity, so the path outlives this screen.
                    MainActivity.snapshotPath = values[1];
                    new TokenTask(BindActivity.this, new ResultCallback<Boolean>() {

                        @Override
                        public void onSuccess(Boolean value) {
                            handler.removeMessages(WHAT_STATUS_TIMER);
                            if (value) {
                                // A verified code moves to the connect phase. A rejected code
                                // shows the deny screen, while request failures show the timeout
                                // screen through WHAT_STATUS_NO_WIFI.
                                handler.sendEmptyMessage(WHAT_STATUS_CONNECT_INIT);
                            } else {
                                handler.sendEmptyMessage(WHAT_STATUS_NOT_ALLOW);
                            }
                        }

                        @Override
                        public void onFailure(int errCode, String errMsg) {
                            handler.removeMessages(WHAT_STATUS_TIMER);
                            handler.sendEmptyMessage(WHAT_STATUS_NO_WIFI);
                        }
                    }).verifyCode(validCode);
                } else {
                    handler.removeMessages(WHAT_STATUS_TIMER);
                    handler.sendEmptyMessage(WHAT_STATUS_NO_WIFI);
                }
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                handler.removeMessages(WHAT_STATUS_TIMER);
                handler.sendEmptyMessage(WHAT_STATUS_NO_WIFI);
            }
        }).requestBind(getGuideUserId());
    }

    /**
     * Both success and failure continue to fetchSettings, so a missing timestamp alone never fails
     * the connect phase.
     */
    public void fetchTimestamp() {
        if (!checkWifi()) {
            return;
        }
        new TimestampTask(this, new ResultCallback<CarDVTimestamp>() {
            @Override
            public void onSuccess(CarDVTimestamp value) {
                if (value != null) {
                    timestamp = value;
                }
                fetchSettings();
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                fetchSettings();
            }
        }).execute();
    }

    /**
     * Completes the connect phase. A non-null reply posts the success message, while a null reply
     * or a failure stops the connect ring and shows the connect-fail screen.
     */
    public void fetchSettings() {
        if (!checkWifi()) {
            return;
        }
        new MenuSettingsTask(this, new ResultCallback<MenuSettings>() {
            @Override
            public void onSuccess(MenuSettings value) {
                // Only non-empty fields overwrite newDevice, so missing settings keep whatever
                // newDevice already holds.
                if (value != null) {
                    if (!TextUtils.isEmpty(value.getLCDPower())) {
                        newDevice.setLCDPower(value.getLCDPower());
                    }
                    if (!TextUtils.isEmpty(value.getGSensor())) {
                        newDevice.setGSensor(value.getGSensor());
                    }
                    if (!TextUtils.isEmpty(value.getFWversion())) {
                        newDevice.setFWversion(value.getFWversion());
                    }
                    if (value.getFWversionDate() != null) {
                        newDevice.setFWversionDate(value.getFWversionDate());
                    }
                    if (!TextUtils.isEmpty(value.getApkPwrOnWifi())) {
                        newDevice.setApkPwrOnWifi(value.getApkPwrOnWifi());
                    }
                    if (!TextUtils.isEmpty(value.getApkLanguage())) {
                        newDevice.setApkLanguage(value.getApkLanguage());
                    }
                    if (!TextUtils.isEmpty(value.getApkTFStatus())) {
                        newDevice.setApkTFStatus(value.getApkTFStatus());
                    }
                    if (!TextUtils.isEmpty(value.getApkEventStorageAvailable())) {
                        newDevice.setApkEventStorageAvailable(value.getApkEventStorageAvailable());
                    }
                    if (!TextUtils.isEmpty(value.getApkNormalStorageAvailable())) {
                        newDevice.setApkNormalStorageAvailable(value.getApkNormalStorageAvailable());
                    }
                    if (timestamp != null) {
                        newDevice.setTimestamp(timestamp.getDate());
                    }
                    // Case-insensitive, so "true" and "TRUE" both count. A null or any other value
                    // gives false.
                    firstRun = "TRUE".equalsIgnoreCase(value.getApkGetFirstRunFlag());
                    handler.sendEmptyMessage(WHAT_STATUS_CONNECT_SUCCESS);
                } else {
                    // Removing the pending connect ticks stops the ring, so a later tick cannot
                    // replace the fail screen.
                    handler.removeMessages(WHAT_STATUS_CONNECT_INIT);
                    handler.sendEmptyMessage(WHAT_STATUS_CONNECT_FAIL);
                }
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                handler.removeMessages(WHAT_STATUS_CONNECT_INIT);
                handler.sendEmptyMessage(WHAT_STATUS_CONNECT_FAIL);
            }
        }).execute();
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case WHAT_STATUS_TIMER:
                // The first message of a phase has arg1 0. It shows the state, sends the request,
                // and schedules tick 1.
                int authProgress = msg.arg1;
                if (authProgress <= 0) {
                    showState(STATUS_AUTH, 0);
                    startBind();

                    // Ticks 1..100 come every 300 ms, which is about 30 s and matches the 30 shown
                    // by the timer text. A tick with arg1 101 schedules nothing, which ends the
                    // chain.
                    Message nextMsg = handler.obtainMessage(WHAT_STATUS_TIMER, 1, 0);
                    handler.sendMessageDelayed(nextMsg, 300);
                } else {
                    if (authProgress <= 100) {
                        showState(STATUS_AUTH, authProgress);

                        Message nextMsg = handler.obtainMessage(WHAT_STATUS_TIMER, ++authProgress, 0);
                        handler.sendMessageDelayed(nextMsg, 300);
                    }
                }
                break;
            case WHAT_STATUS_NO_WIFI:
                showState(STATUS_VALID_CODE_FAIL, 0);
                break;
            case WHAT_STATUS_NOT_ALLOW:
                showState(STATUS_NOT_ALLOW_FAIL, 0);
                break;
            case WHAT_STATUS_CONNECT_INIT:
                // After a 60 ms first delay, ticks 5, 10, ... 100 come every 50 ms: twenty steps,
                // about one second. The tick with arg1 105 ends the chain and shows success only
                // if the settings have already arrived.
                int connectProgress = msg.arg1;
                if (connectProgress <= 0) {
                    showState(STATUS_CONECT, 0);
                    fetchTimestamp();

                    Message nextMsg = handler.obtainMessage(WHAT_STATUS_CONNECT_INIT, 5, 0);
                    handler.sendMessageDelayed(nextMsg, 60);
                } else {
                    if (connectProgress <= 100) {
                        showState(STATUS_CONECT, connectProgress);

                        Message nextMsg = handler.obtainMessage(WHAT_STATUS_CONNECT_INIT, connectProgress + 5, 0);
                        handler.sendMessageDelayed(nextMsg, 50);
                    } else if (connectSucceeded) {
                        showState(STATUS_CONNECT_DONE, 0);
                    }
                }
                break;
            case WHAT_STATUS_CONNECT_FAIL:
                showState(STATUS_CONNECT_FAIL, 0);
                break;
            case WHAT_STATUS_CONNECT_SUCCESS:
                // If connect ticks are still queued, the success screen waits for the final tick,
                // which reads connectSucceeded. Otherwise it is shown at once, so whichever of the
                // two finishes last shows it.
                connectSucceeded = true;
                if (!firstRun) {
                    // Saved only when this is not the first run. On a first run the device is
                    // passed on through the enter button instead.
                    db.saveDevice(getGuideUserId(), newDevice);
                }
                if (!handler.hasMessages(WHAT_STATUS_CONNECT_INIT)) {
                    showState(STATUS_CONNECT_DONE, 0);
                }
                break;
        }
    }
}
