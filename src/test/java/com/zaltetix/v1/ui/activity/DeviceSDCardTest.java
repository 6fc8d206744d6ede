/*
 * Drives the app's SD card screens against the camera that camera() returns. It checks that a
 * format ends in success, failure or a timeout, depending on how the camera answers, and that the
 * status screen follows the card's state. It also checks that the device screen's card notice ends
 * once the camera or a timeout ends it. The camera is started before each test; openCard and
 * openStatus reach the screens through the app's own rows. Timeouts are forced by moving the
 * system clock and idling the main looper, and the camera's receivedCount of "sdformatstatus"
 * shows whether any poll follows an operation that was given up.
 */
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
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

public class DeviceSDCardTest extends AppTest {
    /**
     * The MAC that addDevice registers the camera under in every test of this class.
     */
    private static final String MAC = "0a:1b:2c:3d:5e:81";

    @Before
    public void startDevice() throws Exception {
        // Runs before each test, so a test that ends with the camera stopped still leaves the next
        // one a reachable camera.
        startCamera();
    }

    @Test
    public void formatFollowsTheCameraToSuccessErrorOrTimeout() throws Exception {
        Activity card = openCard("13800000301", "5e81");
        format(card, R.id.list);
        waitForText(card, "[dialog]\nSD card formatted\n");
        // A successful format must leave the camera's file list empty.
        assertTrue(camera().getFiles().isEmpty());
        // The result dialog is closed before the next format, because format() reads its
        // confirmation through showingDialog and would otherwise find this dialog.
        showingDialog().findViewById(R.id.btn_single).performClick();

        // With the card status set to "Broken", the same confirmed format must end in the failure
        // dialog instead of success.
        camera().setSdStatus("Broken");
        format(card, R.id.list);
        waitForText(card, "[dialog]\nFormatting failed\n");
        showingDialog().findViewById(R.id.btn_single).performClick();

        // The app gives up while a status query is out: its late answer polls no more.
        camera().setSdStatus("Normal");
        // Counts the status queries sent so far; if it is n before this format, it must be n + 1
        // after another 3 s of idling, that is, only the query that was out when the clock jumped
        // and no poll after its late answer.
        int queries = camera().receivedCount("sdformatstatus");
        format(card, R.id.list);
        timeOutWithQueryOut(card, "[dialog]\nFormatting failed\n");
        idle(3000);
        assertEquals(queries + 1, camera().receivedCount("sdformatstatus"));
        showingDialog().findViewById(R.id.btn_single).performClick();

        // The camera goes away while it formats: the app gives up after 60 s.
        format(card, R.id.list);
        // Waits until the camera reports that it is formatting, so it is stopped in the middle of
        // the format and not before the request arrives.
        waitFor("the format", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera().isFormatting();
            }
        });
        stopCamera();
        // Each check moves the main looper 5 s on, so the 60 s give-up is reached after about 12
        // checks (60 / 5) without real waiting.
        waitFor("the format to time out", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                return screenText(card).contains("[dialog]\nFormatting failed\n");
            }
        });
    }

    @Test
    public void statusShowsTheCardAndFormatsWhereItMay() throws Exception {
        Activity card = openCard("13800000302", "5e82");
        // An "Error" card must give the error title and text, the warning icon and a format button
        // on the status screen.
        camera().setSdStatus("Error");
        Activity status = openStatus(card);
        waitForText(status, "SD card error\n");
        assertTrue(screenText(status).contains("The SD card cannot be read. Format it to continue."));
        assertEquals(R.mipmap.maidrv1_ic_sd_warn, icon(status));
        // The status screen formats through its own button id; format() clicks it directly because
        // the id is not R.id.list.
        format(status, R.id.sdcard_format);
        waitForText(status, "[dialog]\nSD card formatted\n");
        // After the format, the same screen must switch to the normal state by itself, with the
        // normal icon and the card's space details.
        waitForText(status, "SD card normal\n");
        assertEquals(R.mipmap.maidrv1_ic_sd_normal, icon(status));
        assertTrue(screenText(status).contains("Total space\n32.0GB\nPhoto space\n3495 photos left\n"
                + "Event video space\n4.0GB\n"));

        // Optimizing: no format, and the screen follows the card until it is done.
        camera().setSdStatus("Optimizing");
        // A new status screen is opened so that it reads the Optimizing state from the start.
        status = openStatus(card);
        waitForText(status, "Checking SD card\n");
        assertTrue(screenText(status).contains("The camera is checking the SD card, please wait."));
        // While optimizing, the format button is hidden (GONE), not merely disabled.
        assertEquals(View.GONE, status.findViewById(R.id.sdcard_format).getVisibility());
        // A photo is taken meanwhile: the details show the card as it is once the check ends.
        Files.write(new File(camera().getSdDir(), "Picture/IMG_1.JPG").toPath(), new byte[300 << 10]);
        camera().setSdStatus("Normal");
        waitForText(status, "SD card normal\n");
        waitForText(status, "Photo space\n3494 photos left\n");

        // With the camera stopped, a freshly opened status screen must show the connection error
        // instead of a card state.
        stopCamera();
        status = openStatus(card);
        waitForText(status, "Could not connect to the camera");
        startCamera();
        // The error view doubles as the retry control: after the camera restarts, clicking it must
        // load the normal state and hide the view.
        status.findViewById(R.id.midrive_error_view).performClick();
        waitForText(status, "SD card normal\n");
        assertEquals(View.GONE, status.findViewById(R.id.midrive_error_view).getVisibility());
    }

    @Test
    public void cardNoticeEndsOptimizingAndFormattingOnceTheCameraOrTheTimeoutDoes() throws Exception {
        // The status is set before the device is added, so the first connection of the device
        // screen already shows the optimizing notice.
        camera().setSdStatus("Optimizing");
        MainActivity screen = addDevice(signIn("13800000303"), "5e83", MAC);
        waitForText(screen, screen.getString(R.string.zaltetix_v1_sd_status_optimizing_info));
        // The check ends with another status: the notice explains it and can be closed.
        camera().setSdStatus("LowSpace");
        waitForText(screen, screen.getString(R.string.zaltetix_v1_sd_status_lowspace_info));
        // The notice's single button must be enabled once the status has left Optimizing, so the
        // notice can be closed.
        assertTrue(showingDialog().findViewById(R.id.btn_single).isEnabled());

        // The check times out while a poll is out: its late answer changes nothing.
        camera().setSdStatus("Optimizing");
        // The screen is paused and resumed so it connects again and shows the optimizing notice
        // anew.
        reconnect(screen);
        waitForText(screen, screen.getString(R.string.zaltetix_v1_sd_status_optimizing_info));
        timeOutWithQueryOut(screen, screen.getString(R.string.zaltetix_v1_sd_optimiz_fail));
        // The status changes only after the timeout; the 2.5 s idle gives the late poll time to be
        // answered, and the failure text must still be shown.
        camera().setSdStatus("LowSpace");
        idle(2500);
        assertTrue(screenText(screen).contains(screen.getString(R.string.zaltetix_v1_sd_optimiz_fail)));

        // So does the format's timeout.
        camera().setSdStatus("LowClass");
        reconnect(screen);
        waitForText(screen, screen.getString(R.string.zaltetix_v1_sd_status_lowclass_info));
        // The LowClass notice's single button starts the format whose timeout is forced next.
        showingDialog().findViewById(R.id.btn_single).performClick();
        timeOutWithQueryOut(screen, screen.getString(R.string.zaltetix_v1_sd_format_fail));
        // The poll out at the timeout is answered by now (one more may have gone out before, while
        // the progress icon spun the clock on); none follows it.
        idle(1000);
        // Read after 1 s, once the poll that was out at the timeout has been answered; 3 s more
        // must add no poll.
        int polls = camera().receivedCount("sdformatstatus");
        idle(3000);
        assertEquals(polls, camera().receivedCount("sdformatstatus"));
    }

    /** The device screen is left (its notice closes) and returned to, so it connects again. */
    private static void reconnect(Activity screen) {
        // The looper is idled between pause and resume so that the notice closes and the pause
        // work finishes before the screen starts connecting again.
        controller(screen).pause();
        shadowOf(Looper.getMainLooper()).idle();
        controller(screen).resume();
    }

    /**
     * Moves the clock past the timeouts at once, so that a status poll goes out and the timeout
     * fires before its answer comes; until the screen shows the failure.
     */
    private static void timeOutWithQueryOut(final Activity screen, final String failure) {
        // Each check moves the clock 61 s, one more than the 60 s give-up, then runs whatever is
        // due on the main looper; it repeats until the screen shows the failure text.
        waitFor(failure, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
                shadowOf(Looper.getMainLooper()).idle();
                return screenText(screen).contains(failure);
            }
        });
    }

    /** Signs in, adds the camera and opens the SD card screen from the settings. */
    private static Activity openCard(String phone, String suffix) throws Exception {
        // "SD card" is a row of the device settings list and opens DeviceSDCardActivity, which
        // follow returns.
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
        // R.id.list means the SD card screen's "Format SD card" row; any other id is clicked as a
        // button. Either way, the erase warning must show before the dialog's right button
        // confirms.
        if (control == R.id.list) {
            listRow(screen, "Format SD card").performClick();
        } else {
            click(screen, control);
        }
        assertTrue(screenText(screen).contains("Formatting erases every file on the SD card. Continue?"));
        showingDialog().findViewById(R.id.btn_right).performClick();
    }

    private static int icon(Activity status) {
        // Compares resource ids instead of images: Robolectric's drawable shadow records the id
        // each drawable was created from.
        return shadowOf(((ImageView) status.findViewById(R.id.sdcard_icon)).getDrawable()).getCreatedFromResId();
    }
}
