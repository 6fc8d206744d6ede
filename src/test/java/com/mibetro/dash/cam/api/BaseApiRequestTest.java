/*
 * Checks two response rules that all API requests share: a token the cloud() server does not know
 * ends the session, and a missing response is reported as a network error. The first test saves a
 * made-up token, so LoginActivity forwards straight to MainActivity, and then opens the user
 * centre, whose request carries that token. The second test feeds null straight into a
 * FeedbackRequest's onResponse, with no network involved.
 */
package com.mibetro.dash.cam.api;

import static com.mibetro.dash.cam.AppTestEnv.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.mibetro.dash.cam.AppTest;
import com.mibetro.dash.cam.R;
import com.mibetro.dash.cam.api.account.FeedbackRequest;
import com.mibetro.dash.cam.config.UserSession;
import com.mibetro.dash.cam.model.UserToken;
import com.mibetro.dash.cam.ui.activity.MainActivity;
import com.mibetro.dash.cam.ui.activity.UserCenterActivity;
import com.mibetro.dash.cam.ui.activity.login.LoginActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class BaseApiRequestTest extends AppTest {
    @Test
    public void anUnknownTokenSignsTheUserOut() throws Exception {
        UserToken token = new UserToken();
        token.setToken("0123456789abcdef");
        token.setUserID(4242L);
        UserSession.getInstance(app()).saveToken(token);
        Activity login = launch(LoginActivity.class);
        final Activity home = follow(login, MainActivity.class);
        click(home, R.id.user_center);
        follow(home, UserCenterActivity.class);
        waitFor("the sign-out", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both parts are waited on together, the token cleared and a toast present, so the
                // toast assertion below cannot run ahead of the sign-out.
                return UserSession.getInstance(app()).loadToken() == null && latestToast() != null;
            }
        });
        assertEquals(home.getString(R.string.login_expired), latestToast());
        assertTrue(home.isFinishing());
        boolean loginOpened = false;
        // startedBy(null) is drained until it returns null, so the check passes if any started
        // screen is LoginActivity.
        for (Intent next = startedBy(null); next != null; next = startedBy(null)) {
            loginOpened |= next.getComponent().getClassName().equals(LoginActivity.class.getName());
        }
        assertTrue(loginOpened);
        assertNull(UserSession.getInstance(app()).loadProfile());
    }

    @Test
    public void aMissingResponseIsANetworkError() {
        final List<String> errors = new ArrayList<>();
        new FeedbackRequest(app(), new ApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
            }

            @Override
            public void onError(int code, String msg) {
                errors.add(code + " " + msg);
            }
        }).onResponse(null);
        // onError receives code -4 with the net_error text, so the list prints as [-4 followed by
        // a space and that text].
        assertEquals("[-4 " + app().getString(R.string.net_error) + "]", errors.toString());
    }
}
