/*
 * Base for every screen that works on one device. onCreate resolves the device record from a
 * "bssid" extra, or from saved state, and refuses to start without it. On resume it checks that
 * the phone's Wi-Fi is connected to that device: if not, it opens WifiConnectActivity; if so, it
 * listens for Wi-Fi state broadcasts, which schedule RefreshTask checks on the inherited handler.
 * The firstResume and wifiConnectLaunched flags are shared between onResume, the receiver and
 * RefreshTask, so they decide whether a lost connection starts the connect screen again. Local
 * broadcasts let any screen close the device screens back to the main screen, or out of the device
 * screens altogether.
 */
package com.zaltetix.v1.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.mibetro.midrive.base.util.ActivityLauncher;
import com.mibetro.midrive.base.utils.Logger;
import com.zaltetix.v1.db.DeviceDatabase;
import com.zaltetix.v1.model.DBDevice;
import com.zaltetix.v1.ui.BaseActivity;

import java.util.regex.Pattern;

public class BaseDeviceActivity extends BaseActivity {

    private DeviceDatabase deviceManager;
    /**
     * True only until the first onResume. The first check runs at once, while later checks are
     * posted through RefreshTask.
     */
    private boolean firstResume = true;
    /**
     * Records that the connect screen was started, so that repeated disconnect broadcasts do not
     * stack more copies of it. It is cleared only by a connected check on the connect-required
     * path.
     */
    private boolean wifiConnectLaunched;
    private String bssid;
    private LocalBroadcastManager localBroadcastManager;
    private DBDevice device;
    /**
     * "backto.main" finishes every device screen except MainActivity, while "backto.app" finishes
     * all of them. The receiver is registered in onCreate and removed in onDestroy, so it also
     * reaches screens that are in the background.
     */
    private BroadcastReceiver mainBackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.zaltetix.v1.backto.main".equals(intent.getAction())) {
                if (!(BaseDeviceActivity.this instanceof MainActivity)) {
                    finish();
                }
            } else if ("com.zaltetix.v1.backto.app".equals(intent.getAction())) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zaltetix.v1.backto.main");
        filter.addAction("com.zaltetix.v1.backto.app");
        localBroadcastManager.registerReceiver(mainBackReceiver, filter);

        deviceManager = DeviceDatabase.getInstance(this);

        // Saved state wins over the intent, so a recreated activity keeps the same device.
        if (savedInstanceState != null) {
            bssid = savedInstanceState.getString("bssid");
        } else {
            bssid = getIntent().getStringExtra("bssid");
        }
        if (TextUtils.isEmpty(bssid)) {
            device = null;
        } else {
            device = deviceManager.findByBssid(bssid);
        }
        // Every getter below dereferences device, so an empty bssid or one the database doesn't
        // know is rejected here instead of failing later.
        if (device == null) {
            Logger.log(bssid + " is not an available device!");
            throw new IllegalArgumentException(bssid + " is not an available device!");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This is the connect screen itself, so it must not launch itself again.
        if (this instanceof WifiConnectActivity) {
            return;
        }

        // Later resumes, such as returning from the connect screen, post a connect-required check
        // after 300 ms. Any pending check is removed first, so only one runs.
        if (firstResume) {
            if (!ActivityLauncher.isWifiConnected(this, getMac())) {
                Intent intent = createIntent(WifiConnectActivity.class);
                if (this instanceof MainActivity) {
                    intent.putExtra("auto_connect", true);
                }
                startActivity(intent);
                wifiConnectLaunched = true;
            } else {
                // This registration is undone in onPause, so the receiver is active only while the
                // screen is resumed.
                IntentFilter filter = new IntentFilter();
                filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                registerReceiver(wifiStateReceiver, filter);
                wifiConnectLaunched = false;
            }
        } else {
            refreshTask.setConnectRequired(true);
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 300);
        }
        firstResume = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this instanceof WifiConnectActivity) {
            return;
        }
        // onResume posts the check again.
        handler.removeCallbacks(refreshTask);
        try {
            // The registration happens only on the connected path. On the other path this call
            // throws IllegalArgumentException, which the empty catch ignores.
            unregisterReceiver(wifiStateReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * Every broadcast removes the pending check and posts a new one 500 ms later, so a burst of
     * broadcasts collapses into a single check.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTask.setConnectRequired(false);
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 500);
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("bssid", bssid);
    }

    public String getDisplayName() {
        // A null or empty alias falls back to the device name.
        return TextUtils.isEmpty(device.getAlias()) ? device.getName() : device.getAlias();
    }

    public String getMac() {
        return device.getMac();
    }

    public String getSsid() {
        return device.getSsid();
    }

    public String getModel(){
        return device.getModel();
    }

    public String getFWversion(){
        return device.getFWversion();
    }

    public DBDevice getDevice() {
        return device;
    }

    public void refreshDevice() {
        // Replaces the cached record with whatever the database returns; every getter reads the
        // new copy.
        device = deviceManager.refresh(device);
    }

    /**
     * The target screen looks up its device in onCreate with findByBssid. Here the "bssid" extra
     * carries the MAC, so the two must identify the same record.
     */
    public Intent createIntent(Class clazz) {
        Intent intent = new Intent(this, clazz);
        intent.putExtra("bssid", getMac());
        return intent;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(mainBackReceiver);
    }

    public void sendBackToMain() {
        // Delivered asynchronously; MainActivity ignores it and every other device screen
        // finishes.
        localBroadcastManager.sendBroadcast(new Intent("com.zaltetix.v1.backto.main"));
    }

    /**
     * Disconnects and passes a name pattern to forgetNetworks. The final broadcast is synchronous,
     * so every registered device screen has finished before this method returns.
     */
    public void exitToApp() {
        ActivityLauncher.disconnectWifi(this);
        ActivityLauncher.forgetNetworks(getApplication(), false, Pattern.compile(".*70mai_d01_.*"));
        localBroadcastManager.sendBroadcastSync(new Intent("com.zaltetix.v1.backto.app"));
    }

    private RefreshTask refreshTask = new RefreshTask();

    // Re-checks the device Wi-Fi connection and opens the connect screen when it is lost
    public class RefreshTask implements Runnable {
        /**
         * True when posted from onResume, which repeats the first-resume logic. False when posted
         * from wifiStateReceiver, which only reacts to a lost connection.
         */
        private boolean connectRequired;

        public void setConnectRequired(boolean connectRequired) {
            this.connectRequired = connectRequired;
        }

        @Override
        public void run() {
            // Mirrors the first onResume: if disconnected, open the connect screen; if connected,
            // start listening for Wi-Fi state changes.
            if (connectRequired) {
                if (!ActivityLauncher.isWifiConnected(BaseDeviceActivity.this, getMac())) {
                    Intent intent = createIntent(WifiConnectActivity.class);
                    if (BaseDeviceActivity.this instanceof MainActivity) {
                        intent.putExtra("auto_connect", true);
                    }
                    startActivity(intent);
                    wifiConnectLaunched = true;
                } else {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                    registerReceiver(wifiStateReceiver, filter);
                    wifiConnectLaunched = false;
                }
            } else {
                if (!ActivityLauncher.isWifiConnected(BaseDeviceActivity.this, getMac())) {
                    // Example: two broadcasts 600 ms apart both find the device disconnected. The
                    // first check starts the connect screen and the second sees the flag set and
                    // starts nothing.
                    if (!wifiConnectLaunched) {
                        startActivity(createIntent(WifiConnectActivity.class));
                    }
                    wifiConnectLaunched = true;
                }
            }
        }
    }
}
