/*
 * Third guide screen, second variant: it replays a breathing-light AnimationDrawable on the icon
 * in a fixed rhythm, and next opens DeviceGuideFourthActivity. scheduleAnimation and playAnimation
 * call each other through the shared handler. The loop waits 400 ms, plays with step 0, plays
 * again with step 1 after one full run, then goes back to the wait.
 */
package com.zaltetix.v1.ui.activity.guide;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zaltetix.v1.R;

public class DeviceGuideThird2Activity extends GuideBaseActivity {

    private View textView;

    private ImageView iconView;

    private AnimationDrawable breatheAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.maidrv1_activity_device_guide_step_three_2);
        setTitle(R.string.zaltetix_v1_device_guide_step_three_title);
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(newIntent(DeviceGuideFourthActivity.class));
            }
        });

        initViews();
    }

    private void initViews() {
        textView = findViewById(R.id.text2);
        iconView = (ImageView) findViewById(R.id.icon_anim);
        breatheAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.maidrv1_device_breathe_light_green_anim);

        scheduleAnimation();
    }

    private void scheduleAnimation() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playAnimation(0);
            }
        }, 400);
    }

    // Plays the animation twice in a row, then pauses before repeating
    private void playAnimation(final int step) {
        // AnimationDrawable.start has no effect while the animation is running, so stopping it
        // first makes each call restart from the first frame.
        if (breatheAnimation.isRunning()) {
            breatheAnimation.stop();
        }
        iconView.setImageDrawable(breatheAnimation);
        breatheAnimation.start();

        // One full run lasts the sum of all frame durations. With frames of 100, 200 and 300 ms a
        // run takes 600 ms, so a whole cycle is 400 + 600 + 600 = 1600 ms.
        int duration = 0;
        for (int i=0; i<breatheAnimation.getNumberOfFrames(); i++) {
            duration += breatheAnimation.getDuration(i);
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
