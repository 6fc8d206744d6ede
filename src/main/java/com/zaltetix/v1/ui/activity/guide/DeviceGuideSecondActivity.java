/*
 * Second guide screen: tapping next starts a DeviceCheckTask in the background and opens
 * DeviceGuideThirdActivity, which gets the guide's user id and device through the base class's
 * newIntent.
 */
package com.zaltetix.v1.ui.activity.guide;

import android.os.Bundle;
import android.view.View;

import com.zaltetix.v1.R;
import com.zaltetix.v1.api.request.DeviceCheckTask;
import com.zaltetix.v1.api.ResultCallback;

public class DeviceGuideSecondActivity extends GuideBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.maidrv1_activity_device_guide_step_two);
        setTitle(R.string.zaltetix_v1_device_guide_step_two_title);
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkDevice returns as soon as the task is started, so the third screen opens
                // whatever the check reports later.
                checkDevice();
                startActivity(newIntent(DeviceGuideThirdActivity.class));
            }
        });
    }

    private void checkDevice() {
        DeviceCheckTask task = new DeviceCheckTask(this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {

            }

            @Override
            public void onFailure(int errorCode, String msg) {

            }
        });
        task.execute();
    }
}
