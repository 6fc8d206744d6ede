/*
 * Fourth guide step: Next opens the fifth step, while a frame animation on the icon loops through
 * the handler. Each cycle waits 400 ms, plays the drawable once, plays it a second time, and then
 * waits 400 ms again.
 */
package com.zaltetix.v1.ui.activity.guide;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zaltetix.v1.R;

public class DeviceGuideFourthActivity extends GuideBaseActivity {

    private ImageView iconView;
    private AnimationDrawable blueAnim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maidrv1_activity_device_guide_step_four);
        setTitle(R.string.zaltetix_v1_device_guide_step_three_title);
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(newIntent(DeviceGuideFifthActivity.class));
            }
        });
        initViews();
    }

    private void initViews() {
        iconView = (ImageView) findViewById(R.id.icon_anim);
        blueAnim = (AnimationDrawable) getResources().getDrawable(R.drawable.maidrv1_device_blue_anim);
        scheduleAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The loop alternates between this method and playAnimation. Step 0 plays and chains to step
     * 1, and step 1 plays and then returns here for the 400 ms wait.
     */
    private void scheduleAnimation() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playAnimation(0);
            }
        }, 400);
    }

    private void playAnimation(final int step) {
        // AnimationDrawable.start does nothing while the animation is running, so it is stopped
        // first so that each play begins at the first frame.
        if (blueAnim.isRunning()) {
            blueAnim.stop();
        }
        iconView.setImageDrawable(blueAnim);
        blueAnim.start();
        // The delay is the sum of all frame durations, which is one full pass. If the frames total
        // 1000 ms, one cycle is 400 + 1000 + 1000 = 2400 ms.
        int duration = 0;
        for (int i = 0; i < blueAnim.getNumberOfFrames(); i++) {
            duration += blueAnim.getDuration(i);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (step == 0) {
                    playAnimation(1);
                } else {
                    scheduleAnimation();
                }
            }
        }, duration);
    }
}
