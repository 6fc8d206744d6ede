package com.mibetro.dash.cam.config;

import static com.mibetro.dash.cam.AppTestEnv.*;
import static org.junit.Assert.assertEquals;

import com.mibetro.dash.cam.common.ApiConfig;
import com.mibetro.dash.cam.ui.activity.login.LoginActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    @BeforeClass
    public static void startStandIn() throws Exception {
        startCloud();
    }

    @AfterClass
    public static void stopStandIn() {
        stopCloud();
    }

    @After
    public void clear() throws Exception {
        reset();
    }

    @Test
    public void fetchesTheConfigAtStartAndAppliesIt() throws Exception {
        launch(LoginActivity.class);
        waitFor("config fetched", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return state() == 4;
            }
        });
        assertEquals(cloud().baseUrl(), ApiConfig.host);
    }

    @Test
    public void signsInWithACode() throws Exception {
        System.out.println(screenText(signIn("13800000001")));
    }

    private static int state() throws Exception {
        Field field = AppConfigManager.class.getDeclaredField("state");
        field.setAccessible(true);
        return field.getInt(AppConfigManager.getInstance(app()));
    }
}
