package com.zaltetix.v1.ui.activity.guide;

import static com.mibetro.dash.cam.AppTestEnv.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.VideoView;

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
        assertEquals("http://" + camera().address() + "/cgi-bin/liveMJPEG", shadowOf(videoView(angle)).getVideoURIString());

        // The stream breaks and the camera is gone: a retry fails again until the camera is back.
        stopCamera();
        shadowOf(videoView(angle)).getOnErrorListener().onError(null, 1, 0);
        assertFalse(angle.findViewById(R.id.next).isEnabled());
        final View preview = angle.findViewById(R.id.video_preview_container);
        assertTrue(screenText(angle).contains("Retry"));
        preview.performClick();
        waitFor("the retry to fail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return preview.isClickable();
            }
        });
        String address = startCamera().address();
        preview.performClick();
        waitForNext(angle);
        assertEquals("http://" + address + "/cgi-bin/liveMJPEG", MainActivity.streamUrl);
        assertEquals(MainActivity.streamUrl, shadowOf(videoView(angle)).getVideoURIString());
        assertTrue(screenText(angle).contains("Check the picture"));

        click(angle, R.id.next);
        assertTrue(angle.isFinishing());
    }

    private static void waitForNext(final Activity angle) {
        waitFor("the preview", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return angle.findViewById(R.id.next).isEnabled();
            }
        });
    }

    private static VideoView videoView(Activity angle) {
        return find(angle.findViewById(R.id.video_preview_container), VideoView.class);
    }
}
