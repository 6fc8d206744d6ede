/*
 * Tests the camera angle screen opened from a device's settings. It previews the live MJPEG
 * stream, keeps Next disabled and offers Retry by a click on the preview while the stream or the
 * status fails, and closes on Next. The second test writes the static MainActivity.currentMode and
 * makes the camera drop recordstatus before opening the screen, so that the first attempt fails.
 */
package com.zaltetix.v1.ui.activity.guide;

import static com.mibetro.dash.cam.AppTestEnv.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.mibetro.dash.cam.AppTest;
import com.zaltetix.v1.R;
import com.zaltetix.v1.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.Callable;

public class DeviceCameraAngleCheckTest extends AppTest {

    @Before
    public void startDevice() throws Exception {
        startCamera();
    }

    @Test
    public void previewsTheStreamRetriesWhenItFailsAndNextCloses() throws Exception {
        Activity settings = openSettings(addDevice(signIn("13800000401"), "5e91", "0a:1b:2c:3d:5e:91"));
        listRow(settings, "Camera angle").performClick();
        final Activity angle = follow(settings, DeviceCameraAngleCheckActivity.class);
        waitForNext(angle);
        waitForLiveFrame(angle);

        // The stream ends with the camera: a retry fails again until the camera is back.
        stopCamera();
        waitFor("the end of the stream", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screenText(angle).contains("Retry");
            }
        });
        // Next stays disabled while the stream is down.
        assertFalse(angle.findViewById(R.id.next).isEnabled());
        final View preview = angle.findViewById(R.id.video_preview_container);
        // A click on the preview retries, and the preview turns clickable again once that retry
        // has failed against the stopped camera.
        preview.performClick();
        waitFor("the retry to fail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return preview.isClickable();
            }
        });
        // The restarted camera may have a new address, so the address is read from this start.
        String address = startCamera().address();
        preview.performClick();
        waitForNext(angle);
        assertEquals("http://" + address + "/cgi-bin/liveMJPEG", MainActivity.streamUrl);
        waitForLiveFrame(angle);
        assertTrue(screenText(angle).contains("Check the picture"));

        click(angle, R.id.next);
        assertTrue(angle.isFinishing());
    }

    @Test
    public void readsTheModeOfAKnownStreamOffersARetryAndPlaysIt() throws Exception {
        Activity settings = openSettings(addDevice(signIn("13800000402"), "5e92", "0a:1b:2c:3d:5e:92"));
        // The stream is known, and the mode is the one the device screen keeps for a camera seen
        // out of video mode; the camera is back in video mode, but its status fails at first.
        MainActivity.currentMode = "NotVideomode";
        // The recordstatus request is dropped unanswered, so the first attempt fails and Retry
        // shows.
        camera().setUnanswered("recordstatus");
        listRow(settings, "Camera angle").performClick();
        final Activity angle = follow(settings, DeviceCameraAngleCheckActivity.class);
        waitForText(angle, "Retry");
        assertFalse(angle.findViewById(R.id.next).isEnabled());

        // With no arguments, every command is answered again.
        camera().setUnanswered();
        angle.findViewById(R.id.video_preview_container).performClick();
        waitForNext(angle);
        waitForLiveFrame(angle);
    }

    /**
     * An enabled Next marks a working preview in both tests.
     */
    private static void waitForNext(final Activity angle) {
        waitFor("the preview", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return angle.findViewById(R.id.next).isEnabled();
            }
        });
    }
}
