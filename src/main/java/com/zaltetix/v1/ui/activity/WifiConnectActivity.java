/*
 * Watches the Wi-Fi state while the screen is visible. The receiver registered in onResume and
 * removed in onPause calls finishIfConnected on every network change, and onResume also checks
 * once. Returning from the Wi-Fi settings with the phone already connected therefore closes the
 * screen. connectDeviceWifi runs only on a fresh start, not after the activity is recreated.
 */
package com.zaltetix.v1.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mibetro.midrive.base.util.ActivityLauncher;
import com.zaltetix.v1.R;

import java.util.List;

/**
 * Asks the user to join the device's Wi-Fi and closes as soon as the phone is on it. With
 * "auto_connect" it first switches to the device network itself when the phone knows it. Back
 * leaves the device.
 */
public class WifiConnectActivity extends BaseDeviceActivity {

    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finishIfConnected();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maidrv1_activity_wifi_connect);
        setTitle(R.string.zaltetix_v1_wifi_connect_title);
        ((TextView) findViewById(R.id.message)).setText(
                getString(R.string.zaltetix_v1_wifi_connect_info, getSsid().replace("\"", "")));
        findViewById(R.id.goto_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.openWifiSettings(WifiConnectActivity.this);
            }
        });
        // savedInstanceState is null only on first creation, so a rotation does not switch
        // networks again.
        if (savedInstanceState == null && getIntent().getBooleanExtra("auto_connect", false)) {
            connectDeviceWifi();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        // Checks once here as well, covering a connection made while the screen was paused.
        finishIfConnected();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(wifiReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back leaves the device instead of returning to the previous screen, which needs the
        // connection.
        exitToApp();
    }

    private void finishIfConnected() {
        // Matches by the device MAC rather than by the SSID shown to the user.
        if (ActivityLauncher.isWifiConnected(this, getMac())) {
            finish();
        }
    }

    private void connectDeviceWifi() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        if (networks != null) {
            for (WifiConfiguration network : networks) {
                // Quotes are removed on both sides because WifiConfiguration.SSID holds text SSIDs
                // quoted; String.valueOf turns a null SSID into "null", so it never matches a real
                // name.
                if (getSsid().replace("\"", "").equals(String.valueOf(network.SSID).replace("\"", ""))) {
                    // true asks the system to disable the other configured networks so the phone
                    // moves to this one; every matching entry is enabled in turn.
                    wifiManager.enableNetwork(network.networkId, true);
                }
            }
        }
    }
}
