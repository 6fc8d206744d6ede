/*
 * First guide step: pressing Next starts a chain of device requests and at once opens the second
 * step without waiting for them. The chain looks up the stream type to set MainActivity.streamUrl,
 * then reads the recording status. If that mode is unsupported, it switches the device to video
 * mode, and it stores the resulting mode in MainActivity.currentMode. Failures and null replies
 * end the chain quietly, with no retries. Later steps read the stored values, and the fifth step
 * skips the camera check when they are unusable.
 */
package com.zaltetix.v1.ui.activity.guide;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zaltetix.v1.R;
import com.zaltetix.v1.api.ResultCallback;
import com.zaltetix.v1.api.request.RecordStatusRequest;
import com.zaltetix.v1.api.request.StreamTypeRequest;
import com.zaltetix.v1.api.request.VideoModeRequest;
import com.zaltetix.v1.device.DeviceAddress;
import com.zaltetix.v1.model.CarDVRecordStatus;
import com.zaltetix.v1.ui.activity.MainActivity;

public class DeviceGuideFristActivity extends GuideBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maidrv1_activity_device_guide_step_one);
        setTitle(R.string.zaltetix_v1_device_guide_step_one_title);
        // With the back button hidden and onBackPressed ignored, this step can only be left
        // through Next.
        hideBackButton();
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The requests run in the background, so they may still be pending when the second
                // step appears.
                loadStreamUrl();
                startActivity(newIntent(DeviceGuideSecondActivity.class));
            }
        });
    }

    public void loadStreamUrl() {
        final String address = DeviceAddress.getHost(this);
        // The requests get the application context rather than this activity, since they may
        // finish after the next step is on screen.
        final Context context = getApplicationContext();
        StreamTypeRequest request = new StreamTypeRequest(context, new ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer type) {
                // The MJPEG default is stored before the null check, so any reply, even a null
                // type, leaves at least that URL. Only types 1 to 4 replace it with an RTSP path,
                // and a null type stops the chain before the status read.
                MainActivity.streamUrl = "http://" + address + "/cgi-bin/liveMJPEG";
                if (type != null) {
                    try {
                        switch (type) {
                            case 1:
                                MainActivity.streamUrl = "rtsp://" + address + "/liveRTSP/av1";
                                break;
                            case 2:
                                MainActivity.streamUrl = "rtsp://" + address + "/liveRTSP/v1";
                                break;
                            case 3:
                                MainActivity.streamUrl = "rtsp://" + address + "/liveRTSP/av2";
                                break;
                            case 4:
                                MainActivity.streamUrl = "rtsp://" + address + "/liveRTSP/av4";
                                break;
                            default:
                                break;

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    checkRecordStatus(context);
                }
            }

            @Override
            public void onFailure(int code, String message) {

            }
        });
        request.execute();
    }

    private void checkRecordStatus(final Context context) {
        RecordStatusRequest recordStatusRequest = new RecordStatusRequest(context, new ResultCallback<CarDVRecordStatus>() {
            @Override
            public void onSuccess(CarDVRecordStatus status) {
                // A null status ends the chain. A supported mode is stored directly, and any other
                // mode first goes through switchToVideoMode.
                if (status != null) {
                    if (MainActivity.isSupportedMode(status.getMode())) {
                        applyRecordStatus(status);
                    } else {
                        switchToVideoMode(context, status);
                    }
                }
            }

            @Override
            public void onFailure(int code, String message) {

            }
        });
        recordStatusRequest.execute();
    }

    private void switchToVideoMode(Context context, final CarDVRecordStatus status) {
        VideoModeRequest request = new VideoModeRequest(context, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
                // Only a true reply marks the status "VIDEO" and stores it; a false reply or a
                // failure leaves currentMode as it was.
                if (success) {
                    status.setMode("VIDEO");
                    applyRecordStatus(status);
                }
            }

            @Override
            public void onFailure(int code, String message) {

            }
        });
        request.execute();
    }

    /**
     * This version only stores the mode and, for "Videomode", sets previousMode to "VIDEO". Unlike
     * the method of the same name in DeviceCameraAngleCheckActivity, nothing is loaded or played.
     */
    public void applyRecordStatus(CarDVRecordStatus status) {
        MainActivity.currentMode = status.getMode();
        if (MainActivity.currentMode.equals("Videomode")) {
            MainActivity.previousMode = "VIDEO";
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this step.
    }

}
