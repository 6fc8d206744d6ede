package com.mibetro.dash.cam.config;

import static com.mibetro.dash.cam.AppTestEnv.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Process;
import android.widget.TextView;

import com.mibetro.dash.cam.AppTest;
import com.mibetro.dash.cam.R;
import com.mibetro.dash.cam.ui.activity.UpgradeActivity;
import com.mibetro.dash.cam.ui.activity.login.LoginActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.util.concurrent.Callable;

/** The stand-in asks for a newer app than the installed 1.0.0 before the app starts. */
public class ForceUpdateTest extends AppTest {
    @BeforeClass
    public static void configureStandIn() {
        cloud().setMinAppVersion("2.0.0");
    }

    @Test
    public void theUpdateDialogCannotBeDismissedAndBackOnTheUpgradeClosesTheApp() {
        waitFor("the config", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppConfigManager.getInstance(app()).isForceUpdate();
            }
        });
        LoginActivity login = launch(LoginActivity.class);
        Dialog dialog = showingDialog();
        assertEquals("Update required", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        dialog.onBackPressed();
        idle(100);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_right).performClick();
        UpgradeActivity upgrade = follow(login, UpgradeActivity.class);
        assertNull(showingDialog());
        upgrade.onBackPressed();
        assertTrue(upgrade.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
