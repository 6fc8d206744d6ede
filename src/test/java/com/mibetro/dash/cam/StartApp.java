/*
 * Runs the app end to end instead of checking it: the camera is started, LoginActivity is launched
 * with the launcher intent, and once the fetched config has set ApiConfig.host to the cloud()
 * address, the login screen's text is printed. If the phone system property is set and not empty,
 * the run also signs in with that phone and prints the home screen.
 */
package com.mibetro.dash.cam;

import static com.mibetro.dash.cam.AppTestEnv.*;

import android.app.Activity;
import android.content.Intent;

import com.mibetro.dash.cam.common.ApiConfig;
import com.mibetro.dash.cam.ui.activity.login.LoginActivity;

import org.junit.Test;

import java.util.concurrent.Callable;

/**
 * The app's start here: `mvn -q test -Dtest=StartApp [-Dphone=13800000000]`. It starts both
 * stand-ins on loopback, points the app at them, starts MiJiaApp and the launcher as Android
 * would, and prints what the screen shows; with -Dphone it then signs in with a code sent to that
 * phone and prints the home screen.
 */
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        startCamera();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), LoginActivity.class);
        Activity login = launch(LoginActivity.class, launcher);
        // Waits so that the printed screen is the one built after the fetched config is applied,
        // not one built from an earlier copy of the config.
        waitFor("the app config", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cloud().baseUrl().equals(ApiConfig.host);
            }
        });
        System.out.println("==== " + login.getClass().getSimpleName() + " ====\n" + screenText(login));
        String phone = System.getProperty("phone");
        if (phone != null && !phone.isEmpty()) {
            Activity home = signIn(phone);
            // Gives the home screen a second to settle before its text is read.
            idle(1000);
            System.out.println("==== " + home.getClass().getSimpleName() + " ====\n" + screenText(home));
        }
    }
}
