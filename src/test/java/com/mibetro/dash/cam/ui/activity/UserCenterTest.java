/*
 * Exercises the user centre and the screens reached from it with a signed-in session: the name and
 * ID shown, profile edits sent to cloud() and kept in the AccountManager cache, device removal,
 * the settings pages and sign-out. Each test signs in with its own phone number and opens the
 * centre from the home screen through openCentre, which waits until the account user is loaded.
 * The profile editor is steered by row position through row, detail and editRow. Network failure
 * is produced with stopCloud, which is always undone in a finally block.
 */
package com.mibetro.dash.cam.ui.activity;

import static com.mibetro.dash.cam.AppTestEnv.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mibetro.dash.cam.AppTest;
import com.mibetro.dash.cam.R;
import com.mibetro.dash.cam.common.ApiConfig;
import com.mibetro.dash.cam.config.AccountManager;
import com.mibetro.dash.cam.config.UserSession;
import com.mibetro.dash.cam.model.UserToken;
import com.mibetro.dash.cam.ui.activity.login.LoginActivity;
import com.zaltetix.v1.db.DeviceDatabase;
import com.zaltetix.v1.model.DBDevice;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import androidx.test.platform.app.InstrumentationRegistry;

public class UserCenterTest extends AppTest {
    @Test
    public void userCentreShowsTheUserNameAndIdFromTheAnswer() {
        UserCenterActivity centre = openCentre(signIn("13800000021"));
        // No nickname yet: the user name that the answer brought.
        assertEquals("13800000021", text(view(centre, R.id.name)));
        // The ID line is ID: joined directly to the saved token's user ID.
        assertEquals("ID:" + UserSession.getInstance(app()).loadToken().getUserID(),
                text(view(centre, R.id.userid)));
    }

    @Test
    public void profileEditsGoToTheStandInAndTheCache() throws Exception {
        MainActivity home = signIn("13800000022");
        UserCenterActivity centre = openCentre(home);
        click(centre, R.id.user_container);
        final UserInfoEditActivity edit = follow(centre, UserInfoEditActivity.class);

        // Worked example: the 29-character text is cut to its first 20 characters, A nickname
        // longer th, both in the cache and in the row.
        editRow(edit, 1, "A nickname longer than twenty");
        waitForToast("Saved");
        assertEquals("A nickname longer th", AccountManager.getInstance(app()).getAccountUser().getNickName());
        assertEquals("A nickname longer th", detail(edit, 1));
        editRow(edit, 3, "Real Name");
        // Row 3 is only checked once its text changes, since the update completes after the click
        // returns.
        waitFor("real name", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Real Name".equals(detail(edit, 3));
            }
        });
        row(edit, 5).performClick();
        ListView genders = (ListView) showingDialog().findViewById(R.id.midrive_list);
        // List position 1 shows as Female and is stored as gender 2.
        genders.performItemClick(genders.getChildAt(1), 1, 1);
        waitFor("gender", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Female".equals(detail(edit, 5));
            }
        });
        assertEquals(Short.valueOf((short) 2), AccountManager.getInstance(app()).getAccountUserInfo().getGender());

        // The avatar: picked from the gallery, cropped and uploaded; the answer's URL is kept and shown.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(edit, 0).performClick();
        ListView choices = (ListView) showingDialog().findViewById(R.id.midrive_list);
        // Choice 1 starts a gallery pick with ACTION_PICK.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        Intent pick = startedBy(edit);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The pick result is fed back as though the gallery had returned the URI; the app answers
        // with a crop intent for that same URI.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = startedBy(edit);
        assertEquals(picked, crop.getData());
        // The test plays the crop step itself: it writes a 100 by 100 PNG to the output URI named
        // in the crop intent, then returns an OK result with no data, so the app reads the image
        // from that path.
        writeImage((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 100);
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, null);
        waitFor("the avatar", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A width of 100 shows that the bitmap displayed is the cropped image.
                return avatarWidth((ImageView) row(edit, 0).findViewById(R.id.user_avatar)) == 100;
            }
        });
        String url = AccountManager.getInstance(app()).getAccountUserInfo().getFaceImageUrl();
        assertTrue(url, url.startsWith(cloud().baseUrl() + "/files/"));

        // The stand-in kept them: with the cache cleared, the user centre shows the answer's
        // nickname (before the user name) and avatar.
        AccountManager.getInstance(app()).clear();
        // Because the cache was just cleared, this centre loads the profile again from cloud().
        final UserCenterActivity again = openCentre(home);
        assertEquals("A nickname longer th", text(view(again, R.id.name)));
        waitFor("the avatar in the user centre", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return avatarWidth((ImageView) view(again, R.id.user_avatar)) == 100;
            }
        });
        assertEquals(url, AccountManager.getInstance(app()).getAccountUserInfo().getFaceImageUrl());

        // An empty or unchanged nickname sends nothing; a failed update changes nothing.
        int toasts = ShadowToast.shownToastCount();
        // The toast count taken just before is compared afterwards: neither of these two edits may
        // show any toast.
        editRow(edit, 1, "");
        editRow(edit, 1, "A nickname longer th");
        idle(300);
        assertEquals(toasts, ShadowToast.shownToastCount());
        stopCloud();
        try {
            editRow(edit, 1, "Offline");
            waitForToast(app().getString(R.string.midrive_svc_net_error));
            assertEquals("A nickname longer th", AccountManager.getInstance(app()).getAccountUser().getNickName());
            assertEquals("A nickname longer th", detail(edit, 1));
        } finally {
            startCloud();
        }
    }

    @Test
    public void removingADeviceRemovesItFromTheStoreAndTheHome() {
        MainActivity home = signIn("13800000023");
        String userId = String.valueOf(UserSession.getInstance(app()).loadToken().getUserID());
        DBDevice device = new DBDevice();
        device.setMac("02:00:00:00:00:23");
        device.setSsid("camera-23");
        device.setName("Dash camera");
        device.setModel("v1");
        // The device is written straight into the database under the signed-in user's ID, without
        // going through the add flow.
        DeviceDatabase.getInstance(app()).saveDevice(userId, device);
        // Resuming home by hand makes it read the database again, so its empty view is hidden.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        assertEquals(View.GONE, view(home, R.id.empty).getVisibility());

        UserCenterActivity centre = openCentre(home);
        click(centre, R.id.device_container);
        DeviceListActivity list = follow(centre, DeviceListActivity.class);
        assertTrue(screenText(list), screenText(list).contains("Dash camera\nv1\n"));
        ((RecyclerView) view(list, R.id.list)).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.delete).performClick();
        // Deleting takes the confirm dialog's right button; only after that is the database
        // emptied.
        showingDialog().findViewById(R.id.btn_right).performClick();
        assertTrue(DeviceDatabase.getInstance(app()).getDevices(userId).isEmpty());
        assertEquals(View.VISIBLE, view(list, R.id.empty).getVisibility());
        // Home shows its empty view again only after another resume.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        assertEquals(View.VISIBLE, view(home, R.id.empty).getVisibility());
    }

    @Test
    public void settingsOpenTheUpgradeAndThePagesAndSignOut() {
        MainActivity home = signIn("13800000024");
        UserCenterActivity centre = openCentre(home);
        click(centre, R.id.setting_container);
        SettingActivity settings = follow(centre, SettingActivity.class);
        click(settings, R.id.app_upgrade);
        follow(settings, UpgradeActivity.class);
        // Each pair holds a settings row ID and the title string that its page must show; urls
        // holds the page address at the same index.
        int[][] pages = {{R.id.user_agreement, R.string.user_agreement}, {R.id.privacy_policy, R.string.privacy_policy}};
        String[] urls = {ApiConfig.h5Agreement, ApiConfig.h5Privacy};
        for (int i = 0; i < pages.length; i++) {
            click(settings, pages[i][0]);
            WebViewActivity page = follow(settings, WebViewActivity.class);
            assertEquals(app().getString(pages[i][1]), page.getTitle().toString());
            WebView web = (WebView) ((ViewGroup) view(page, R.id.midrive_content)).getChildAt(0);
            assertEquals(urls[i], shadowOf(web).getLastLoadedUrl());
        }
        // The privacy address is built on the fetched base URL, so the pages follow the cloud
        // config.
        assertEquals(cloud().baseUrl() + "/h5/privacy-policy.html", ApiConfig.h5Privacy);

        click(settings, R.id.logout);
        showingDialog().findViewById(R.id.btn_right).performClick();
        assertNull(UserSession.getInstance(app()).loadToken());
        assertNull(AccountManager.getInstance(app()).getAccountUser());
        assertTrue(settings.isFinishing());
        // Home finishes later than settings, so it is waited on, while settings is checked at
        // once.
        waitFinishing(home);
        assertEquals(LoginActivity.class.getName(), startedBy(null).getComponent().getClassName());
    }

    @Test
    public void signingOutClosesTheSignedInUsersScreens() {
        UserCenterActivity centre = openCentre(signIn("13800000025"));
        click(centre, R.id.device_container);
        DeviceListActivity devices = follow(centre, DeviceListActivity.class);
        // Settings is opened from the centre while the device list is still open, so both must
        // close on sign-out.
        click(centre, R.id.setting_container);
        SettingActivity settings = follow(centre, SettingActivity.class);
        click(settings, R.id.logout);
        showingDialog().findViewById(R.id.btn_right).performClick();
        waitFinishing(centre);
        assertTrue(devices.isFinishing());

        // A forced sign-out: the stand-in does not know the token that the profile editor sends.
        centre = openCentre(signIn("13800000025"));
        click(centre, R.id.user_container);
        UserInfoEditActivity edit = follow(centre, UserInfoEditActivity.class);
        UserToken token = UserSession.getInstance(app()).loadToken();
        // Only the token string changes and the user ID stays, so the next profile request carries
        // a token that cloud() rejects.
        token.setToken("0123456789abcdef");
        UserSession.getInstance(app()).saveToken(token);
        editRow(edit, 1, "Nick");
        // The rejected request closes the editor and also the centre beneath it.
        waitFinishing(edit);
        assertTrue(centre.isFinishing());
    }

    private static UserCenterActivity openCentre(MainActivity home) {
        click(home, R.id.user_center);
        UserCenterActivity centre = follow(home, UserCenterActivity.class);
        // Waiting for the account user means the centre's profile request has been answered, so
        // the name and ID are filled in.
        waitFor("the user info", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountManager.getInstance(app()).getAccountUser() != null;
            }
        });
        return centre;
    }

    private static void writeImage(Uri uri, int size) throws Exception {
        File file = new File(uri.getPath());
        // The parent folder of the output path may not exist, so it is created before ImageIO
        // writes the PNG.
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", file);
    }

    private static int avatarWidth(ImageView view) {
        // Returns -1 while no bitmap is shown, so a wait for width 100 keeps waiting.
        return view.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : -1;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static View row(UserInfoEditActivity edit, int position) {
        // Rows are read by adapter position from the RecyclerView, so a test must know which
        // position each field has.
        RecyclerView list = view(edit, R.id.list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String detail(UserInfoEditActivity edit, int position) {
        return text(row(edit, position).findViewById(R.id.detail));
    }

    private static void editRow(UserInfoEditActivity edit, int position, String value) {
        row(edit, position).performClick();
        Dialog dialog = showingDialog();
        ((EditText) dialog.findViewById(R.id.midrive_edit_text)).setText(value);
        // After the text field is filled, the right button confirms, the same path a user takes.
        dialog.findViewById(R.id.btn_right).performClick();
    }
}
