/*
 * Drives UpgradeActivity against versions placed in the app folder under cloudDir. offer writes a
 * package of random bytes and, optionally, its notes. The screen checks for a newer version,
 * downloads and verifies it, and then offers install and delete. Other tests cover the case with
 * nothing newer, and a check that fails while cloud() is stopped and then succeeds on retry. The
 * files are removed after each test so that one test's versions do not appear in the next.
 */
package com.mibetro.dash.cam.ui.activity;

import static com.mibetro.dash.cam.AppTestEnv.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mibetro.dash.cam.AppTest;
import com.mibetro.dash.cam.R;
import com.mibetro.midrive.base.util.ActivityLauncher;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.Callable;

public class UpgradeActivityTest extends AppTest {
    @After
    public void clear() throws Exception {
        // listFiles returns null when the folder does not exist, and the empty array covers that
        // case.
        File[] versions = new File(cloudDir(), "app").listFiles();
        for (File file : versions == null ? new File[0] : versions) {
            file.delete();
        }
    }

    @Test
    public void aNewerVersionDownloadsVerifiesAndOffersInstallAndDelete() throws Exception {
        File apk = offer("1.2.0", 300000, "Faster file list\nNew live view\n");
        // An older 0.9.0 without notes sits beside 1.2.0; the screen must still show 1.2.0 as the
        // new version.
        offer("0.9.0", 10, null);
        // The download is kept under external storage, so the write permission is granted before
        // the screen opens.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UpgradeActivity screen = launch(UpgradeActivity.class);
        waitForVisible(screen, R.id.ota_container);
        assertEquals("New version: 1.2.0", text(screen, R.id.last_version));
        // The date shown is the package file's last-modified time, formatted as yyyy-MM-dd.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(apk.lastModified())),
                text(screen, R.id.last_version_date));
        assertTrue(screenText(screen).contains("Faster file list\nNew live view\nDownload\n"));

        click(screen, R.id.download);
        Dialog progress = showingDialog();
        waitForToast("Download complete");
        // The progress dialog ends at 100 and has closed by the time the completion toast appears.
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.midrive_progress_bar)).getProgress());
        assertFalse(progress.isShowing());
        assertEquals("Install", text(screen, R.id.download));
        File local = new File(ActivityLauncher.getStorageDir(app(), "MiDriveDashApp"), "ota/app/1.2.0.apk");
        // The local copy under ota/app is named after the version and holds the full 300000 bytes.
        assertEquals(300000, local.length());

        click(screen, R.id.download);
        // The second tap, with the button now reading Install, starts a view intent for the local
        // file with the package-archive type.
        Intent install = startedBy(screen);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(local), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());

        click(screen, R.id.midrive_title_action);
        // The title action asks before deleting; confirming removes the file, resets the button to
        // Download and hides the action.
        showingDialog().findViewById(R.id.btn_right).performClick();
        assertFalse(local.exists());
        assertEquals("Download", text(screen, R.id.download));
        assertEquals(View.GONE, view(screen, R.id.midrive_title_action).getVisibility());

        // A package that does not match the md5 of the check is not kept.
        offer("1.2.0", 300000, null);
        // 1.2.0.apk was just rewritten with new random bytes while the screen kept its earlier
        // check, so the downloaded bytes do not match.
        click(screen, R.id.download);
        waitForToast("Download failed");
        assertFalse(local.exists());
        assertEquals("Download", text(screen, R.id.download));
    }

    @Test
    public void noNewerVersionShowsTheCurrentOne() throws Exception {
        offer("1.0.0", 10, null);
        UpgradeActivity screen = launch(UpgradeActivity.class);
        // With only 1.0.0 on offer, the check finds nothing newer than the installed version.
        waitForText(screen, R.id.status_info, "Current version: 1.0.0");
        assertEquals("You have the latest version", text(screen, R.id.status_sub_info));
        assertEquals(View.GONE, view(screen, R.id.ota_container).getVisibility());
    }

    @Test
    public void aFailedCheckShowsTheErrorAndRetries() throws Exception {
        stopCloud();
        UpgradeActivity screen;
        try {
            screen = launch(UpgradeActivity.class);
            // With cloud() stopped, the check fails and shows retry; the server is started again
            // in finally before retry is tapped, so the second check succeeds.
            waitForText(screen, R.id.status_info, "Could not check for updates");
            assertEquals(View.VISIBLE, view(screen, R.id.retry).getVisibility());
        } finally {
            startCloud();
        }
        click(screen, R.id.retry);
        waitForText(screen, R.id.status_info, "Current version: 1.0.0");
        assertEquals(View.GONE, view(screen, R.id.retry).getVisibility());
    }

    /** Puts a version file of the given size (random bytes) and notes into the stand-in's folder. */
    private static File offer(String version, int size, String notes) throws Exception {
        File dir = new File(cloudDir(), "app");
        dir.mkdirs();
        byte[] data = new byte[size];
        // Random content makes each offer of a version differ from the one before, which the md5
        // mismatch case relies on.
        new Random().nextBytes(data);
        File apk = new File(dir, version + ".apk");
        FileOutputStream out = new FileOutputStream(apk);
        out.write(data);
        out.close();
        // The notes file is written only when notes is not null; an earlier notes file for the
        // same version is left in place.
        if (notes != null) {
            Files.write(new File(dir, version + ".txt").toPath(), notes.getBytes("UTF-8"));
        }
        return apk;
    }

    private static String text(UpgradeActivity screen, int id) {
        return ((TextView) view(screen, id)).getText().toString();
    }

    private static void waitForText(final UpgradeActivity screen, final int id, final String text) {
        waitFor(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(text(screen, id));
            }
        });
    }

    private static void waitForVisible(final UpgradeActivity screen, final int id) {
        waitFor("visible", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view(screen, id).getVisibility() == View.VISIBLE;
            }
        });
    }
}
