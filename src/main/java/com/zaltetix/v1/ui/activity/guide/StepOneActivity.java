/*
 * First guide step: it shows a looping breathing-light animation on the icon. On next it asks for
 * coarse and fine location permission before opening StepTwoActivity with the guide's user id and
 * device.
 */
package com.zaltetix.v1.ui.activity.guide;

import android.Manifest;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.mibetro.midrive.base.callback.PermissionCallback;
import com.zaltetix.v1.R;

public class StepOneActivity extends GuideBaseActivity {

    private ImageView iconView;

    private AnimationDrawable breatheAnimation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.maidrv1_activity_guide_step_one);
        setTitle(R.string.zaltetix_v1_guide_step_one_title);
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // StepTwoActivity reads the SSID of the connected network, which recent Android
                // versions report only to apps that hold location permission.
                requestPermissions();
            }
        });

        initViews();
    }

    private void requestPermissions() {
        PermissionCallback callback = new PermissionCallback() {
            @Override
            public void onGranted() {
                startActivity(newIntent(StepTwoActivity.class));
            }
        };
        // Both callbacks open step two, so the guide continues whichever one requestPermission
        // calls.
        requestPermission(callback, new PermissionCallback() {
            @Override
            public void onGranted() {
                startActivity(newIntent(StepTwoActivity.class));
            }
        }, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void initViews() {
        iconView = (ImageView) findViewById(R.id.icon_anim);
        breatheAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.maidrv1_device_breathe_light_blue_anim);

        playAnimation();
    }

    private void playAnimation() {
        // start does nothing while the drawable is running, so it is stopped first to restart from
        // the first frame.
        if (breatheAnimation.isRunning()) {
            breatheAnimation.stop();
        }
        iconView.setImageDrawable(breatheAnimation);
        breatheAnimation.start();

        // The replay is posted after one full run, the sum of every frame's duration. With frames
        // of 100 ms and 300 ms the animation restarts every 400 ms, with no pause between runs.
        int duration = 0;
        for (int i=0; i<breatheAnimation.getNumberOfFrames(); i++) {
            duration += breatheAnimation.getDuration(i);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playAnimation();
            }
        }, duration);
    }
}
