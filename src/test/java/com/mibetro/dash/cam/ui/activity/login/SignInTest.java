package com.mibetro.dash.cam.ui.activity.login;

import static com.mibetro.dash.cam.AppTestEnv.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.mibetro.dash.cam.AppTest;
import com.mibetro.dash.cam.R;
import com.mibetro.dash.cam.config.UserSession;
import com.mibetro.dash.cam.ui.activity.MainActivity;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.zaltetix.v1.db.DeviceDatabase;
import com.zaltetix.v1.model.DBDevice;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

public class SignInTest extends AppTest {
    @After
    public void clear() throws Exception {
        cloud().setCodeLifetime(5 * 60 * 1000L);
    }

    @Test
    public void signsInWithAPassword() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        register(login, "13900000003", "secret1");
        DBDevice device = new DBDevice();
        device.setMac("02:00:00:00:00:03");
        device.setSsid("cam3");
        DeviceDatabase.getInstance(app()).saveDevice(String.valueOf(cloud().userId("13900000003")), device);

        assertEquals(login.getString(R.string.login_account_pwd_limit), passwordSignIn(login, "13900000003", "12345"));
        assertEquals(login.getString(R.string.login_account_cant_match), passwordSignIn(login, "1390000", "secret1"));
        assertEquals(login.getString(R.string.login_account_not_exsit), passwordSignIn(login, "13900000099", "secret1"));
        assertEquals(login.getString(R.string.login_account_pwd_err), passwordSignIn(login, "13900000003", "secret2"));
        assertEquals(null, passwordSignIn(login, "13900000003", "secret1"));
        follow(login, MainActivity.class);
        acceptAgreement();
        assertEquals(cloud().userId("13900000003"), UserSession.getInstance(app()).loadToken().getUserID());
        waitFor("the device report", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cloud().receivedCount("/api/device/report") == 1;
            }
        });

        // With the token saved, the next start skips the form.
        Activity again = launch(LoginActivity.class);
        assertTrue(again.isFinishing());
        follow(again, MainActivity.class);
    }

    @Test
    public void signsInWithACodeAndBothScreensClose() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.login_quick_tip);
        Intent toQuick = startedBy(login);
        QuickLoginActivity quick = launch(QuickLoginActivity.class, toQuick);
        click(quick, R.id.verification_button);
        assertEquals(quick.getString(R.string.login_quick_account_empty), message(quick));
        type(quick, R.id.account, "test@example.com");
        click(quick, R.id.verification_button);
        assertEquals(quick.getString(R.string.login_quick_account_not_match), message(quick));

        // A code that has expired by the time it is used.
        type(quick, R.id.account, "13900000004");
        cloud().setCodeLifetime(1);
        TextView send = view(quick, R.id.verification_button);
        String code = sendCode(quick, "13900000004", null);
        assertFalse(send.isEnabled());
        assertTrue(send.getText().toString().matches(quick.getString(R.string.verify_timer, "\\d+")));
        type(quick, R.id.verification_code, code);
        click(quick, R.id.login_button);
        assertEquals(quick.getString(R.string.verift_code_expired), message(quick));

        // After the countdown a new code can be sent; a wrong one shows the server's message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(send.isEnabled());
        assertEquals(quick.getString(R.string.send_verify), send.getText().toString());
        cloud().setCodeLifetime(60 * 1000L);
        code = sendCode(quick, "13900000004", code);
        type(quick, R.id.verification_code, code.equals("000000") ? "000001" : "000000");
        click(quick, R.id.login_button);
        assertEquals(quick.getString(R.string.verify_err), message(quick));

        type(quick, R.id.verification_code, code);
        click(quick, R.id.login_button);
        waitFinishing(quick);
        follow(quick, MainActivity.class);
        shadowOf(login).receiveResult(toQuick, shadowOf(quick).getResultCode(), shadowOf(quick).getResultIntent());
        assertTrue(login.isFinishing());
        assertNotNull(UserSession.getInstance(app()).loadToken());
    }

    @Test
    public void registersAndTheNewAccountSignsIn() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        RegisterOrResetActivity form = codeForm(login, R.id.regist, "new@example.com");
        assertEquals(form.getString(R.string.pwd_not_equals), submit(form, "secret1", "secret2"));
        assertEquals(form.getString(R.string.login_account_pwd_limit), submit(form, "short", "short"));
        assertEquals(form.getString(R.string.register_success), submit(form, "secret1", "secret1"));
        waitFinishing(form);

        // The account exists now: a second register code is refused.
        click(login, R.id.regist);
        form = follow(login, RegisterOrResetActivity.class);
        type(form, R.id.account, "new@example.com");
        ShadowToast.reset();
        click(form, R.id.verification_button);
        assertEquals(form.getString(R.string.regist_account_exist), toast());
        assertTrue(view(form, R.id.verification_button).isEnabled());

        assertEquals(null, passwordSignIn(login, "new@example.com", "secret1"));
        follow(login, MainActivity.class);
    }

    @Test
    public void resetsThePasswordWithACode() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        register(login, "reset@example.com", "oldpass");
        RegisterOrResetActivity form = codeForm(login, R.id.pwd_forget, "reset@example.com");
        assertEquals(form.getString(R.string.reset_pwd), ((TextView) view(form, R.id.title)).getText().toString());
        assertEquals(form.getString(R.string.reset_pwd_success), submit(form, "newpass", "newpass"));
        waitFinishing(form);

        assertEquals(login.getString(R.string.login_account_pwd_err), passwordSignIn(login, "reset@example.com", "oldpass"));
        assertEquals(null, passwordSignIn(login, "reset@example.com", "newpass"));
        follow(login, MainActivity.class);
    }

    @Test
    public void verifyHelpOpensFromBothCodeScreens() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.login_quick_tip);
        Activity quick = follow(login, QuickLoginActivity.class);
        click(quick, R.id.login_quick_verify_help);
        follow(quick, VerifyHelpActivity.class);
        click(login, R.id.regist);
        Activity form = follow(login, RegisterOrResetActivity.class);
        click(form, R.id.verify_help);
        Activity help = follow(form, VerifyHelpActivity.class);
        assertTrue(screenText(help).contains(help.getString(R.string.verify_help)));
    }

    /** Creates the account on the register screen opened from the login screen. */
    private static void register(LoginActivity login, String account, String password) {
        RegisterOrResetActivity form = codeForm(login, R.id.regist, account);
        assertEquals(form.getString(R.string.register_success), submit(form, password, password));
        waitFinishing(form);
    }

    /** Opens the register or reset screen from the link, gets a code for the account and types it in. */
    private static RegisterOrResetActivity codeForm(LoginActivity login, int link, String account) {
        click(login, link);
        RegisterOrResetActivity form = follow(login, RegisterOrResetActivity.class);
        type(form, R.id.account, account);
        type(form, R.id.verification_code, sendCode(form, account, cloud().lastCode(account)));
        return form;
    }

    /** Types both passwords, taps next and returns the message toasted. */
    private static String submit(RegisterOrResetActivity form, String password, String again) {
        type(form, R.id.pwd, password);
        type(form, R.id.pwd_agin, again);
        ShadowToast.reset();
        click(form, R.id.next);
        return toast();
    }

    private static String toast() {
        waitFor("a message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return latestToast() != null;
            }
        });
        return latestToast();
    }

    /** Signs in on the login form; null when the screen closes, else the message it shows. */
    private static String passwordSignIn(final LoginActivity login, String account, String password) {
        type(login, R.id.account_number, account);
        type(login, R.id.pwd_code, password);
        click(login, R.id.login_button);
        waitFor("a sign-in answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing() || showingDialog() instanceof MessageDialog;
            }
        });
        return login.isFinishing() ? null : message(login);
    }

    /** The message of the message dialog shown over the screen, which is then closed. */
    private static String message(Activity screen) {
        waitFor("a message dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return showingDialog() instanceof MessageDialog;
            }
        });
        Dialog dialog = showingDialog();
        String text = ((TextView) dialog.findViewById(R.id.message)).getText().toString();
        dialog.dismiss();
        return text;
    }
}
