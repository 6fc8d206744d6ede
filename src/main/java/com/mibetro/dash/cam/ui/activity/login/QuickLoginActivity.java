/*
 * Sign-in by SMS-style verification code, limited to accounts that AccountMatcher classifies as
 * type 2. The send-code button validates the account and starts a 60-second countdown that locks
 * and relabels the button, then requests a code; a failed request stops the countdown and restores
 * the button. The login button is enabled while both fields are non-empty and runs QuickLoginTask
 * behind a loading dialog. On success it uploads device info, saves the token, opens MainActivity
 * and returns result 1, which makes the calling LoginActivity finish too.
 */
package com.mibetro.dash.cam.ui.activity.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mibetro.dash.cam.MiJiaApp;
import com.mibetro.dash.cam.R;
import com.mibetro.dash.cam.api.ApiCallback;
import com.mibetro.dash.cam.api.DeviceListUploader;
import com.mibetro.dash.cam.api.account.QuickLoginTask;
import com.mibetro.dash.cam.api.account.SendVerifyCodeTask;
import com.mibetro.dash.cam.config.UserSession;
import com.mibetro.dash.cam.utils.AccountMatcher;
import com.mibetro.dash.cam.model.UserToken;
import com.mibetro.dash.cam.ui.BaseActivity;
import com.mibetro.dash.cam.ui.activity.MainActivity;
import com.mibetro.midrive.base.util.ActivityLauncher;
import com.mibetro.midrive.base.utils.Logger;
import com.mibetro.midrive.base.service.IPlatformDeviceManager;
import com.mibetro.midrive.base.ui.ActivityLifecycle;
import com.mibetro.midrive.base.ui.ClickGuard;
import com.mibetro.midrive.base.ui.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class QuickLoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText accountInput;
    private TextView loginButton;
    private TextView verifyHelpButton;
    private TextView sendCodeButton;
    private EditText verificationCodeInput;
    private UserSession userSession;
    /**
     * A single timer is created in onCreate and reused for every send; start() restarts the
     * countdown from 60 seconds each time.
     */
    private VerifyCodeTimer verifyTimer;
    LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");
        initTitleBar();
        // 60 000 ms total with a tick every 1 000 ms, so the button label counts down from about
        // 59 to 0.
        verifyTimer = new VerifyCodeTimer(60 * 1000, 1000);
        userSession = UserSession.getInstance(this);
        setContentView(R.layout.activity_quick_login);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Cancelled before the activity goes away so later ticks do not update sendCodeButton on a
        // destroyed screen.
        verifyTimer.cancel();
        super.onDestroy();
    }

    private void initViews() {
        loginButton = (TextView) findViewById(R.id.login_button);
        verifyHelpButton = (TextView) findViewById(R.id.login_quick_verify_help);
        accountInput = (EditText) findViewById(R.id.account);
        sendCodeButton = (TextView) findViewById(R.id.verification_button);
        verificationCodeInput = (EditText) findViewById(R.id.verification_code);

        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Same enable rule in both watchers: the button is enabled only while both the
                // account and the code have at least one character.
                if (accountInput.length() != 0 && verificationCodeInput.length() != 0) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }
        });

        verificationCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (accountInput.length() != 0 && verificationCodeInput.length() != 0) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }
        });

        loginButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        verifyHelpButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (ClickGuard.isFastClick()) {
            return;
        }
        final String accountName = accountInput.getText().toString();
        final String verifyCode = verificationCodeInput.getText().toString();

        if (view.getId() == R.id.login_button) {
            hideKeyboard();
            int accountType = AccountMatcher.getAccountType(accountName);
            // Only type 2 is accepted, and any other value, including -1 for no match, is rejected
            // here; the code's own length is not checked before the request.
            if (accountType != 2) {
                showMessage(getString(R.string.login_quick_account_not_match));
                return;
            }
            showLoading();
            QuickLoginTask quickLoginTask = new QuickLoginTask(this, new ApiCallback<UserToken>() {
                @Override
                public void onSuccess(UserToken result) {
                    hideLoading();
                    onLoginSuccess(result);
                }

                @Override
                public void onError(int statusCode, String errorMessage) {
                    hideLoading();
                    showMessage(errorMessage);
                }
            });
            quickLoginTask.loginWithVerifyCode(accountName, verifyCode);
        } else if (view.getId() == R.id.verification_button) {
            // The empty check runs before matching so an empty field gets its own message rather
            // than the no-match message.
            if (TextUtils.isEmpty(accountName)) {
                showMessage(getString(R.string.login_quick_account_empty));
                return;
            }
            int accountType = AccountMatcher.getAccountType(accountName);
            if (accountType != 2) {
                showMessage(getString(R.string.login_quick_account_not_match));
                return;
            }
            // The countdown starts before the request is sent, so the button locks without waiting
            // for the response and cannot trigger a second request during the wait.
            verifyTimer.start();
            new SendVerifyCodeTask(this, new ApiCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    verificationCodeInput.requestFocus();
                    // On success the cursor moves to the code field and the returned string is
                    // only logged.
                    Logger.log(result);
                }

                @Override
                public void onError(int statusCode, String errorMessage) {
                    // Undoes the countdown by hand, because cancel() does not call onFinish; these
                    // two lines restore the same state onFinish would.
                    verifyTimer.cancel();
                    sendCodeButton.setEnabled(true);
                    sendCodeButton.setText(R.string.send_verify);
                    showMessage(errorMessage);
                }
            }).requestVerifyCode(accountName);
        } else if (view.getId() == R.id.login_quick_verify_help) {
            ActivityLauncher.startActivity(this, VerifyHelpActivity.class, null);
        }
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (accountInput.hasFocus()) {
            imm.hideSoftInputFromWindow(accountInput.getWindowToken(), 0);
        }
        if (verificationCodeInput.hasFocus()) {
            imm.hideSoftInputFromWindow(verificationCodeInput.getWindowToken(), 0);
        }
    }

    public void onLoginSuccess(final UserToken userToken) {
        // Acts only while resumed; a result that arrives after the user has left is dropped
        // without saving the token.
        if (getLifecycleState() == ActivityLifecycle.OnReume) {
            uploadDeviceList(userToken.getUserID());
            userSession.saveToken(userToken);
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            // Set before finish so LoginActivity's onActivityResult sees request 1 with result 1
            // and closes itself.
            setResult(1);
            finish();
        }
    }

    /**
     * Gathers device info strings from each device manager of the application object for this user
     * id, skips null or empty lists, and reports only when something was collected. A null id or
     * null manager map sends nothing.
     */
    public void uploadDeviceList(Long userID) {
        if (userID == null) {
            return;
        }
        List<String> deviceInfos = new ArrayList<>();
        if (MiJiaApp.getInstance(this).getDeviceManagers() != null) {
            for (IPlatformDeviceManager deviceManager :
                    MiJiaApp.getInstance(this).getDeviceManagers().values()) {
                List<String> deviceInfo = deviceManager.getDeviceInfos(String.valueOf(userID));
                if (deviceInfo != null && deviceInfo.size() > 0) {
                    deviceInfos.addAll(deviceInfo);
                }
            }
        }
        if (deviceInfos.size() > 0) {
            DeviceListUploader deviceListUploader = new DeviceListUploader(getApplicationContext(),
                    new ApiCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                }

                @Override
                public void onError(int statusCode, String errorMessage) {
                }
            });
            deviceListUploader.reportDeviceInfo(deviceInfos, String.valueOf(userID));
        }
    }

    /**
     * Inner, non-static timer so its callbacks can reach sendCodeButton and getString on the
     * enclosing activity.
     */
    class VerifyCodeTimer extends CountDownTimer {

        public VerifyCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Restores the button once the full 60 seconds have run.
            sendCodeButton.setEnabled(true);
            sendCodeButton.setText(R.string.send_verify);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Disabled again on every tick, so the button stays locked for the whole countdown.
            // The label uses integer seconds; for example, 59 500 ms divided by 1000 gives 59 for
            // the verify_timer string.
            sendCodeButton.setEnabled(false);
            sendCodeButton.setText(getString(R.string.verify_timer,
                    "" + millisUntilFinished / 1000));
        }
    }

    @Override
    public void showLoading() {
        showLoadingDialog(null);
    }

    @Override
    public void showLoadingDialog(String msg) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        if (!TextUtils.isEmpty(msg)) {
            loadingDialog.setMessage(msg);
        }
        loadingDialog.show();
    }

    @Override
    public void hideLoading() {
        if (null != loadingDialog) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
