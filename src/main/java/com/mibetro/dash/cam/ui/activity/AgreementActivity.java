package com.mibetro.dash.cam.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.mibetro.dash.cam.R;
import com.mibetro.dash.cam.agreement.AgreementSubmitRequest;
import com.mibetro.dash.cam.api.ApiCallback;
import com.mibetro.dash.cam.common.ApiConfig;
import com.mibetro.dash.cam.config.UserSession;

/**
 * Shows the combined user agreement and privacy policy with an accept action in the title bar.
 * Extras: "agree", true when the current version is already accepted (nothing to accept then),
 * and "upgrade", true when an older version was accepted before.
 */
public class AgreementActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getBooleanExtra("upgrade", false) ? R.string.agreement_update_title : R.string.agreement_title);
        if (!getIntent().getBooleanExtra("agree", false)) {
            setActionButton(getString(R.string.agreement_accept), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    accept();
                }
            });
        }
    }

    @Override
    public String getUrl() {
        return ApiConfig.h5CombinedAgreement;
    }

    /**
     * Reports the accepted version and closes once the server has it.
     */
    public void accept() {
        showLoading();
        new AgreementSubmitRequest(this, new ApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                hideLoading();
                finish();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                hideLoading();
                showToast(errorMessage);
            }
        }).submitAgreement(UserSession.getInstance(this).loadToken().getUserID(), ApiConfig.agreementVersion);
    }
}
