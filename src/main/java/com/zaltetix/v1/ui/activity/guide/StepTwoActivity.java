/*
 * Second guide step: it sends the user to the system Wi-Fi settings, then on return checks which
 * network the phone joined and picks the next screen. The button sets waitingForConnect, and
 * onResume turns that flag into a loading dialog plus message 1 delayed by three seconds.
 * handleMessage clears the flag and routes to the device, to BindActivity or to
 * ConectErrorActivity.
 */
package com.zaltetix.v1.ui.activity.guide;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.mibetro.midrive.base.util.ActivityLauncher;
import com.mibetro.midrive.base.ui.view.LoadingDialog;
import com.zaltetix.v1.R;
import com.zaltetix.v1.db.DeviceDatabase;
import com.zaltetix.v1.util.DeviceBinder;
import com.zaltetix.v1.model.DBDevice;

import java.util.List;

public class StepTwoActivity extends GuideBaseActivity {

    /**
     * The flag is true from the tap on goto_connect until the delayed check runs, and onResume
     * starts a check only while it is set.
     */
    private boolean waitingForConnect;

    private DeviceDatabase deviceDb;

    LoadingDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.maidrv1_activity_guide_step_two);
        setTitle(R.string.zaltetix_v1_guide_step_two_title);

        deviceDb = DeviceDatabase.getInstance(this);

        findViewById(R.id.goto_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                waitingForConnect = true;
                ActivityLauncher.openWifiSettings(StepTwoActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (waitingForConnect) {
            showLoading();
            // Removing any pending message first keeps at most one check queued when onResume runs
            // again within the three seconds, and it restarts the wait.
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 3000);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        if (msg.what == 1) {
            // The check answers this return from the Wi-Fi settings only.
            waitingForConnect = false;
            hideLoading();
            if (ActivityLauncher.isWifiConnected(this)) {
                WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String ssid = wifiInfo.getSSID();
                String bssid = wifiInfo.getBSSID();
                // contains, unlike equals, still matches when WifiInfo returns the SSID wrapped in
                // quotes; any other or empty network goes to the error screen.
                if (!TextUtils.isEmpty(ssid) && ssid.contains("70mai_d01_")) {
                    // If this user has no stored devices, or the list is null, the phone is sent
                    // straight to binding.
                    List<DBDevice> devices = deviceDb.getDevices(getGuideUserId());
                    if (devices != null && devices.size() > 0) {
                        boolean deviceExisted = false;
                        for (DBDevice device : devices) {
                            // MACs are compared ignoring case, so a stored AA:BB form matches a
                            // reported aa:bb BSSID.
                            if (device.getMac().equalsIgnoreCase(bssid)) {
                                deviceExisted = true;
                                break;
                            }
                        }
                        if (deviceExisted) {
                            // The device is already bound to this user
                            DeviceBinder.openDevice(this, bssid);
                            // false skips the Wi-Fi cleanup in exitGuide, so the phone stays on
                            // the device's network after opening it.
                            exitGuide(false);
                        } else {
                            startActivity(newIntent(BindActivity.class));
                        }
                    } else {
                        startActivity(newIntent(BindActivity.class));
                    }
                } else {
                    startActivity(newIntent(ConectErrorActivity.class));
                }
            } else {
                startActivity(newIntent(ConectErrorActivity.class));
            }
        }
    }

    @Override
    public void showLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        loadingDialog = new LoadingDialog(this);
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
