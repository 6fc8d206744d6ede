/*
 * Shows a help screen, opened from the register or reset screen's help link, that sets its title
 * and inflates its layout.
 */
package com.mibetro.dash.cam.ui.activity.login;

import android.os.Bundle;

import com.mibetro.dash.cam.R;
import com.mibetro.dash.cam.ui.BaseActivity;

public class VerifyHelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.verify_help));
        setContentView(R.layout.activity_verify_help);
    }
}
