/*
 * Password sign-in screen that skips straight to MainActivity when a saved token already exists,
 * and otherwise shows the account and password form. The login button is enabled only while both
 * fields are non-empty. A click checks the password length and account type, then runs LoginTask
 * behind a loading dialog. Success uploads device info, saves the token and opens MainActivity,
 * and only while the screen is resumed. The screen also links to register, reset and the
 * quick-login screen, and a result of 1 from quick login closes this screen as well.
 */
package com.mibetro.dash.cam.ui.activity.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mibetro.dash.cam.MiJiaApp;
import com.mibetro.dash.cam.R;
import com.mibetro.dash.cam.api.ApiCallback;
import com.mibetro.dash.cam.api.DeviceListUploader;
import com.mibetro.dash.cam.api.account.LoginTask;
import com.mibetro.dash.cam.config.UserSession;
import com.mibetro.dash.cam.utils.AccountMatcher;
import com.mibetro.dash.cam.model.UserToken;
import com.mibetro.dash.cam.ui.BaseActivity;
import com.mibetro.dash.cam.ui.activity.MainActivity;
import com.mibetro.midrive.base.util.ActivityLauncher;
import com.mibetro.midrive.base.service.IPlatformDeviceManager;
import com.mibetro.midrive.base.ui.ActivityLifecycle;
import com.mibetro.midrive.base.ui.ClickGuard;
import com.mibetro.midrive.base.ui.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText accountInput;
    private EditText passwordInput;
    private TextView loginButton;
    private TextView registerButton;
    private TextView forgetPasswordButton;
    private TextView quickLoginTip;
    private UserSession userSession;
    /**
     * Holds the type AccountMatcher returned on the latest login click; -1 means the account
     * matched no known format and is rejected before any request.
     */
    private int accountType;
    /**
     * Holds at most one dialog at a time; showLoadingDialog replaces it and hideLoading clears it
     * back to null.
     */
    LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");
        initTitleBar();
        initWindowStyle();
        userSession = UserSession.getInstance(this);
        // The token check runs before setContentView, so on this path initViews never runs and
        // every view field stays null; that is acceptable only because the activity finishes at
        // once.
        if (userSession.loadToken() != null) {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);

            startActivity(intent);
            finish();
        } else {
            setContentView(R.layout.activity_login);
            initViews();
        }
    }

    private void initViews() {
        loginButton = (TextView) findViewById(R.id.login_button);
        quickLoginTip = (TextView) findViewById(R.id.login_quick_tip);

        accountInput = (EditText) findViewById(R.id.account_number);
        passwordInput = (EditText) findViewById(R.id.pwd_code);
        passwordInput.setTypeface(Typeface.DEFAULT);
        // Masks the password in code, after the typeface is reset to the default.
        passwordInput.setTransformationMethod(new PasswordTransformationMethod());
        registerButton = (TextView) findViewById(R.id.regist);
        forgetPasswordButton = (TextView) findViewById(R.id.pwd_forget);

        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both watchers apply the same rule, so editing either field re-evaluates it; for
                // example, account "abc" with an empty password leaves the button disabled.
                if (accountInput.length() != 0 && passwordInput.length() != 0) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (accountInput.length() != 0 && passwordInput.length() != 0) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }
        });

        loginButton.setOnClickListener(this);
        quickLoginTip.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        forgetPasswordButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Taps that come too soon after the previous one are dropped for every button here, which
        // keeps a double tap from sending two login requests.
        if (ClickGuard.isFastClick()) {
            return;
        }
        final String accountName = accountInput.getText().toString();
        final String password = passwordInput.getText().toString();
        if (view.getId() == R.id.login_button) {
            hideKeyboard();
            accountType = AccountMatcher.getAccountType(accountName);

            // The length check comes before account matching, so a 5-character password with an
            // unmatched account shows only the length message.
            if (password.length() < 6) {
                showMessage(getString(R.string.login_account_pwd_limit));
            } else if (accountType == -1) {
                showMessage(getString(R.string.login_account_cant_match));
            } else {
                // Each callback hides the dialog before acting; if the user cancels the dialog,
                // showLoadingDialog's listener finishes this activity.
                showLoading();
                LoginTask loginTask = new LoginTask(this, new ApiCallback<UserToken>() {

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
                loginTask.loginWithPassword(accountName, accountType, password);
            }

        } else if (view.getId() == R.id.regist) {
            Bundle bundle = new Bundle();
            // The same activity serves both links; the register link passes ACTION_REGISTER and
            // the forgotten-password link below passes 2.
            bundle.putInt(RegisterOrResetActivity.EXTRA_LOGIN_ACTION, RegisterOrResetActivity.ACTION_REGISTER);
            ActivityLauncher.startActivity(this, RegisterOrResetActivity.class, bundle);

        } else if (view.getId() == R.id.pwd_forget) {
            Bundle bundle = new Bundle();
            bundle.putInt(RegisterOrResetActivity.EXTRA_LOGIN_ACTION, 2);
            ActivityLauncher.startActivity(this, RegisterOrResetActivity.class, bundle);

        } else if (view.getId() == R.id.login_quick_tip) {
            // Request code 1 is what onActivityResult checks in order to finish this screen after
            // a quick login.
            startActivityForResult(new Intent(this, QuickLoginActivity.class), 1);
        }
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (accountInput.hasFocus()) {
            imm.hideSoftInputFromWindow(accountInput.getWindowToken(), 0);
        }
        if (passwordInput.hasFocus()) {
            imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // QuickLoginActivity returns result 1 only after it has started MainActivity, so finishing
        // here takes the login screen off the back stack instead of leaving it under the main
        // screen.
        if (requestCode == 1 && resultCode == 1) {
            finish();
        }
    }

    public void onLoginSuccess(final UserToken userToken) {
        // If the login callback arrives while the screen is not resumed, the token is neither
        // saved nor acted on, and the successful login is dropped.
        if (getLifecycleState() == ActivityLifecycle.OnReume) {
            uploadDeviceList(userToken.getUserID());
            userSession.saveToken(userToken);
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Collects device info strings from each device manager the application object holds for this
     * user id, skipping null or empty lists. It sends one report only if anything was collected;
     * for example, managers returning ["a","b"] and null produce a report of ["a","b"]. A null id
     * or null manager map sends nothing.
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
