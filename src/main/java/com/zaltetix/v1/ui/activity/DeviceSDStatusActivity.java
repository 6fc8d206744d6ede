/*
 * Shows the SD card's status through an embedded FragmentDeviceSDStatus and offers a format
 * button. loadStatus fetches the device's menu settings, passes them to the fragment, and shows or
 * hides the format button by the reported card status; failures show an error view with a retry
 * action. Formatting uses handler messages: message 1 polls the status every 2 seconds, and a
 * pending message 2 marks a 60-second timeout. On READY, the status is reloaded without a new
 * loading indicator.
 */
package com.zaltetix.v1.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.zaltetix.v1.R;
import com.zaltetix.v1.api.ResultCallback;
import com.zaltetix.v1.api.request.MenuSettingsTask;
import com.zaltetix.v1.api.request.FormatSdCardTask;
import com.zaltetix.v1.api.request.SdStatusQueryTask;
import com.zaltetix.v1.model.MenuSettings;
import com.zaltetix.v1.ui.fragment.FragmentDeviceSDStatus;

public class DeviceSDStatusActivity extends BaseDeviceActivity {

    private FragmentDeviceSDStatus statusFragment;

    private TextView formatButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maidrv1_activity_sdcard_status);
        setTitle(getString(R.string.zaltetix_v1_sd_status));
        formatButton = (TextView) findViewById(R.id.sdcard_format);
        formatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialog dialog = new MessageDialog(DeviceSDStatusActivity.this);
                dialog.setMessage(getString(R.string.zaltetix_v1_sd_format_msg));
                dialog.setNegativeButton(getString(R.string.cancel), null);
                dialog.setPositiveButton(getString(R.string.zaltetix_v1_format), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startFormat();
                    }
                });
                dialog.show();
            }
        });
        // The fragment comes from the layout set above, so setContentView must run first.
        // loadStatus uses it in its success callback.
        statusFragment = (FragmentDeviceSDStatus) getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        loadStatus(true);
    }

    /**
     * showLoading is false only after a successful format, when the format's loading dialog is
     * still up. Both callbacks close the loading indicator and clear the keep-screen-on flag
     * either way.
     */
    public void loadStatus(boolean showLoading) {
        if (showLoading) {
            showLoading();
        }
        new MenuSettingsTask(this, new ResultCallback<MenuSettings>() {
            @Override
            public void onSuccess(MenuSettings menuSettings) {
                hideLoading();
                formatButton.setKeepScreenOn(false);
                // A null result is treated like an error and shows the same retry view.
                if (menuSettings != null) {
                    hideError();
                    statusFragment.applySettings(menuSettings);
                    updateFormatButton(menuSettings.getApkTFStatus());
                } else {
                    showErrorView(getResources().getDrawable(R.mipmap.midrive_ic_net_error), getString(R.string.zaltetix_v1_connect_device_error), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retrying reloads with the loading indicator shown.
                            loadStatus(true);
                        }
                    });
                }
            }

            @Override
            public void onError(int code, String msg) {
                hideLoading();
                formatButton.setKeepScreenOn(false);
                showErrorView(getResources().getDrawable(R.mipmap.midrive_ic_net_error), getString(R.string.zaltetix_v1_connect_device_error), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadStatus(true);
                    }
                });
            }
        }).execute();
    }

    private void startFormat() {
        showLoadingDialog(getString(R.string.zaltetix_v1_sd_formating));
        // The flag is set on the button view and is cleared by loadStatus or showFormatFailed when
        // the format ends.
        formatButton.setKeepScreenOn(true);
        new FormatSdCardTask(this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (result) {
                    // 1 polls the card status, 2 is the format timeout
                    handler.sendEmptyMessageDelayed(1, 2000L);
                    handler.sendEmptyMessageDelayed(2, 60000L);
                } else {
                    showFormatFailed();
                }
            }

            @Override
            public void onError(int code, String msg) {
                showFormatFailed();
            }
        }).execute();
    }

    public void updateFormatButton(String status) {
        // The button is hidden for these four statuses and shown for any other value, including
        // null.
        if("NotFound".equals(status) || "Optimizing".equals(status) || "LowSpace".equals(status) || "Broken".equals(status)){
            formatButton.setVisibility(View.GONE);
        }else{
            formatButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 1) {
            new SdStatusQueryTask(this, new ResultCallback<String>() {
                @Override
                public void onSuccess(String status) {
                    // A reply that comes once the timeout is gone (fired, or cancelled) is
                    // dropped, as the format has ended.
                    if (!handler.hasMessages(2)) {
                        return;
                    }
                    if ("READY".equals(status)) {
                        showMessage(getString(R.string.zaltetix_v1_sd_format_success));
                        handler.removeMessages(2);
                        // The loading dialog is not closed here. The status reload 100 ms later
                        // closes it and turns the screen-on flag off in its callbacks.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadStatus(false);
                            }
                        }, 100);
                    } else if ("ERROR".equals(status)) {
                        handler.removeMessages(2);
                        showFormatFailed();
                    } else {
                        handler.sendEmptyMessageDelayed(1, 2000L);
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    // A failed query retries only while the timeout is still pending.
                    if (handler.hasMessages(2)) {
                        handler.sendEmptyMessageDelayed(1, 2000L);
                    }
                }
            }).execute();
        } else if (msg.what == 2) {
            // On timeout, the next poll is cancelled too, so nothing keeps polling after the
            // failure is shown.
            handler.removeMessages(1);
            handler.removeMessages(2);
            showFormatFailed();
        }
    }

    private void showFormatFailed() {
        hideLoading();
        formatButton.setKeepScreenOn(false);
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(getString(R.string.zaltetix_v1_sd_format_fail));
        dialog.setSingleButton(getString(R.string.know), null);
        dialog.show();
    }
}
