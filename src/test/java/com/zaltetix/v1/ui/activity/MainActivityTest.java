/*
 * Drives the device's main screen against the camera. It covers the connection steps up to live
 * view and their retry, the card notices and the lock tip, the status broadcast, snapshots, the
 * files and settings controls, and leaving the screen. Each test adds the device under its own
 * suffix, closes the first notice, and waits in waitReady until snapshot, files, settings and the
 * player are all available. reconnect pauses and resumes the screen so the steps run again, then
 * returns the first dialog they show. Failures are forced through camera settings such as
 * unanswered commands, card status, UI mode or status port.
 */
package com.zaltetix.v1.ui.activity;

import static com.mibetro.dash.cam.AppTestEnv.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.mibetro.dash.cam.AppTest;
import com.mibetro.dash.cam.ui.activity.login.LoginActivity;
import com.mibetro.midrive.base.ui.AppBackgroundMonitor;
import com.zaltetix.v1.R;
import com.zaltetix.v1.db.DeviceDatabase;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The device's main screen, on a camera added through the guide: connecting, notices, the status
 * broadcast, snapshot, the files/settings/firmware controls and leaving.
 */
public class MainActivityTest extends AppTest {
    private static final String MAC = "0a:1b:2c:3d:4e:60";

    @BeforeClass
    public static void configureStandIn() {
        // No agreement to accept: the home's agreement screen would come between these screens.
        cloud().setAgreementVersion(0);
    }

    @Before
    public void startDevice() throws Exception {
        startCamera();
    }

    @Test
    public void connectsToLiveViewAndRetriesAStepTheCameraDoesNotAnswer() throws Exception {
        MainActivity screen = addDevice(signIn("13800000801"), "c801", MAC);
        // The first dialog is the lock tip, closed without ticking it.
        tap(waitForDialog(), R.id.btn_single);
        waitReady(screen);
        waitForLiveFrame(screen);
        // The connection steps must send the camera's time exactly once.
        assertEquals(1, camera().receivedCount("settime"));
        // The camera stops streaming: the player's end of stream offers the retry.
        camera().endLiveStreams();
        waitFor("the end of the stream", retryShown(screen));

        // Set before reconnecting: a new firmware version, the first-run flag and stream type 2,
        // with recordstatus left unanswered. Even so, the firmware must reach the device database
        // and the first-run flag must be set to "FALSE".
        camera().setFirmwareVersion("1.2.1");
        camera().setFirstRun(true);
        camera().setStreamType(2);
        camera().setUnanswered("recordstatus");
        controller(screen).pause().resume();
        // Not ticked, so the lock tip shows again on this connection.
        tap(waitForDialog(), R.id.btn_single);
        waitFor("the record status failure", retryShown(screen));
        // Without the record status, snapshot stays disabled.
        assertFalse(view(screen, R.id.snapshot).isEnabled());
        assertEquals("1.2.1", DeviceDatabase.getInstance(app()).findByBssid(MAC).getFWversion());
        assertEquals("FALSE", camera().getSettings().get("ApkGetFirstRunFlag"));

        // Clearing the unanswered commands and clicking the preview container runs the steps
        // again; the player must then be given the camera's liveRTSP/v1 address.
        camera().setUnanswered();
        view(screen, R.id.video_preview_container).performClick();
        waitReady(screen);
        assertEquals("rtsp://" + camera().address() + "/liveRTSP/v1", playing(screen));
    }

    @Test
    public void cardNoticesExplainFormatOrWaitAndTheLockTipStopsOnceTicked() throws Exception {
        MainActivity screen = addDevice(signIn("13800000802"), "c802", MAC);
        Dialog tip = waitForDialog();
        assertEquals(screen.getString(R.string.zaltetix_v1_tip_device_lock), text(tip, R.id.message));
        // Tapping tip_container before closing ticks the tip, so later connections show only card
        // notices.
        tap(tip, R.id.tip_container);
        tap(tip, R.id.btn_single);
        waitReady(screen);

        camera().setSdStatus("LowSpace");
        final Dialog explain = reconnect(screen);
        assertEquals(screen.getString(R.string.zaltetix_v1_sd_status_lowspace_info), text(explain, R.id.message));
        tap(explain, R.id.btn_single);
        waitReady(screen);

        camera().setSdStatus("LowClass");
        final Dialog format = reconnect(screen);
        assertEquals(screen.getString(R.string.zaltetix_v1_sd_status_lowclass_info), text(format, R.id.message));
        // For LowClass, the single button formats in place: the same dialog's message changes to
        // the formatting text and then to success, after which the camera's card is Normal.
        tap(format, R.id.btn_single);
        assertEquals(screen.getString(R.string.zaltetix_v1_sd_formating), text(format, R.id.message));
        waitFor("the format's success", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(format, R.id.message).equals(app().getString(R.string.zaltetix_v1_sd_format_success));
            }
        });
        // Ticked: the dialog closes by itself instead of showing the lock tip, and the chain goes on.
        waitReady(screen);
        assertEquals("Normal", camera().getSdStatus());

        camera().setSdStatus("Optimizing");
        Dialog optimizing = reconnect(screen);
        assertEquals(screen.getString(R.string.zaltetix_v1_sd_status_optimizing_info), text(optimizing, R.id.message));
        // While optimizing, the button is disabled; the notice must close by itself once the
        // status turns Normal.
        assertFalse(optimizing.findViewById(R.id.btn_single).isEnabled());
        camera().setSdStatus("Normal");
        waitReady(screen);
        assertFalse(optimizing.isShowing());
    }

    @Test
    public void theStatusBroadcastIgnoresBadPacketsAndAnUnsupportedModeStopsThePlayer() throws Exception {
        final MainActivity screen = addDevice(signIn("13800000803"), "c803", MAC);
        tap(waitForDialog(), R.id.btn_single);
        waitReady(screen);
        // MainActivity.previousMode is a static field set from the camera's status broadcast;
        // "VIDEO" there shows the broadcasts arrive.
        waitFor("the camera's status", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "VIDEO".equals(MainActivity.previousMode);
            }
        });
        // The last broadcast's ticket and time are reused, so each bad packet differs from a good
        // one only where intended.
        String last = camera().getLastStatus();
        String ticket = value(last, "ticket");
        String time = value(last, "time");
        // The first packet has the next ticket but a fixed CHKSUM of 1 instead of one from
        // withChecksum; the second has a proper checksum but repeats the old ticket. Neither may
        // set PLAYBACK; only the later change to CAMERA must reach previousMode.
        camera().sendRawStatus("ticket=" + (Integer.parseInt(ticket) + 1) + "\ntime=" + time
                + "\nUIMode=PLAYBACK\nCHKSUM=1");
        camera().sendRawStatus(stubs.CameraStandIn.withChecksum("ticket=" + ticket + "\ntime=" + time
                + "\nUIMode=PLAYBACK\n"));
        camera().setUiMode("CAMERA");
        waitFor("the camera mode", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "CAMERA".equals(MainActivity.previousMode);
            }
        });
        // In CAMERA mode, snapshot stays enabled and live frames keep coming.
        assertTrue(view(screen, R.id.snapshot).isEnabled());
        waitForLiveFrame(screen);

        // PLAYBACK must stop the player (no live frame), show the retry and disable the files
        // control.
        camera().setUiMode("PLAYBACK");
        waitFor("the mode failure", retryShown(screen));
        assertNull(liveFrame(screen));
        assertFalse(view(screen, R.id.browser).isEnabled());
        // The retry reads the record status again and switches the camera back to video.
        view(screen, R.id.video_preview_container).performClick();
        waitReady(screen);
        assertEquals("VIDEO", camera().getUiMode());
        waitForLiveFrame(screen);
    }

    @Test
    public void aSnapshotIsDownloadedOnceAnnouncedAndFailsWithoutAnnouncement() throws Exception {
        final MainActivity screen = addDevice(signIn("13800000804"), "c804", MAC);
        tap(waitForDialog(), R.id.btn_single);
        waitReady(screen);
        click(screen, R.id.snapshot);
        grant(screen);
        waitFor("the snapshot", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.getString(R.string.zaltetix_v1_snapshot_success).equals(latestToast());
            }
        });
        // The first file under /SD/Picture/ is the snapshot; substring(4) drops the four
        // characters "/SD/" so the path is relative to getSdDir.
        String path = null;
        for (String file : camera().getFiles()) {
            if (path == null && file.startsWith("/SD/Picture/")) {
                path = file;
            }
        }
        File taken = new File(camera().getSdDir(), path.substring(4));
        File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/" + taken.getName());
        // The copy under DCIM on external storage must match the camera's file byte for byte.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(taken.toPath()), Files.readAllBytes(saved.toPath())));
        assertTrue(view(screen, R.id.snapshot).isEnabled());

        // A refused snapshot fails at once, and only once; the next one, whose announcement goes
        // elsewhere, after 10 s.
        camera().setSdStatus("NotFound");
        click(screen, R.id.snapshot);
        waitFor("the refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.getString(R.string.zaltetix_v1_snapshot_fail).equals(latestToast());
            }
        });
        // Toasts counted after the refusal; 10 s more on the looper must add none, so the refusal
        // fails only once.
        int shown = ShadowToast.shownToastCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(shown, ShadowToast.shownToastCount());
        camera().setSdStatus("Normal");
        // With the status port changed, the app hears no announcement for the next snapshot.
        camera().setStatusPort(9);
        click(screen, R.id.snapshot);
        // Snapshot stays disabled while the app waits for the announcement.
        assertFalse(view(screen, R.id.snapshot).isEnabled());
        waitFor("the third snapshot", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count covers all three snapshots of this test, so 3 means the last request
                // has reached the camera.
                return camera().receivedCount("snapshot") == 3;
            }
        });
        idle(200);
        // The 10 s wait must end in exactly one more toast, the failure, and snapshot enabled
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals(screen.getString(R.string.zaltetix_v1_snapshot_fail), latestToast());
        assertTrue(view(screen, R.id.snapshot).isEnabled());
    }

    @Test
    public void filesSettingsAndFirmwareControls() throws Exception {
        MainActivity screen = addDevice(signIn("13800000805"), "c805", MAC);
        tap(waitForDialog(), R.id.btn_single);
        waitReady(screen);
        // OTA stays disabled because no newer firmware has been found.
        assertFalse(view(screen, R.id.ota).isEnabled());

        click(screen, R.id.browser);
        Dialog tip = waitForDialog();
        assertEquals(screen.getString(R.string.zaltetix_v1_tip_enter_browser), text(tip, R.id.message));
        tap(tip, R.id.tip_container);
        tap(tip, R.id.btn_right);
        // A ticked browser tip lets the second click open the gallery with no dialog.
        assertStarted(screen, DeviceGalleryActivity.class);
        click(screen, R.id.browser);
        assertNull(showingDialog());
        assertStarted(screen, DeviceGalleryActivity.class);
        click(screen, R.id.setting);
        assertStarted(screen, DeviceSettingActivity.class);
        // The firmware control, with a newer firmware found from the home: FWUpgradeTest.
    }

    @Test
    public void backConfirmsLeavesLiveModeForgetsTheWifiAndReturnsToTheApp() throws Exception {
        final MainActivity screen = addDevice(signIn("13800000806"), "c806", MAC);
        tap(waitForDialog(), R.id.btn_single);
        waitReady(screen);
        screen.onBackPressed();
        Dialog confirm = waitForDialog();
        assertEquals(screen.getString(R.string.zaltetix_v1_home_exit_toast), text(confirm, R.id.message));
        // The right button confirms leaving; the screen must finish and then start LoginActivity.
        tap(confirm, R.id.btn_right);
        assertTrue(screen.isFinishing());
        final Intent[] started = new Intent[1];
        waitFor("the app's start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = startedBy(screen);
                return started[0] != null;
            }
        });
        assertEquals(LoginActivity.class.getName(), started[0].getComponent().getClassName());
        // Leaving must send exitrtsp once, remove the camera's network from Wi-Fi's configured
        // networks and leave AppBackgroundMonitor with no listeners, which are read by reflection
        // from its private "listeners" field.
        assertEquals(1, camera().receivedCount("exitrtsp"));
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            assertFalse(config.SSID, config.SSID.contains(cameraSsid("c806")));
        }
        Field listeners = AppBackgroundMonitor.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        assertTrue(((List<?>) listeners.get(AppBackgroundMonitor.getInstance())).isEmpty());
    }

    /** The screen pauses and resumes (e.g. the user came back to it): the chain runs again. */
    private static Dialog reconnect(MainActivity screen) {
        controller(screen).pause().resume();
        return waitForDialog();
    }

    private static void waitReady(final MainActivity screen) {
        waitFor("the ready state", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Ready means snapshot, browser and setting are all enabled and the player is
                // visible; any one missing keeps waitFor polling.
                return view(screen, R.id.snapshot).isEnabled() && view(screen, R.id.browser).isEnabled()
                        && view(screen, R.id.setting).isEnabled()
                        && view(screen, R.id.preview_player).getVisibility() == View.VISIBLE;
            }
        });
    }

    private static Callable<Boolean> retryShown(final MainActivity screen) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView message = view(screen, R.id.preview_message);
                // The retry counts as shown only when preview_message is visible and holds exactly
                // the retry string.
                return message.getVisibility() == View.VISIBLE
                        && message.getText().toString().equals(screen.getString(R.string.zaltetix_v1_retry));
            }
        };
    }

    private static Dialog waitForDialog() {
        waitFor("a dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return showingDialog() != null;
            }
        });
        // Returns whatever dialog shows once the wait ends, which is the first one to appear.
        return showingDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void assertStarted(Activity from, Class<?> type) {
        Intent intent = startedBy(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Every screen started from the main screen must get the MAC under "bssid".
        assertEquals(MAC, intent.getStringExtra("bssid"));
    }

    /** The URL the screen's player was given to play. */
    private static String playing(Activity screen) {
        return shadowOf(video(screen)).getVideoURIString();
    }

    private static VideoView video(Activity screen) {
        return find(screen.findViewById(R.id.preview_player), VideoView.class);
    }

    private static String value(String status, String key) {
        // The status is read as "key=value" lines; the first line that starts with key= gives the
        // rest of the line, so key "ticket" on "ticket=7" gives "7". If no line matches, the
        // result is null.
        for (String line : status.split("\n")) {
            if (line.startsWith(key + "=")) {
                return line.substring(key.length() + 1);
            }
        }
        return null;
    }
}
