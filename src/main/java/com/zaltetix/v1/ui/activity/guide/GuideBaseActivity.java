/*
 * Base for the guide screens: it carries the user id and the device, as a JSON string of DBDevice,
 * from screen to screen and keeps them across recreation. onCreate reads both values from saved
 * state or from the launching intent, and newIntent and onSaveInstanceState write them back under
 * the same keys. Every instance listens for a local broadcast that finishes it, so any screen can
 * close the whole guide at once. Back handling depends on which subclass is showing: some screens
 * go back normally, others exit the guide or ask first.
 */
package com.zaltetix.v1.ui.activity.guide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.base.util.ActivityLauncher;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.zaltetix.v1.MstarDeviceManager;
import com.zaltetix.v1.R;
import com.zaltetix.v1.model.DBDevice;
import com.zaltetix.v1.ui.BaseActivity;

import java.util.regex.Pattern;

public class GuideBaseActivity extends BaseActivity {

    private String userId;
    private DBDevice device;

    private LocalBroadcastManager broadcastManager;
    /**
     * The receiver is registered in onCreate and unregistered in onDestroy, so every guide screen
     * still alive gets the broadcast sent by exitGuide.
     */
    private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.zaltetix.v1.exit.guide".equals(intent.getAction())) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the saved bundle is used instead of the intent; it holds the same keys
        // and includes any device set later through setDevice.
        if (savedInstanceState != null) {
            userId = savedInstanceState.getString("userId");
            // An absent or empty device string leaves device null, and newIntent and
            // onSaveInstanceState then leave out the key.
            if (!TextUtils.isEmpty(savedInstanceState.getString("device"))) {
                device = JSON.parseObject(savedInstanceState.getString("device"), DBDevice.class);
            }
        } else {
            userId = getIntent().getStringExtra("userId");
            if (!TextUtils.isEmpty(getIntent().getStringExtra("device"))) {
                device = JSON.parseObject(getIntent().getStringExtra("device"), DBDevice.class);
            }
        }

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zaltetix.v1.exit.guide");
        broadcastManager.registerReceiver(exitReceiver, intentFilter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("userId", userId);
        if (device != null) {
            outState.putString("device", JSON.toJSONString(device));
        }
    }

    @Override
    public void onBackPressed() {
        // The two first steps, and any screen not listed here, go back one screen; the error
        // screen closes the whole guide with cleanup.
        if (this instanceof StepOneActivity || this instanceof StepTwoActivity) {
            super.onBackPressed();
        } else if (this instanceof ConectErrorActivity) {
            exitGuide(true);
        } else if (this instanceof BindActivity) {
            BindActivity bindActivity = (BindActivity) this;
            // While BindActivity is idle or connecting, the user must confirm in a dialog whose
            // message names that stage; in any other state back exits the guide directly.
            if (bindActivity.isIdle() || bindActivity.isConnecting()) {
                String msg;
                if (bindActivity.isIdle()) {
                    msg = getString(R.string.zaltetix_v1_guide_exit_auth);
                } else {
                    msg = getString(R.string.zaltetix_v1_guide_exit_connect);
                }
                showExitDialog(msg);
            } else {
                exitGuide(true);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(exitReceiver);
    }

    public String getGuideUserId() {
        return userId;
    }

    public DBDevice getDevice() {
        return device;
    }

    /**
     * A device set here reaches later screens only through newIntent and saved state; screens
     * already open keep their own copy.
     */
    public void setDevice(DBDevice device) {
        this.device = device;
    }

    /**
     * Every next guide screen is started through this, so each one begins with the same user id
     * and device that this one holds.
     */
    public Intent newIntent(Class<?> clazz) {
        Intent intent = new Intent(this, clazz);
        intent.putExtra("userId", userId);
        if (device != null) {
            intent.putExtra("device", JSON.toJSONString(device));
        }
        return intent;
    }

    public void exitGuide(boolean notice) {
        // With notice, the Wi-Fi state is also undone: the app background is removed, Wi-Fi is
        // restored and saved networks matching the device SSID marker are forgotten. Without it,
        // as when the device is already bound, only the screens close.
        if (notice) {
            MstarDeviceManager.getInstance(this).removeAppBackGround();
            ActivityLauncher.restoreWifi(this);
            ActivityLauncher.forgetNetworks(this, false, Pattern.compile(".*70mai_d01_.*"));
        }
        // Every open guide screen finishes on this broadcast
        broadcastManager.sendBroadcast(new Intent("com.zaltetix.v1.exit.guide"));
    }

    /**
     * Cancel only closes the dialog; confirm exits the guide with the same cleanup as
     * exitGuide(true).
     */
    public void showExitDialog(String msg) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(msg);
        dialog.setNegativeButton(getString(R.string.cancel), null);
        dialog.setPositiveButton(getString(R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitGuide(true);
            }
        });
        dialog.show();
    }
}
