/*
 * Static helpers for a saved device. openDevice starts watching the app's background state and
 * then opens the device home screen keyed by MAC. The two supports checks compare a firmware
 * version with a minimum through ActivityLauncher.isNewerVersion.
 */
package com.zaltetix.v1.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.mibetro.midrive.base.util.ActivityLauncher;
import com.zaltetix.v1.MstarDeviceManager;
import com.zaltetix.v1.ui.activity.MainActivity;

/**
 * Enters a saved device, and tells which optional settings its firmware offers.
 */
public class DeviceBinder {
    /**
     * Firmware versions from which the camera has the voice-command sensitivity and the video
     * quality settings.
     */
    public static final String SPEECH_SENS_FIRMWARE = "1.2.0";
    public static final String VIDEO_QUALITY_FIRMWARE = "1.1.0";

    /**
     * Opens the device home screen for the saved device with this MAC, and starts watching for the
     * app going to the background, which drops the device Wi-Fi after a while.
     */
    public static void openDevice(Context context, String mac) {
        // Runs before launching, so the watching is already in place when the device screen opens.
        MstarDeviceManager.getInstance(context).listenAppBackGround();
        Bundle extras = new Bundle();
        // MainActivity receives the MAC under the extra name "bssid".
        extras.putString("bssid", mac);
        ActivityLauncher.startActivity(context, MainActivity.class, extras);
    }

    public static boolean supportsSpeechSens(String fwVersion) {
        return isAtLeast(fwVersion, SPEECH_SENS_FIRMWARE);
    }

    public static boolean supportsVideoQuality(String fwVersion) {
        return isAtLeast(fwVersion, VIDEO_QUALITY_FIRMWARE);
    }

    private static boolean isAtLeast(String fwVersion, String version) {
        // A null or empty version counts as unsupported; any other version passes when
        // isNewerVersion returns false for it against the minimum.
        return !TextUtils.isEmpty(fwVersion) && !ActivityLauncher.isNewerVersion(fwVersion, version);
    }
}
