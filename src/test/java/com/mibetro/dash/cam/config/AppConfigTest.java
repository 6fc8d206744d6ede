/*
 * Covers AppConfigManager across simulated app starts: which cloud config is applied first, that a
 * minimum version above the app's forces the upgrade screen, and the server-time sync that device
 * reports depend on. Each start is restartApp, which rebuilds the singletons but keeps the
 * preferences, followed by waitForFetch on the manager's private state. The saved copy lives in
 * the saved.cloud.config preference, so tests rewrite or clear it to choose what the next start
 * applies first. Settings changed on cloud() are put back after every test.
 */
package com.mibetro.dash.cam.config;

import static com.mibetro.dash.cam.AppTestEnv.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Process;
import android.widget.TextView;

import com.mibetro.dash.cam.AppTest;
import com.mibetro.dash.cam.MiJiaApp;
import com.mibetro.dash.cam.R;
import com.mibetro.dash.cam.common.ApiConfig;
import com.mibetro.dash.cam.model.UserToken;
import com.mibetro.dash.cam.ui.activity.UpgradeActivity;
import com.mibetro.dash.cam.ui.activity.login.LoginActivity;
import com.mibetro.midrive.base.utils.PreferenceUtil;
import com.zaltetix.v1.db.DeviceDatabase;
import com.zaltetix.v1.model.DBDevice;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

public class AppConfigTest extends AppTest {
    /**
     * A host that differs from cloud().baseUrl(), used only to tell the saved copy apart from the
     * fetched one.
     */
    private static final String DEAD_HOST = "http://127.0.0.1:9";

    @After
    public void clear() throws Exception {
        cloud().setMinAppVersion("1.0.0");
        cloud().setClockSkew(0);
    }

    @Test
    public void appliesTheSavedConfigAtOnceThenTheFetchedOne() throws Exception {
        waitForFetch(4);
        // The saved config is a string that contains the server's base URL, so plain text
        // replacement can swap that URL for DEAD_HOST.
        String saved = (String) PreferenceUtil.get(app(), "saved.cloud.config", "");
        assertTrue(saved, saved.contains(cloud().baseUrl()));
        assertEquals(cloud().baseUrl(), ApiConfig.host);
        assertEquals("/api/device/report", ApiConfig.reportDevicePath);

        // The next start applies the saved copy before anything is fetched.
        PreferenceUtil.put(app(), "saved.cloud.config", saved.replace(cloud().baseUrl(), DEAD_HOST));
        restartApp();
        // Checked straight after onCreate, before any fetch: both the host and the page addresses
        // built on it come from the saved copy.
        assertEquals(DEAD_HOST, ApiConfig.host);
        assertEquals(DEAD_HOST + "/h5/wifi-help.html", ApiConfig.h5WifiHelp);
        waitForFetch(4);
        assertEquals(cloud().baseUrl(), ApiConfig.host);
        assertEquals(cloud().baseUrl() + "/h5/wifi-help.html", ApiConfig.h5WifiHelp);

        // Nothing saved and nothing fetched: the bundled copy is applied.
        PreferenceUtil.put(app(), "saved.cloud.config", null);
        // stopCloud makes the fetch fail; the finally block starts cloud() again so that later
        // tests still have it.
        stopCloud();
        try {
            restartApp();
            waitForFetch(3);
            assertEquals("http://127.0.0.1:18080", ApiConfig.host);
            assertEquals("/api/ts", ApiConfig.tsPath);
        } finally {
            startCloud();
        }
    }

    @Test
    public void aNewerMinimumVersionForcesTheUpdateAndBackOnTheUpgradeClosesTheApp() throws Exception {
        waitForFetch(4);
        // 9.0.0 is above the app's current 1.0.0, so the next start applies the forced update.
        cloud().setMinAppVersion("9.0.0");
        restartApp();
        waitForFetch(2);
        Activity login = launch(LoginActivity.class);
        Dialog dialog = showingDialog();
        assertEquals("Update required", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertTrue(screenText(login), screenText(login).contains(login.getString(R.string.app_force_update_title)));
        // It cannot be dismissed.
        dialog.onBackPressed();
        idle(100);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_right).performClick();
        UpgradeActivity upgrade = follow(login, UpgradeActivity.class);
        assertTrue(upgrade.getIntent().getBooleanExtra("forceUpdate", false));
        assertNull(showingDialog());
        // Once tapped through, later screens are not stopped again.
        launch(LoginActivity.class);
        assertNull(showingDialog());
        upgrade.onBackPressed();
        assertTrue(upgrade.isFinishing());
        // Back on the forced upgrade kills the process, and ShadowProcess records that kill for
        // this process ID.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void syncsTheServerTimeThenReportsTheDevicesInBatches() throws Exception {
        UserToken token = new UserToken();
        token.setToken("t");
        token.setUserID(777L);
        UserSession.getInstance(app()).saveToken(token);
        // 45 devices saved under user 777 must give exactly three report requests; the idle
        // further down checks that no fourth request follows.
        for (int i = 0; i < 45; i++) {
            DBDevice device = new DBDevice();
            device.setMac(String.format("02:00:00:00:00:%02x", i));
            device.setSsid("cam" + i);
            DeviceDatabase.getInstance(app()).saveDevice("777", device);
        }
        // The stand-in's clock is an hour ahead: signed bodies pass only with the synced offset.
        cloud().setClockSkew(3600 * 1000L);
        restartApp();
        waitFor("three batches", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cloud().receivedCount("/api/device/report") == 3;
            }
        });
        // With the server an hour ahead, the synced delta is minus one hour; the 5000 ms slack
        // covers the time the request takes.
        assertEquals(-3600 * 1000L, ApiConfig.serverTimeDelta, 5000);
        idle(300);
        assertEquals(3, cloud().receivedCount("/api/device/report"));
    }

    /** What a new start of the app does: fresh singletons, the saved preferences kept. */
    private static void restartApp() throws Exception {
        reset();
        ((MiJiaApp) app()).onCreate();
    }

    private static void waitForFetch(final int state) {
        waitFor("config state " + state, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // state is private, so it is read by reflection; each caller passes the value its
                // start is expected to reach.
                Field field = AppConfigManager.class.getDeclaredField("state");
                field.setAccessible(true);
                return field.getInt(AppConfigManager.getInstance(app())) == state;
            }
        });
    }
}
