package com.mibetro.dash.cam;

import static com.mibetro.dash.cam.AppTestEnv.*;

import android.app.Activity;
import android.content.Intent;

import com.mibetro.dash.cam.common.ApiConfig;
import com.mibetro.dash.cam.ui.activity.login.LoginActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubs.CameraStandIn;

/**
 * The app's start here: `mvn -q test -Dtest=StartApp [-Dphone=13800000000]`. It starts both
 * stand-ins on loopback, points the app at them, starts MiJiaApp and the launcher as Android
 * would, and prints what the screen shows; with -Dphone it then signs in with a code sent to that
 * phone and prints the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static CameraStandIn camera;

    @BeforeClass
    public static void startStandIns() throws Exception {
        startCloud();
        File sd = Files.createTempDirectory("camera-sd").toFile();
        camera = CameraStandIn.start(0, sd);
    }

    @AfterClass
    public static void stopStandIns() {
        camera.stop();
        stopCloud();
    }

    @Test
    public void start() throws Exception {
        setPreference("device.address", camera.address());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), LoginActivity.class);
        Activity login = launch(LoginActivity.class, launcher);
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
            idle(1000);
            System.out.println("==== " + home.getClass().getSimpleName() + " ====\n" + screenText(home));
        }
    }
}
