/*
 * Shown when the phone is not on the device's Wi-Fi network: it displays the current network name
 * and offers to open the system Wi-Fi settings. Opening them sets waitingForWifi, and the next
 * onResume shows a loading dialog and posts a check to the inherited handler three seconds later.
 * That check routes on the connected network: a device network whose BSSID matches a saved device
 * of the guide user is opened directly, any other device network goes to BindActivity, and any
 * other network only refreshes the shown name.
 */
package com.zaltetix.v1.ui.activity.guide;

import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.mibetro.midrive.base.util.ActivityLauncher;
import com.mibetro.midrive.base.ui.view.LoadingDialog;
import com.zaltetix.v1.R;
import com.zaltetix.v1.db.DeviceDatabase;
import com.zaltetix.v1.util.DeviceBinder;
import com.zaltetix.v1.model.DBDevice;

import java.util.List;

public class ConectErrorActivity extends GuideBaseActivity {

    private static final int WHAT_WIFI_READY = 1;

    private TextView currentWifiText;
    /**
     * Set by the settings button and cleared by the delayed check. Any other return to this screen
     * therefore triggers no check.
     */
    private boolean waitingForWifi;
    private DeviceDatabase db;
    /**
     * Holds at most one dialog: showLoading replaces it and hideLoading clears it.
     */
    LoadingDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maidrv1_activity_guide_connect_error);
        setTitle(R.string.zaltetix_v1_guide_connect_error_title);
        db = DeviceDatabase.getInstance(this);

        currentWifiText = (TextView) findViewById(R.id.current_wifi);

        findViewById(R.id.goto_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                waitingForWifi = true;
                ActivityLauncher.openWifiSettings(ConectErrorActivity.this);
            }
        });

        updateCurrentWifi();
    }

    /**
     * Shows one of three texts: the connected SSID with an icon, "connected to nothing" when Wi-Fi
     * is on, or "no Wi-Fi" when it is off.
     */
    public void updateCurrentWifi() {
        if (ActivityLauncher.isWifiConnected(this)) {
            WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);   //获取WiFi服务
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();   //返回一个 wifiInfo对象，代表当前连接的wifi
            String ssid = wifiInfo.getSSID();
            if (!TextUtils.isEmpty(ssid)) {
                // Strips surrounding quotes: "\"Home\"" loses its leading quote through
                // replaceFirst and its trailing one through the substring, giving "Home".
                if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    String temp = ssid.replaceFirst("\"", "");
                    ssid = temp.substring(0, temp.length() - 1);
                }
            } else {
                ssid = "";
            }
            SpannableString spannableString = new SpannableString(getString(R.string.zaltetix_v1_guide_connect_current_wifi, ssid));
            Drawable d = getResources().getDrawable(R.mipmap.maidrv1_ic_wifi_grey);
            // ImageSpan draws the drawable within its bounds, which default to zero size, so they
            // are set to the intrinsic size.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            ImageSpan imageSpan = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
            // The icon is drawn over the first two characters of the formatted text.
            spannableString.setSpan(imageSpan, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            currentWifiText.setText(spannableString);
        } else if (ActivityLauncher.isWifiEnabled(this)) {
            currentWifiText.setText(R.string.zaltetix_v1_connect_nothing);
        } else {
            currentWifiText.setText(R.string.zaltetix_v1_connect_no_wifi);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (waitingForWifi) {
            showLoading();
            // Removing before sending keeps a single pending check even if the screen resumes
            // several times.
            handler.removeMessages(WHAT_WIFI_READY);
            handler.sendEmptyMessageDelayed(WHAT_WIFI_READY, 3000);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case WHAT_WIFI_READY:
                // The check answers this return from the Wi-Fi settings only.
                waitingForWifi = false;
                hideLoading();
                if (ActivityLauncher.isWifiConnected(ConectErrorActivity.this)) {
                    WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);   //获取WiFi服务
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();   //返回一个 wifiInfo对象，代表当前连接的wifi
                    String ssid = wifiInfo.getSSID();
                    String bssid = wifiInfo.getBSSID();
                    if (!TextUtils.isEmpty(ssid) && ssid.contains("70mai_d01_")) {
                        List<DBDevice> devices = db.getDevices(getGuideUserId());
                        if (devices != null && devices.size() > 0) {
                            boolean deviceExisted = false;
                            for (DBDevice device : devices) {
                                // A saved device counts as known when its stored MAC equals the
                                // current BSSID, matching what BindActivity stores as the MAC.
                                if (device.getMac().equals(bssid)) {
                                    deviceExisted = true;
                                    break;
                                }
                            }
                            if (deviceExisted) {
                                DeviceBinder.openDevice(ConectErrorActivity.this, bssid);
                                exitGuide(false);
                            } else {
                                startActivity(newIntent(BindActivity.class));
                            }
                        } else {
                            startActivity(newIntent(BindActivity.class));
                        }
                        // Leaves without refreshing the text, because another screen has already
                        // been started.
                        break;
                    }
                }
                updateCurrentWifi();
                break;
        }
    }

    /**
     * 开启加载进度条
     */
    @Override
    public void showLoading() {

        // Dismissing the previous dialog first keeps only one on screen.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;

        }

        loadingDialog = new LoadingDialog(this);
        // Not cancelable, so the dialog stays until the delayed check hides it.
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    @Override
    public void hideLoading() {

        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;

        }
    }
}
