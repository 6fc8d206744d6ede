package com.mibetro.dash.cam;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SmokeTest extends AppTest {
    @Test
    public void inflatesTheLoginLayout() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.activity_login, null);
        assertTrue(root.findViewById(R.id.account_number) instanceof EditText);
    }
}
