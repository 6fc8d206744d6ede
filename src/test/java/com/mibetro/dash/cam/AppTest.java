/*
 * Test classes extend this base, and JUnit runs the static hooks once around all of a class's
 * tests and the instance hooks around each test. So every test body starts after the app's
 * start-up requests have ended, and the teardown follows it even when it fails.
 */
package com.mibetro.dash.cam;

import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * Base of the app's tests: the cloud API stand-in runs for the whole class (Robolectric starts
 * MiJiaApp, which fetches the config, before each test), and the app's static state and any
 * camera stand-in are cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @BeforeClass
    public static void startCloudStandIn() throws Exception {
        AppTestEnv.startCloud();
    }

    @AfterClass
    public static void stopCloudStandIn() {
        AppTestEnv.stopCloud();
    }

    /**
     * The app applies its saved or bundled config on a background thread at start, then fetches
     * the config and syncs the server time. Both end here, so that no late reply of them reaches
     * the next test's app (whose singletons would then hold this one).
     */
    @Before
    public void awaitAppStart() {
        // Polls through the shared helper, running the main looper until the key exists, and fails
        // the test after the helper's default 15 s.
        AppTestEnv.waitFor("the app config and time sync", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Written once the fetched config is applied and the server time is in.
                return PreferenceManager.getDefaultSharedPreferences(AppTestEnv.app()).contains("saved.cloud.time.delta");
            }
        });
    }

    @After
    public void clearAppState() throws Exception {
        // Does nothing when the test started no camera; the static fields are cleared after it.
        AppTestEnv.stopCamera();
        AppTestEnv.reset();
    }
}
