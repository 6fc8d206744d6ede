/*
 * Signs in and follows the home screen to the agreement page, which must load
 * ApiConfig.h5CombinedAgreement in the WebView that is the first child of midrive_content. Tapping
 * the title action accepts the agreement, and cloud() records version 1 for the user. A later home
 * screen still queries /api/agreement/get, but it starts no activity.
 */
package com.mibetro.dash.cam.ui.activity;

import static com.mibetro.dash.cam.AppTestEnv.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.mibetro.dash.cam.AppTest;
import com.mibetro.dash.cam.R;
import com.mibetro.dash.cam.common.ApiConfig;
import com.mibetro.dash.cam.config.UserSession;

import org.junit.Test;

import java.util.concurrent.Callable;

public class AgreementActivityTest extends AppTest {
    @Test
    public void theHomeAsksForTheAgreementUntilItIsAccepted() {
        signInWithCode("13800000031");
        AgreementActivity agreement = openAgreement();
        assertEquals("User agreement and privacy policy", agreement.getTitle().toString());
        WebView web = (WebView) ((ViewGroup) view(agreement, R.id.midrive_content)).getChildAt(0);
        assertEquals(ApiConfig.h5CombinedAgreement, shadowOf(web).getLastLoadedUrl());

        click(agreement, R.id.midrive_title_action);
        waitFinishing(agreement);
        long userId = UserSession.getInstance(app()).loadToken().getUserID();
        assertEquals(1, cloud().acceptedAgreementVersion(userId));

        // The next home checks again and opens nothing.
        launch(MainActivity.class);
        waitFor("the second check", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cloud().receivedCount("/api/agreement/get") == 2;
            }
        });
        idle(300);
        // The idle gives any late start time to appear; startedBy(null) returning null shows that
        // the second home opened nothing.
        assertNull(startedBy(null));
    }
}
