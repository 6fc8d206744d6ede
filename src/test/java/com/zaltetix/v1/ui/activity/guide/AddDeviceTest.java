/*
 * Drives the guide for adding a camera against a camera started before each test, and checks what
 * each path leaves in the device database and which screen comes next. A saved camera opens
 * straight in MainActivity, and a new one goes to BindActivity. A camera with its first-run flag
 * set walks the first-run guide, and the device is saved only at the guide's end. Tests move
 * between screens by clicking views and following the activity each screen starts, and they wait
 * on the camera or the views wherever work runs in the background.
 */
package com.zaltetix.v1.ui.activity.guide;

import static com.mibetro.dash.cam.AppTestEnv.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.mibetro.dash.cam.AppTest;
import com.zaltetix.v1.R;
import com.zaltetix.v1.db.DeviceDatabase;
import com.zaltetix.v1.model.DBDevice;
import com.zaltetix.v1.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

public class AddDeviceTest extends AppTest {
    /**
     * The default name checked below ends in this MAC's last two octets without the colon, 4e5f.
     */
    private static final String MAC = "0a:1b:2c:3d:4e:5f";

    @Before
    public void startDevice() throws Exception {
        // Every test begins with a camera answering, and the bind retry test stops and restarts it
        // partway through.
        startCamera();
    }

    @Test
    public void addsACameraAndOpensItAtOnceWhenAddedAgain() throws Exception {
        Activity home = signIn("13800000101");
        MainActivity device = addDevice(home, "a1b2", MAC);
        assertEquals(MAC, device.getMac());
        // One add gives exactly one saved row.
        List<DBDevice> saved = DeviceDatabase.getInstance(app()).getAllDevices();
        assertEquals(1, saved.size());
        assertEquals("Dash cam 4e5f", saved.get(0).getName());
        // The SSID is saved inside double quotes, so a network named N is stored as "N".
        assertEquals("\"" + cameraSsid("a1b2") + "\"", saved.get(0).getSsid());
        // Equals the camera's default firmware version, so the saved value comes from the camera.
        assertEquals("1.2.0", saved.get(0).getFWversion());

        // Joining the same camera again skips binding: the next screen is MainActivity, with the
        // MAC as its bssid extra.
        Intent next = joinFrom(openAddGuide(home), cameraSsid("a1b2"), MAC);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MAC, next.getStringExtra("bssid"));
    }

    @Test
    public void aFirstRunCameraGoesThroughTheFirstRunGuide() throws Exception {
        // Frames follow the looper's clock, so the guide's endless animations let the looper idle.
        ShadowChoreographer.setPaused(true);
        Activity bind = openBind(signIn("13800000102"), "a1b2", MAC);
        waitForEnter(bind);
        click(bind, R.id.enter);
        Activity screen = follow(bind, DeviceGuideFristActivity.class);
        click(screen, R.id.next);
        // The remaining steps are walked only once MainActivity.currentMode holds a mode that
        // isSupportedMode accepts.
        waitFor("the stream and record status", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MainActivity.isSupportedMode(MainActivity.currentMode);
            }
        });
        // The guide's screens in the order each one starts the next.
        for (Class<? extends Activity> step : new Class[]{DeviceGuideSecondActivity.class,
                DeviceGuideThirdActivity.class, DeviceGuideThird2Activity.class,
                DeviceGuideFourthActivity.class, DeviceGuideFifthActivity.class}) {
            screen = follow(screen, step);
            click(screen, R.id.next);
        }
        // Nothing is saved while the guide runs, and the last assertion finds the device only
        // after completion.
        assertTrue(DeviceDatabase.getInstance(app()).getAllDevices().isEmpty());
        final Activity angle = follow(screen, DeviceCameraAngleCheckActivity.class);
        waitFor("the preview", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return angle.findViewById(R.id.next).isEnabled();
            }
        });
        click(angle, R.id.next);
        Activity complete = follow(angle, DeviceGuideComplete.class);
        click(complete, R.id.next);
        // After the last Next, the test waits until the camera's settings report the first-run
        // flag as FALSE.
        waitFor("the first-run flag cleared", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "FALSE".equals(camera().getSettings().get("ApkGetFirstRunFlag"));
            }
        });
        idle(100);
        assertEquals(MAC, follow(complete, MainActivity.class).getMac());
        assertEquals(MAC, DeviceDatabase.getInstance(app()).getAllDevices().get(0).getMac());
    }

    @Test
    public void showsTheConnectErrorUntilTheCameraIsJoined() throws Exception {
        // With no Wi-Fi joined (null SSID and BSSID), the guide's next screen is the error screen,
        // and returning to the guide starts nothing.
        Activity two = openAddGuide(signIn("13800000103"));
        Activity error = launch(ConectErrorActivity.class, joinFrom(two, null, null));
        assertTrue(screenText(error).contains("not connected to any Wi-Fi"));
        assertNull(comeBackTo(two));

        // A network that is not the camera keeps the error screen up, now naming that network.
        joinFrom(error, "HomeNet", "00:11:22:33:44:55");
        assertTrue(screenText(error).contains("Current Wi-Fi: HomeNet"));

        // The camera's network, not yet saved, leads to BindActivity, unlike the saved camera in
        // the first test.
        Intent next = joinFrom(error, cameraSsid("c3d4"), MAC);
        assertEquals(BindActivity.class.getName(), next.getComponent().getClassName());
        assertNull(comeBackTo(error));
    }

    @Test
    public void aRefusedOrUnansweredBindOffersARetry() throws Exception {
        // Three failures in turn: every code refused, the camera stopped before it confirms, and
        // an empty path in the bind answer.
        camera().setRefuseBind(true);
        Activity home = signIn("13800000104");
        Activity bind = openBind(home, "a1b2", MAC);
        waitForText(bind, "The camera refused the connection");
        // Refusal is lifted before Retry, so the retry binds and Enter appears.
        camera().setRefuseBind(false);
        click(bind, R.id.retry);
        waitForEnter(bind);

        Activity again = openBind(home, "a1b2", MAC);
        stopCamera();
        waitForText(again, "The camera did not confirm in time");
        startCamera();
        click(again, R.id.retry);
        waitForEnter(again);

        // A bind answer without its path is a failed bind.
        camera().setBindPath("");
        waitForText(openBind(home, "a1b2", MAC), "The camera did not confirm in time");
    }

    /** The user comes back to the screen, from the one it started; returns what it starts in 3 s. */
    private static Intent comeBackTo(Activity screen) {
        // Runs the lifecycle as when the user leaves the screen and returns to it.
        controller(screen).pause().stop().restart().resume();
        // Runs main-looper tasks due within 3 s, so a start delayed longer is not seen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return startedBy(screen);
    }
}
