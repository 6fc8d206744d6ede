/*
 * Runs a screen that collects an account, a verification code and a password typed twice, then
 * either registers a new account or resets a password, depending on the login_action extra. Text
 * watchers enable the next button only while all four fields hold text. A click checks the
 * password length, that the two passwords match and the account type before the matching request
 * is sent under a loading dialog. The send-code button runs a 60-second countdown that keeps it
 * disabled. A global layout listener infers the soft keyboard from the visible window height and
 * moves the title into the title bar while the keyboard is shown.
 */
package com.mibetro.dash.cam.ui.activity.login;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PersistableBundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mibetro.dash.cam.R;
import com.mibetro.dash.cam.api.ApiCallback;
import com.mibetro.dash.cam.api.account.RegisterRequest;
import com.mibetro.dash.cam.api.account.RegisterRequest2;
import com.mibetro.dash.cam.api.account.SendVerifyCodeRequest;
import com.mibetro.dash.cam.utils.AccountMatcher;
import com.mibetro.dash.cam.ui.BaseActivity;
import com.mibetro.midrive.base.util.ActivityLauncher;
import com.mibetro.midrive.base.utils.Logger;
import com.mibetro.midrive.base.ui.ClickGuard;
import com.mibetro.midrive.base.ui.view.LoadingDialog;

public class RegisterOrResetActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

    private EditText accountInput;
    private TextView verificationButton;
    private EditText verificationCodeInput;
    private EditText passwordInput;
    private EditText passwordAgainInput;

    private TextView verifyHelpView;
    private TextView nextButton;

    /**
     * At most one dialog is kept here: showLoadingDialog replaces any existing one and hideLoading
     * clears it.
     */
    LoadingDialog loadingDialog;

    /**
     * Created once in onCreate and shared by the send-code click, that request's error path and
     * onDestroy.
     */
    private VerificationCountDownTimer countDownTimer;

    /**
     * Called by the layout listener only when keyboard visibility flips, not on every layout pass.
     */
    public interface KeyboardListener {
        void onKeyboardChanged(boolean visible, int keyboardHeight);
    }

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    /**
     * Full display height in pixels, captured once in onCreate; the baseline for keyboard
     * detection.
     */
    private int screenHeight;
    /**
     * The last state reported to keyboardListener, kept so repeated layouts with the same state
     * fire no callback.
     */
    private boolean keyboardVisible;

    public static final String EXTRA_LOGIN_ACTION = "login_action";

    /**
     * Any other value counts as password reset, including 0, which getInt returns when the extra
     * is absent.
     */
    public static final int ACTION_REGISTER = 1;
    private int loginAction;
    private TextView titleView;
    private View titleContent;
    private KeyboardListener keyboardListener;
    /**
     * Recomputed from the account text on each submit or send-code click; -1 means the text
     * matched no known type.
     */
    private int accountType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");
        initTitleBar();
        // The action comes from the intent extras whenever an intent exists; the saved bundle is
        // read only when there is none.
        if (null != getIntent()) {
            loginAction = getIntent().getExtras().getInt(EXTRA_LOGIN_ACTION);
        } else {
            loginAction = savedInstanceState.getInt(EXTRA_LOGIN_ACTION);
        }

        setContentView(R.layout.activity_register);
        // 60 000 ms in all, ticking every 1000 ms; onTick shows the remaining milliseconds divided
        // down to whole seconds, so 59 400 ms shows 59.
        countDownTimer = new VerificationCountDownTimer(60 * 1000, 1000);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        screenHeight = point.y;
        initViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        outState.putInt(EXTRA_LOGIN_ACTION, loginAction);
    }

    private void initViews() {
        titleContent = findViewById(R.id.title_content);
        titleView = (TextView) findViewById(R.id.title);

        if (loginAction == ACTION_REGISTER) {
            titleView.setText(getString(R.string.regist_account));
        } else {
            titleView.setText(getString(R.string.reset_pwd));
        }

        accountInput = (EditText) findViewById(R.id.account);
        verificationButton = (TextView) findViewById(R.id.verification_button);
        verificationCodeInput = (EditText) findViewById(R.id.verification_code);
        passwordInput = (EditText) findViewById(R.id.pwd);
        passwordInput.setTypeface(Typeface.DEFAULT);
        passwordInput.setTransformationMethod(new PasswordTransformationMethod());
        if (loginAction == ACTION_REGISTER) {
            passwordInput.setHint(getString(R.string.regist_pwd_hint));
        } else {
            passwordInput.setHint(getString(R.string.reset_pwd_hint));
        }
        passwordAgainInput = (EditText) findViewById(R.id.pwd_agin);
        passwordAgainInput.setTypeface(Typeface.DEFAULT);
        passwordAgainInput.setTransformationMethod(new PasswordTransformationMethod());
        verifyHelpView = (TextView) findViewById(R.id.verify_help);
        nextButton = (TextView) findViewById(R.id.next);

        // All four fields share this activity as their watcher, so an edit in any of them
        // re-evaluates the next button.
        accountInput.addTextChangedListener(this);
        verificationCodeInput.addTextChangedListener(this);
        passwordInput.addTextChangedListener(this);
        passwordAgainInput.addTextChangedListener(this);

        verifyHelpView.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        verificationButton.setOnClickListener(this);

        // While the keyboard is up, the large title block is hidden and its text moves to the
        // title bar; when it closes, the block returns and the bar title is cleared.
        keyboardListener = new KeyboardListener() {
            @Override
            public void onKeyboardChanged(boolean visible, int keyboardHeight) {
                if (visible) {
                    setTitle(loginAction == ACTION_REGISTER ? getString(R.string.regist_account) : getString(R.string.reset_pwd));
                    titleContent.setVisibility(View.GONE);
                } else {
                    titleContent.setVisibility(View.VISIBLE);
                    setTitle("");
                }
            }
        };

        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                // Worked example: screenHeight 1920 and a visible frame 1000 tall give
                // keyboardHeight 920, which is above 640, so the keyboard counts as visible; a
                // visible frame of 1850 gives 70, below the threshold, so system bars alone do not
                // count.
                int keyboardHeight = screenHeight - (r.bottom - r.top);
                boolean visible = (keyboardHeight > screenHeight / 3);
                Logger.debug("dev_user", " onGlobalLayout " + (r.bottom - r.top) + "---" + screenHeight + visible);

                // True only when the new state differs from the stored one, so the callback fires
                // once per show or hide.
                if ((keyboardVisible && !visible) || (!keyboardVisible && visible)) {
                    keyboardVisible = visible;
                    keyboardListener.onKeyboardChanged(keyboardVisible, keyboardHeight);
                }
            }
        };
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * Removes the layout listener and cancels the timer before super.onDestroy, so no later layout
     * pass or tick touches this activity's views.
     */
    @Override
    protected void onDestroy() {
        // Check if sdk version >= Jelly Bean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        } else {
            getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
        }
        countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The button is enabled only while isAllInputFilled holds, and it is re-checked after
        // every edit.
        if (isAllInputFilled()) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }
    }

    /**
     * True only when each field has at least one character; whitespace counts as filled.
     */
    private boolean isAllInputFilled() {
        return !(
                accountInput.length() == 0
                        ||
                        verificationCodeInput.length() == 0
                        ||
                        passwordInput.length() == 0
                        ||
                        passwordAgainInput.length() == 0
        );
    }

    @Override
    public void onClick(View v) {
        // Repeated clicks that ClickGuard reports as too fast are dropped before any input is
        // read.
        if (ClickGuard.isFastClick()) {
            return;
        }

        String account = accountInput.getText().toString();
        String verificationCode = verificationCodeInput.getText().toString();
        String password = passwordInput.getText().toString();
        String passwordAgain = passwordAgainInput.getText().toString();
        if (v.getId() == R.id.next) {
            hideSoftInput();
            // Checks run in order (length of at least 6, match, account type), and the first
            // failure shows a toast and sends nothing; for example "abc12" typed twice fails on
            // length.
            if (password.length() < 6) {
                showToast(getString(R.string.login_account_pwd_limit));
                return;
            } else if (!password.equals(passwordAgain)) {
                showToast(getString(R.string.pwd_not_equals));
                return;
            }
            accountType = AccountMatcher.getAccountType(account);
            if (accountType == -1) {
                showToast(getString(R.string.login_account_cant_match));
                return;
            }
            // Each callback below hides this dialog before showing its toast.
            showLoading();


            if (loginAction == ACTION_REGISTER) {
                new RegisterRequest(this, new ApiCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        hideLoading();
                        showToast(getString(R.string.register_success));
                        // finish is posted through the handler with a 20 ms delay rather than
                        // called directly.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 20);
                    }

                    @Override
                    public void onError(int code, String msg) {
                        hideLoading();
                        showToast(msg);
                    }
                }).register(account, accountType, password, verificationCode);
            } else {
                new RegisterRequest2(this, new ApiCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        hideLoading();
                        showToast(getString(R.string.reset_pwd_success));
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 20);
                    }

                    @Override
                    public void onError(int code, String msg) {
                        hideLoading();
                        showToast(msg);
                    }
                }).register(account, accountType, password, verificationCode);
            }

        } else if (v.getId() == R.id.verification_button) {
            // Sending a code needs only a non-empty account of a recognised type; the code and
            // password fields may still be empty.
            if (TextUtils.isEmpty(account)) {
                showToast(getString(R.string.login_account_empty));
                return;
            }

            accountType = AccountMatcher.getAccountType(account);
            if (accountType == -1) {
                showToast(getString(R.string.login_account_cant_match));
                return;
            }
            // The countdown starts before the request, so the button is disabled at once;
            // CountDownTimer.cancel does not call onFinish, so the error path restores the
            // button's enabled state and label itself.
            countDownTimer.start();
            new SendVerifyCodeRequest(this, new ApiCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    verificationCodeInput.requestFocus();
                    Logger.log(result);
                }

                @Override
                public void onError(int code, String msg) {
                    countDownTimer.cancel();
                    verificationButton.setEnabled(true);
                    verificationButton.setText(R.string.send_verify);
                    showToast(msg);
                }
            }).sendVerifyCode(account, accountType, loginAction);
        } else if (v.getId() == R.id.verify_help) {
            ActivityLauncher.startActivity(RegisterOrResetActivity.this, VerifyHelpActivity.class, null);
        }
    }

    /**
     * Hides the keyboard through whichever of the four fields has focus; if none of them is
     * focused, nothing happens.
     */
    public void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (accountInput.hasFocus()) {
            imm.hideSoftInputFromWindow(accountInput.getWindowToken(), 0);
        }
        if (verificationCodeInput.hasFocus()) {
            imm.hideSoftInputFromWindow(verificationCodeInput.getWindowToken(), 0);
        }
        if (passwordInput.hasFocus()) {
            imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
        }
        if (passwordAgainInput.hasFocus()) {
            imm.hideSoftInputFromWindow(passwordAgainInput.getWindowToken(), 0);
        }
    }

    @Override
    public void showLoading() {
        showLoadingDialog(null);
    }

    /**
     * Any open dialog is dismissed first so only one is shown; cancelling the new dialog finishes
     * the whole activity, and a null or empty msg leaves the dialog's default text.
     */
    @Override
    public void showLoadingDialog(String msg) {
        if (null != loadingDialog) {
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

    /**
     * Does nothing when no dialog is open, so both request callbacks can call it unconditionally.
     */
    @Override
    public void hideLoading() {
        if (null != loadingDialog) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * An inner class so that its callbacks can update verificationButton directly.
     */
    class VerificationCountDownTimer extends CountDownTimer {

        public VerificationCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            verificationButton.setEnabled(true);
            verificationButton.setText(R.string.send_verify);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick keeps the button disabled and shows the whole seconds left through the
            // verify_timer format string.
            verificationButton.setEnabled(false);
            verificationButton.setText(getString(R.string.verify_timer, "" + millisUntilFinished / 1000));
        }
    }
}
