package com.zaltetix.v1.ui.activity;

import static com.mibetro.dash.cam.AppTestEnv.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.mibetro.dash.cam.AppTest;
import com.zaltetix.v1.R;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.concurrent.Callable;

public class DeviceSDCardTest extends AppTest {
    private static final String MAC = "0a:1b:2c:3d:5e:81";

    @Before
    public void startDevice() throws Exception {
        startCamera();
    }

    @Test
    public void formatFollowsTheCameraToSuccessErrorOrTimeout() throws Exception {
        Activity card = openCard("13800000301", "5e81");
        format(card, R.id.list);
        waitForText(card, "[dialog]\nSD card formatted\n");
        assertTrue(camera().getFiles().isEmpty());
        showingDialog().findViewById(R.id.btn_single).performClick();

        camera().setSdStatus("Broken");
        format(card, R.id.list);
        waitForText(card, "[dialog]\nFormatting failed\n");
        showingDialog().findViewById(R.id.btn_single).performClick();

        // The camera goes away while it formats: the app gives up after 60 s.
        camera().setSdStatus("Normal");
        format(card, R.id.list);
        waitFor("the format", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera().isFormatting();
            }
        });
        stopCamera();
        final Activity screen = card;
        waitFor("the format to time out", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                return screenText(screen).contains("[dialog]\nFormatting failed\n");
            }
        });
    }

    @Test
    public void statusShowsTheCardAndFormatsWhereItMay() throws Exception {
        Activity card = openCard("13800000302", "5e82");
        camera().setSdStatus("Error");
        Activity status = openStatus(card);
        waitForText(status, "SD card error\n");
        assertTrue(screenText(status).contains("The SD card cannot be read. Format it to continue."));
        assertEquals(R.mipmap.maidrv1_ic_sd_warn, icon(status));
        format(status, R.id.sdcard_format);
        waitForText(status, "[dialog]\nSD card formatted\n");
        waitForText(status, "SD card normal\n");
        assertEquals(R.mipmap.maidrv1_ic_sd_normal, icon(status));
        assertTrue(screenText(status).contains("Total space\n32.0GB\nPhoto space\n3495 photos left\n"
                + "Event video space\n4.0GB\n"));

        // Optimizing: no format, and the screen follows the card until it is done.
        camera().setSdStatus("Optimizing");
        status = openStatus(card);
        waitForText(status, "Checking SD card\n");
        assertTrue(screenText(status).contains("The camera is checking the SD card, please wait."));
        assertEquals(View.GONE, status.findViewById(R.id.sdcard_format).getVisibility());
        camera().setSdStatus("Normal");
        waitForText(status, "SD card normal\n");

        stopCamera();
        status = openStatus(card);
        waitForText(status, "Could not connect to the camera");
        startCamera();
        status.findViewById(R.id.midrive_error_view).performClick();
        waitForText(status, "SD card normal\n");
        assertEquals(View.GONE, status.findViewById(R.id.midrive_error_view).getVisibility());
    }

    /** Signs in, adds the camera and opens the SD card screen from the settings. */
    private static Activity openCard(String phone, String suffix) throws Exception {
        Activity settings = openSettings(addDevice(signIn(phone), suffix, MAC));
        listRow(settings, "SD card").performClick();
        return follow(settings, DeviceSDCardActivity.class);
    }

    private static Activity openStatus(Activity card) {
        listRow(card, "SD card status").performClick();
        return follow(card, DeviceSDStatusActivity.class);
    }

    /** The format control (the list's format row, or a button), confirmed. */
    private static void format(Activity screen, int control) {
        if (control == R.id.list) {
            listRow(screen, "Format SD card").performClick();
        } else {
            click(screen, control);
        }
        assertTrue(screenText(screen).contains("Formatting erases every file on the SD card. Continue?"));
        showingDialog().findViewById(R.id.btn_right).performClick();
    }

    private static int icon(Activity status) {
        return shadowOf(((ImageView) status.findViewById(R.id.sdcard_icon)).getDrawable()).getCreatedFromResId();
    }
}
