package com.mibetro.dash.cam.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mibetro.dash.cam.R;
import com.mibetro.dash.cam.common.ApiConfig;
import com.mibetro.dash.cam.config.UserSession;
import com.mibetro.dash.cam.ui.BaseActivity;
import com.mibetro.midrive.base.ui.view.MessageDialog;

/**
 * App settings: app upgrade, the user agreement, the privacy policy and sign-out.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishOnLogout();
        setContentView(R.layout.activity_setting);
        setTitle(R.string.usercenter_settings);
        findViewById(R.id.app_upgrade).setOnClickListener(this);
        findViewById(R.id.user_agreement).setOnClickListener(this);
        findViewById(R.id.privacy_policy).setOnClickListener(this);
        findViewById(R.id.logout).setOnClickListener(this);
    }

    private void openPage(String url, int titleRes) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("page_initial_title", getString(titleRes));
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.app_upgrade) {
            startActivity(new Intent(this, UpgradeActivity.class));
        } else if (v.getId() == R.id.user_agreement) {
            openPage(ApiConfig.h5Agreement, R.string.user_agreement);
        } else if (v.getId() == R.id.privacy_policy) {
            openPage(ApiConfig.h5Privacy, R.string.privacy_policy);
        } else if (v.getId() == R.id.logout) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setMessage(getString(R.string.logout_confirm));
            dialog.setNegativeButton(getString(R.string.cancel), null);
            dialog.setPositiveButton(getString(R.string.confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserSession.getInstance(SettingActivity.this).logout();
                    finish();
                }
            });
            dialog.show();
        }
    }
}
