package com.zaltetix.v1;

import static com.mibetro.dash.cam.AppTestEnv.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mibetro.dash.cam.AppTest;
import com.mibetro.dash.cam.MiJiaApp;
import com.mibetro.dash.cam.config.UserSession;
import com.mibetro.dash.cam.ui.activity.DeviceListActivity;
import com.mibetro.dash.cam.ui.activity.UserCenterActivity;
import com.zaltetix.v1.db.DeviceDatabase;
import com.zaltetix.v1.model.DBDevice;
import com.zaltetix.v1.ui.activity.MainActivity;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class MstarDeviceManagerTest extends AppTest {
    private static final String MAC = "0a:1b:2c:3d:8c:9d";

    @Test
    public void reportsDevicesWithoutPrivateFieldsUntilRemovedFromTheList() throws Exception {
        startCamera();
        com.mibetro.dash.cam.ui.activity.MainActivity home = signIn("13800000301");
        deviceReady(addDevice(home, "8c9d", MAC));
        String userId = String.valueOf(UserSession.getInstance(app()).loadToken().getUserID());
        DBDevice device = DeviceDatabase.getInstance(app()).getDevices(userId).get(0);
        device.setAlias("My car");
        device.setApkRecQuality("HIGH");
        device.setApkGetSpeechSens("MID");
        DeviceDatabase.getInstance(app()).refresh(device);
        List<String> infos = manager().getDeviceInfos(userId);
        assertEquals(1, infos.size());
        JSONObject info = JSON.parseObject(infos.get(0));
        assertEquals(MAC, info.getString("mac"));
        assertEquals("midrive_d01", info.getString("model"));
        for (String key : new String[]{"alias", "name", "apkRecQuality", "apkGetSpeechSens"}) {
            assertFalse(key, info.containsKey(key));
        }

        UserSession.getInstance(app()).logout();
        home = signIn("13800000301");
        waitFor("the device report", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cloud().receivedCount("/api/device/report") == 1;
            }
        });

        click(home, R.id.user_center);
        UserCenterActivity centre = follow(home, UserCenterActivity.class);
        click(centre, R.id.device_container);
        DeviceListActivity list = follow(centre, DeviceListActivity.class);
        listRow(list, "My car").findViewById(R.id.delete).performClick();
        showingDialog().findViewById(R.id.btn_right).performClick();
        assertTrue(DeviceDatabase.getInstance(app()).getAllDevices().isEmpty());
        assertTrue(manager().getDeviceInfos(userId).isEmpty());
        controller(home).pause().stop().restart().resume();
        assertEquals(View.VISIBLE, view(home, R.id.empty).getVisibility());
    }

    @Test
    public void namesItsPlatformTakesTheWifiHelpPageAndFollowsThePhonesWifi() throws Exception {
        assertEquals("mstar", manager().getPlatform());
        assertTrue(MiJiaApp.getInstance(app()).getDeviceManagers().get("mstar") == manager());
        waitFor("the config's Wi-Fi help page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (cloud().baseUrl() + "/h5/wifi-help.html").equals(MstarDeviceManager.H5_WIFI_HELPER);
            }
        });

        assertFalse(manager().isDeviceConnected());
        joinWifi(cameraSsid("8c9d"), MAC);
        assertTrue(manager().isDeviceConnected());
        joinWifi("HomeNet", "00:11:22:33:44:55");
        assertFalse(manager().isDeviceConnected());
        joinWifi(cameraSsid("8c9d"), MAC);
        manager().disconnectDevice();
        assertEquals("[\"HomeNet\"]", savedNetworks().toString());
    }

    @Test
    public void inTheBackgroundTheDeviceScreensCloseAndItsWifiIsForgottenUnlessTheAppReturns() throws Exception {
        startCamera();
        MainActivity device = addDevice(signIn("13800000302"), "8c9d", MAC);
        Activity settings = openSettings(device);

        toBackground();
        idleFor(Duration.ofSeconds(9));
        controller(settings).restart().resume();
        idleFor(Duration.ofMinutes(11));
        assertFalse(settings.isFinishing());
        assertFalse(device.isFinishing());
        assertEquals("[\"" + cameraSsid("8c9d") + "\"]", savedNetworks().toString());

        toBackground();
        idleFor(Duration.ofSeconds(10));
        waitFinishing(settings);
        assertFalse(device.isFinishing());
        idleFor(Duration.ofSeconds(1));
        assertTrue(savedNetworks().isEmpty());
        idleFor(Duration.ofMinutes(10));
        waitFinishing(device);
    }

    @Test
    public void comingBackJustAfterTheDeviceScreensCloseKeepsTheWifi() throws Exception {
        startCamera();
        MainActivity device = addDevice(signIn("13800000303"), "8c9e", MAC);
        toBackground();
        idleFor(Duration.ofSeconds(10));
        controller(device).restart().resume();
        idleFor(Duration.ofSeconds(1));
        assertEquals("[\"" + cameraSsid("8c9e") + "\"]", savedNetworks().toString());
    }

    private static MstarDeviceManager manager() {
        return MstarDeviceManager.getInstance(app());
    }

    private static List<String> savedNetworks() {
        List<String> names = new ArrayList<>();
        for (WifiConfiguration network : ((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks()) {
            names.add(network.SSID);
        }
        return names;
    }

    /** The fake clock moves on; the plug-in's background thread runs what falls due meanwhile. */
    private static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        idle(200);
    }
}
