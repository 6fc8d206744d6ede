/*
 * Adds a camera to the home list and enters it, checking the Wi-Fi hand-off. While the phone is on
 * another network, the device screen opens WifiConnectActivity, which enables the camera's saved
 * network. That screen closes once the phone is on the camera's network and the network-state
 * broadcast arrives. The camera is started before every test.
 */
package com.mibetro.dash.cam.ui.activity;

import static com.mibetro.dash.cam.AppTestEnv.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;

import com.mibetro.dash.cam.AppTest;
import com.mibetro.dash.cam.R;
import com.zaltetix.v1.ui.activity.WifiConnectActivity;

import org.junit.Before;
import org.junit.Test;

public class HomeDevicesTest extends AppTest {
    /**
     * The device name 6a7b used below matches the last two bytes of this MAC.
     */
    private static final String MAC = "0a:1b:2c:3d:6a:7b";

    @Before
    public void startDevice() throws Exception {
        startCamera();
    }

    @Test
    public void listsTheAddedDeviceAndEntersItJoiningItsWifiFirst() throws Exception {
        MainActivity home = signIn("13800000201");
        addDevice(home, "6a7b", MAC);
        // Cycling the lifecycle makes the home screen show the new device without a fresh launch.
        controller(home).pause().stop().restart().resume();
        assertTrue(screenText(home).contains("Dash cam 6a7b\nmidrive_d01\nFirmware version: 1.2.0\n"));
        assertEquals(View.GONE, view(home, R.id.empty).getVisibility());

        joinWifi("HomeNet", "00:11:22:33:44:55");
        tap(view(home, R.id.device_pager));
        com.zaltetix.v1.ui.activity.MainActivity device =
                follow(null, com.zaltetix.v1.ui.activity.MainActivity.class);
        assertEquals(MAC, device.getMac());
        WifiConnectActivity connect = follow(device, WifiConnectActivity.class);
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        assertEquals(cameraNetworkId(wifi), (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertFalse(connect.isFinishing());

        joinWifi(cameraSsid("6a7b"), MAC);
        app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        idle(100);
        assertTrue(connect.isFinishing());
    }

    private static int cameraNetworkId(WifiManager wifi) throws Exception {
        for (android.net.wifi.WifiConfiguration network : wifi.getConfiguredNetworks()) {
            // WifiConfiguration keeps the SSID wrapped in double quotes, so the camera's SSID is
            // quoted before the comparison.
            if (network.SSID.equals("\"" + cameraSsid("6a7b") + "\"")) {
                return network.networkId;
            }
        }
        throw new AssertionError("the camera's network is not saved");
    }
}
