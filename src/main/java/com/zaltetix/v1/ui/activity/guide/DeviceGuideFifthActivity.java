/*
 * Fifth guide step: plays a looping pulse on an icon and, when Next is pressed, decides whether
 * the camera angle check can run. The loop alternates two parts. startIconAnimation pulses the
 * icon, and when its second stage ends, startDiffuseAnimations sends three staggered circles
 * outward. The end of the third circle starts the icon pulse again. Next reads
 * MainActivity.streamUrl and currentMode, which earlier guide steps fill in.
 */
package com.zaltetix.v1.ui.activity.guide;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.zaltetix.v1.R;
import com.zaltetix.v1.ui.activity.MainActivity;

public class DeviceGuideFifthActivity extends GuideBaseActivity {

    private View diffuseCircle1, diffuseCircle2, diffuseCircle3;
    private ImageView icon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maidrv1_activity_device_guide_step_five);
        setTitle(R.string.zaltetix_v1_device_guide_step_five_title);
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The angle check needs both a stream URL and a supported mode. If either is
                // missing, the skip dialog is shown and the completion step is started in the same
                // click.
                if ( TextUtils.isEmpty(MainActivity.streamUrl) ||!MainActivity.isSupportedMode(MainActivity.currentMode)) {
                    showExitDialog(getString(R.string.zaltetix_v1_device_guide_skip_camera_angle_check));
                    startActivity(newIntent(DeviceGuideComplete.class));
                } else {
                    startActivity(newIntent(DeviceCameraAngleCheckActivity.class));
                }
            }
        });
        initViews();
    }

    private void initViews() {
        icon = (ImageView) findViewById(R.id.icon);
        diffuseCircle1 = findViewById(R.id.dffuse_circle_1);
        diffuseCircle2 = findViewById(R.id.dffuse_circle_2);
        diffuseCircle3 = findViewById(R.id.dffuse_circle_3);
        startIconAnimation(icon);
    }

    /**
     * Four scale stages about the icon's centre share one set and are timed by start offsets: up
     * to 1.03 over 0 to 800 ms, down to 0.98 over 800 to 1400 ms, up to 1.02 over 1400 to 1800 ms,
     * and down to 0.98 over 1800 to 2200 ms.
     */
    private void startIconAnimation(View v) {
        AnimationSet iconAnimationSet = new AnimationSet(true);
        Animation scaleUp = new ScaleAnimation(1f, 1.03f, 1f, 1.03f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleUp.setDuration(800);
        Animation scaleDown1 = new ScaleAnimation(1f, 0.98f, 1f, 0.98f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleDown1.setStartOffset(800);
        scaleDown1.setDuration(600);
        // The end of the second stage, at about 1400 ms, starts the circles while the icon is
        // still running its last two stages.
        scaleDown1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startDiffuseAnimations();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        Animation scaleUp2 = new ScaleAnimation(1f, 1.02f, 1f, 1.02f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleUp2.setStartOffset(1400);
        scaleUp2.setDuration(400);

        Animation scaleDown2 = new ScaleAnimation(1f, 0.98f, 1f, 0.98f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleDown2.setStartOffset(1800);
        scaleDown2.setDuration(400);

        // fillAfter keeps each finished stage's end scale, so within the set the stages multiply
        // rather than snap back. By 2200 ms the icon is at about 1.03 × 0.98 × 1.02 × 0.98 ≈ 1.009
        // of its size.
        scaleUp.setFillAfter(true);
        scaleDown1.setFillAfter(true);
        scaleUp2.setFillAfter(true);
        scaleDown2.setFillAfter(true);

        iconAnimationSet.addAnimation(scaleUp);
        iconAnimationSet.addAnimation(scaleDown1);
        iconAnimationSet.addAnimation(scaleUp2);
        iconAnimationSet.addAnimation(scaleDown2);

        v.startAnimation(iconAnimationSet);

    }

    /**
     * The circles start at 0, 300 and 600 ms, each running 1600 ms, so the third ends about 2200
     * ms after the first starts. Adding the 1400 ms before the circles, one full cycle takes about
     * 3600 ms.
     */
    private void startDiffuseAnimations() {
        animateCircle(diffuseCircle1, 1600, 1);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateCircle(diffuseCircle2, 1600, 1);
            }
        }, 300);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateCircle(diffuseCircle3, 1600, 1);
            }
        }, 600);
    }

    /**
     * Grows the circle from scale from to 1.6 about its centre while fading alpha from 1 to 0.1.
     * The circle is visible only while the set runs, and clearAnimation first drops any animation
     * still on the view.
     */
    private void animateCircle(final View circle, int duration, float from) {
        circle.clearAnimation();
        AnimationSet diffuseAnimationSet = new AnimationSet(true);
        Animation scale = new ScaleAnimation(from, 1.6f, from, 1.6f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        Animation alpha = new AlphaAnimation(1f, 0.1f);

        diffuseAnimationSet.addAnimation(scale);
        diffuseAnimationSet.addAnimation(alpha);
        diffuseAnimationSet.setDuration(duration);
        diffuseAnimationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                circle.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                circle.setVisibility(View.INVISIBLE);

                // Only the third circle restarts the icon pulse, so the loop advances once per
                // cycle instead of three times.
                if (circle.getId() == R.id.dffuse_circle_3) {
                    startIconAnimation(icon);
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        circle.startAnimation(diffuseAnimationSet);
    }

}
