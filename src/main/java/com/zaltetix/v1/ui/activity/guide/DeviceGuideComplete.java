/*
 * Last guide step: pressing Next saves the device for the guide user, sends the first-run flag
 * "FALSE" through FirstRunFlagApi, and then opens the device and leaves the guide. The request's
 * result is only logged. A true reply, a false reply and a failure all end in openDeviceAndExit.
 * The back button is hidden and Back is ignored, so the guide can only end here.
 */
package com.zaltetix.v1.ui.activity.guide;

import android.os.Bundle;
import android.view.View;

import com.mibetro.midrive.base.utils.Logger;
import com.zaltetix.v1.R;
import com.zaltetix.v1.api.ResultCallback;
import com.zaltetix.v1.api.request.FirstRunFlagApi;
import com.zaltetix.v1.db.DeviceDatabase;
import com.zaltetix.v1.util.DeviceBinder;

public class DeviceGuideComplete extends GuideBaseActivity {

    private DeviceDatabase deviceManager;
    private static final String logTag = DeviceGuideComplete.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maidrv1_activity_device_guide_step_complete);
        setTitle(R.string.zaltetix_v1_device_guide_step_complete_title);
        deviceManager = DeviceDatabase.getInstance(this);
        hideBackButton();
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFirstRunFlag();
            }
        });

    }

    /**
     * The device is saved before the request, so it stays saved even when the request fails. The
     * loading indicator stays up until either callback runs.
     */
    public void submitFirstRunFlag() {
        showLoading();
        deviceManager.saveDevice(getGuideUserId(), getDevice());
        FirstRunFlagApi flagApi = new FirstRunFlagApi(getApplicationContext(),
                new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean success) {
                        hideLoading();
                        if (success) {
                            Logger.debug(logTag, "ApiApkSetFirstRunFlag success");
                        } else {
                            Logger.debug(logTag, "ApiApkSetFirstRunFlag error");
                        }
                        openDeviceAndExit();
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        hideLoading();
                        Logger.debug(logTag, "ApiApkSetFirstRunFlag error:" + message);
                        openDeviceAndExit();
                    }
                }
        );
        // setFlag is the only call made on the request object, and it is given "FALSE".
        flagApi.setFlag("FALSE");
    }

    private void openDeviceAndExit() {
        // The device is opened before exitGuide, whichever way the request ended.
        DeviceBinder.openDevice(DeviceGuideComplete.this, getDevice().getMac());
        exitGuide(false);
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this step.
    }

}
