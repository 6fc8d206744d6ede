/*
 * Shows the update notes for the current device's model and uploads the firmware file. onCreate
 * fetches the OtaInfo from MstarDeviceManager and enables the button only when that info exists
 * and its file is on disk. upgrade then locks the button, keeps the screen on and runs a
 * FirmwareUploadRequest. Its callback either confirms and closes the screen, or re-enables the
 * button for another try.
 */
package com.zaltetix.v1.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.zaltetix.v1.MstarDeviceManager;
import com.zaltetix.v1.R;
import com.zaltetix.v1.api.ResultCallback;
import com.zaltetix.v1.api.request.FirmwareUploadRequest;
import com.zaltetix.v1.model.OtaInfo;
import com.zaltetix.v1.ui.adapter.OtaAdapter;

import java.io.File;

/**
 * The firmware update for this device's model: what it brings, and a button that sends the
 * firmware file to the camera, which installs it and restarts.
 */
public class FWUpgradeActivity extends BaseDeviceActivity {
    private OtaInfo otaInfo;
    private View upgradeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maidrv1_activity_fw_upgrade);
        setTitle(R.string.zaltetix_v1_ota);
        // May be null when no update is stored for this model; the adapter receives it either way.
        otaInfo = MstarDeviceManager.getInstance(this).getOtaInfo(getModel());
        RecyclerView list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new OtaAdapter(this, otaInfo, getDevice()));
        upgradeButton = findViewById(R.id.upgrade);
        // The null check must come first, because getFile is called on otaInfo; an info whose file
        // is gone still leaves the button disabled.
        upgradeButton.setEnabled(otaInfo != null && new File(otaInfo.getFile()).exists());
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgrade();
            }
        });
    }

    private void upgrade() {
        showLoadingDialog(getString(R.string.zaltetix_v1_fw_upgrading));
        // Disabled for the whole upload so that a second tap cannot start another request; only
        // onError enables it again.
        upgradeButton.setEnabled(false);
        // Keeps the display awake while the upload runs; both outcomes clear it.
        upgradeButton.setKeepScreenOn(true);
        new FirmwareUploadRequest(this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean accepted) {
                hideLoading();
                upgradeButton.setKeepScreenOn(false);
                if (accepted) {
                    MessageDialog dialog = new MessageDialog(FWUpgradeActivity.this);
                    dialog.setMessage(getString(R.string.zaltetix_v1_fw_upgrade_success));
                    dialog.setSingleButton(getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // On success the button stays disabled, and the screen ends once the
                            // user confirms.
                            finish();
                        }
                    });
                    dialog.show();
                } else {
                    // A refused upload takes the same path as a failed one, with no code or
                    // message.
                    onError(0, null);
                }
            }

            @Override
            public void onError(int code, String message) {
                hideLoading();
                upgradeButton.setKeepScreenOn(false);
                upgradeButton.setEnabled(true);
                showMessage(getString(R.string.zaltetix_v1_fw_upgrade_fail));
            }
        }).execute(new File(otaInfo.getFile()));
    }
}
