package com.mibetro.dash.cam;

import com.mibetro.dash.cam.common.ApiConfig;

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

    /** The app applies its saved or bundled config on a background thread at start. */
    @Before
    public void awaitAppConfig() {
        AppTestEnv.waitFor("the app config", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ApiConfig.host != null;
            }
        });
    }

    @After
    public void clearAppState() throws Exception {
        AppTestEnv.stopCamera();
        AppTestEnv.reset();
    }
}
