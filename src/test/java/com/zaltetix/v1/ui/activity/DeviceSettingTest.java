/*
 * Checks the device settings screen against the camera. It covers the rows and values listed, each
 * change sent to the camera and shown, a change the camera refuses, clock sync, the rows a
 * firmware version allows, factory reset and the about screen. loaded waits until the rows are
 * filled, and rows reads them all from the RecyclerView as "name=value". choose picks an entry in
 * a row's list dialog, waits for the result dialog and closes it. loaded and rows are not private.
 */
package com.zaltetix.v1.ui.activity;

import static com.mibetro.dash.cam.AppTestEnv.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.widget.ListView;
import android.widget.TextView;

import com.mibetro.dash.cam.AppTest;
import com.zaltetix.v1.R;

import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class DeviceSettingTest extends AppTest {
    private static final String MAC = "0a:1b:2c:3d:5e:71";

    @Before
    public void startDevice() throws Exception {
        startCamera();
    }

    @Test
    public void showsTheCameraSettingsAndSendsEachChange() throws Exception {
        MainActivity device = addDevice(signIn("13800000201"), "5e71", MAC);
        DeviceSettingActivity settings = openSettings(device);
        // The camera clock is set to a fixed minute before loading, so the Sync time row can be
        // compared with that moment formatted in the app's own date and time formats.
        Date cameraTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2020-01-02 03:04");
        camera().setClock(cameraTime.getTime());
        loaded(settings);
        // The whole row list is compared in order; rows with nothing after "=" show no value.
        assertEquals(Arrays.asList("Wi-Fi at power on=On", "Wi-Fi password=", "G-sensor sensitivity=Medium",
                "Record audio=On", "Volume=Medium", "Voice control sensitivity=Medium", "Video quality=High",
                "Sync time=" + DateFormat.getDateFormat(app()).format(cameraTime) + " "
                        + DateFormat.getTimeFormat(app()).format(cameraTime),
                "Camera angle=", "SD card=", "Factory reset=", "About the camera="), rows(settings));

        listRow(settings, "Wi-Fi password").performClick();
        assertTrue(screenText(settings).contains("[dialog]\nWi-Fi password\n12345678\n"));
        showingDialog().findViewById(R.id.btn_single).performClick();

        // Each entry is {row name, position in its list dialog, camera setting key, value the
        // camera must store, value the row must show}; for example, Volume at position 0 must
        // store "0" under ApkGetVol and show "Mute".
        String[][] changes = {{"Wi-Fi at power on", "1", "ApkPwrOnWifi", "OFF", "Off"},
                {"G-sensor sensitivity", "3", "GSensor", "HIGH", "High"},
                {"Record audio", "1", "ApkGetMic", "OFF", "Off"},
                {"Volume", "0", "ApkGetVol", "0", "Mute"},
                {"Voice control sensitivity", "1", "ApkGetSpeechSens", "LOW", "Low"},
                {"Video quality", "1", "ApkRecQuality", "NORMAL", "Standard"}};
        // The changes run in sequence on one screen, so each one starts from the values the
        // previous entries left.
        for (String[] change : changes) {
            choose(settings, change[0], Integer.parseInt(change[1]), "Setting saved");
            assertEquals(change[3], camera().getSettings().get(change[2]));
            assertTrue(rows(settings).contains(change[0] + "=" + change[4]));
        }

        // With GSensor locked, the change must fail and both the camera value and the row must
        // keep "High" from the loop above.
        camera().lockSetting("GSensor");
        choose(settings, "G-sensor sensitivity", 0, "Setting failed");
        assertEquals("HIGH", camera().getSettings().get("GSensor"));
        assertTrue(rows(settings).contains("G-sensor sensitivity=High"));

        listRow(settings, "Sync time").performClick();
        showingDialog().findViewById(R.id.btn_right).performClick();
        waitForText(settings, "[dialog]\nSetting saved");
        // Sync time sets the camera to the phone's clock: it must be within 60 000 ms of
        // System.currentTimeMillis, and the row must show today's date.
        assertTrue(Math.abs(camera().clock() - System.currentTimeMillis()) < 60000);
        assertTrue(rows(settings).toString().contains("Sync time=" + DateFormat.getDateFormat(app()).format(new Date())));
    }

    @Test
    public void showsTheRowsTheStoredFirmwareSupports() throws Exception {
        // At 1.1.0 the video quality row is shown but no voice control row; at 1.0.9 neither row
        // is shown.
        camera().setFirmwareVersion("1.1.0");
        MainActivity device = addDevice(signIn("13800000202"), "5e72", MAC);
        DeviceSettingActivity settings = loaded(openSettings(device));
        List<String> rows = rows(settings);
        assertTrue(rows.contains("Video quality=High"));
        assertFalse(rows.toString().contains("Voice control"));

        // The settings screen and the device screen store the firmware they read; the rows follow
        // it the next time the settings open.
        camera().setFirmwareVersion("1.0.9");
        // back restarts the device screen, which reads the camera's new firmware and stores it
        // before the settings are opened again.
        back(settings, device);
        rows = rows(loaded(openSettings(device)));
        assertFalse(rows.toString().contains("Video quality"));
        assertFalse(rows.toString().contains("Voice control"));
    }

    @Test
    public void factoryResetRestoresTheDefaults() throws Exception {
        DeviceSettingActivity settings = loaded(openSettings(addDevice(signIn("13800000203"), "5e73", MAC)));
        // Volume is first changed away from its value so the reset has something to undo;
        // afterwards ApkGetVol must read "2".
        choose(settings, "Volume", 3, "Setting saved");
        listRow(settings, "Factory reset").performClick();
        assertTrue(screenText(settings).contains("Restore the camera to factory settings?"));
        showingDialog().findViewById(R.id.btn_right).performClick();
        waitForText(settings, "[dialog]\nFactory reset done");
        assertEquals("2", camera().getSettings().get("ApkGetVol"));
    }

    @Test
    public void aboutShowsTheFirmwareVersionAndDate() throws Exception {
        DeviceSettingActivity settings = loaded(openSettings(addDevice(signIn("13800000204"), "5e74", MAC)));
        listRow(settings, "About the camera").performClick();
        Activity about = follow(settings, AboutActivity.class);
        // FWversionDate holds milliseconds since the epoch as text; the about screen must show it
        // as yyyy.MM.dd next to the version.
        String date = new SimpleDateFormat("yyyy.MM.dd").format(new Date(
                Long.parseLong(camera().getSettings().get("FWversionDate"))));
        assertTrue(screenText(about).contains("Firmware version: 1.2.0\nRelease date: " + date + "\n"));
    }

    /** Waits until the settings have loaded (the loading dialog gone, the rows filled). */
    static DeviceSettingActivity loaded(final DeviceSettingActivity settings) {
        waitFor("the settings", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Loading counts as done only when no dialog is showing and the G-sensor row no
                // longer holds the "----" placeholder.
                return showingDialog() == null && !rows(settings).contains("G-sensor sensitivity=----");
            }
        });
        return settings;
    }

    /** Every row as "name=value", in order. */
    static List<String> rows(Activity settings) {
        RecyclerView list = view(settings, R.id.list);
        List<String> rows = new ArrayList<>();
        // Each position is scrolled into view and the looper idled 50 ms so the RecyclerView binds
        // a holder for it; rows off screen would have no holder to read.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            rows.add(((TextView) row.itemView.findViewById(R.id.name)).getText() + "="
                    + ((TextView) row.itemView.findViewById(R.id.value)).getText());
        }
        return rows;
    }

    /** Picks the entry at this position in the row's list dialog and waits for the answer shown. */
    private static void choose(Activity settings, String row, int position, String answer) {
        listRow(settings, row).performClick();
        ListView list = (ListView) showingDialog().findViewById(R.id.midrive_list);
        // The clicked item view comes from the adapter itself, and the position serves as both the
        // position and the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        waitForText(settings, "[dialog]\n" + answer);
        // The result dialog is closed so that later showingDialog calls do not find it.
        showingDialog().findViewById(R.id.btn_single).performClick();
    }

    /** Leaves the settings screen; the device screen comes back and reads the camera again. */
    private static void back(Activity settings, MainActivity device) {
        // Robolectric moves lifecycles only through the controllers, so the settings screen is
        // destroyed and the device screen restarted and resumed by hand.
        settings.onBackPressed();
        controller(settings).pause().stop().destroy();
        controller(device).restart().resume();
    }
}
