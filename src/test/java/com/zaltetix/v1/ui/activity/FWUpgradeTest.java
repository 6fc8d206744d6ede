/*
 * Follows a firmware update from the cloud to the camera. Files written under cloudDir are what
 * the cloud offers. The home screen's check records firmware only when no app version is offered.
 * The device screen's OTA control then opens the upgrade screen, which sends the image to the
 * camera. Restarting the home through its controller makes it check again.
 */
package com.zaltetix.v1.ui.activity;

import static com.mibetro.dash.cam.AppTestEnv.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mibetro.dash.cam.AppTest;
import com.zaltetix.v1.MstarDeviceManager;
import com.zaltetix.v1.R;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

public class FWUpgradeTest extends AppTest {
    private static final String MAC = "0a:1b:2c:3d:5e:a1";

    @Before
    public void startDevice() throws Exception {
        startCamera();
    }

    @Test
    public void theHomeFetchesTheFirmwareAndTheDeviceScreenSendsItToTheCamera() throws Exception {
        Activity home = signIn("13800000501");
        MainActivity device = addDevice(home, "5ea1", MAC);
        // While the cloud offers an app version, the home records no firmware.
        File apk = write("app/9.0.0.apk", "app");
        // The image text carries an FWversion line; after the upgrade, the camera's FWversion
        // setting must read 1.3.0.
        write("fw/2002001/1.3.0.bin", "FWversion=1.3.0\nfirmware image");
        write("fw/2002001/1.3.0.txt", "Sharper night video\nFaster Wi-Fi");
        backToHome(device, home);
        waitFor("the check", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cloud().receivedCount("/api/ota/check") == 1;
            }
        });
        // Once the single check request is seen, 500 ms more idle lets the home act on the answer
        // before the test asserts that nothing was recorded.
        idle(500);
        assertNull(MstarDeviceManager.getInstance(app()).getOtaInfo("midrive_d01"));

        // With the app package deleted, the restarted home checks again and must now record
        // version 1.3.0 for "midrive_d01".
        apk.delete();
        controller(home).pause().stop().restart().resume();
        waitFor("the firmware", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MstarDeviceManager.getInstance(app()).getOtaInfo("midrive_d01") != null;
            }
        });
        assertEquals("1.3.0", MstarDeviceManager.getInstance(app()).getOtaInfo("midrive_d01").getVersion());

        tap(home.findViewById(R.id.device_pager));
        MainActivity again = follow(null, MainActivity.class);
        deviceReady(again);
        assertTrue(again.findViewById(R.id.ota).isEnabled());
        click(again, R.id.ota);
        Activity upgrade = follow(again, FWUpgradeActivity.class);
        assertEquals(MAC, upgrade.getIntent().getStringExtra("bssid"));
        // The upgrade screen shows the notes from the .txt file, the device name built from its
        // suffix and the camera's current firmware.
        assertTrue(screenText(upgrade).contains("What's new\nSharper night video\nFaster Wi-Fi\nVersion\nDash cam 5ea1\n1.2.0\n"));
        click(upgrade, R.id.upgrade);
        waitForText(upgrade, "[dialog]\nFirmware sent. The camera installs it and restarts.");
        assertEquals("1.3.0", camera().getSettings().get("FWversion"));
    }

    private static File write(String path, String text) throws Exception {
        File file = new File(cloudDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /** Back from the device screen to the home, which lists the devices again. */
    private static void backToHome(Activity device, Activity home) {
        device.onBackPressed();
        controller(device).pause().stop().destroy();
        // The home is cycled through pause, stop, restart and resume so it lists the devices again
        // and repeats its check.
        controller(home).pause().stop().restart().resume();
    }
}
