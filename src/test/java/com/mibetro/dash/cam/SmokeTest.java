package com.mibetro.dash.cam;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @After
    public void clear() throws Exception {
        AppTestEnv.reset();
    }

    @Test
    public void inflatesTheLoginLayout() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.activity_login, null);
        assertTrue(root.findViewById(R.id.account_number) instanceof EditText);
    }
}
