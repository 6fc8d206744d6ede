/*
 * Third guide screen: it cycles the device icon through green, blue and red pictures, four seconds
 * each, and enables only the text view that matches the current colour. showGreen, showBlue and
 * showRed each post the next one on the shared handler, so once started the loop runs green, blue,
 * red, green again with a 12 second period. Next opens DeviceGuideThird2Activity.
 */
package com.zaltetix.v1.ui.activity.guide;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zaltetix.v1.R;

public class DeviceGuideThirdActivity extends GuideBaseActivity {

    private View textView2, textView3, textView4;

    private ImageView iconView;

    private Drawable greenDrawable, blueDrawable, redDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.maidrv1_activity_device_guide_step_three);
        setTitle(R.string.zaltetix_v1_device_guide_step_three_title);
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(newIntent(DeviceGuideThird2Activity.class));
            }
        });

        initViews();
    }

    /**
     * The three static pictures are loaded once here; the colour methods only swap which one the
     * icon shows.
     */
    private void initViews() {
        textView2 = findViewById(R.id.text2);
        textView3 = findViewById(R.id.text3);
        textView4 = findViewById(R.id.text4);
        iconView = (ImageView) findViewById(R.id.icon_anim);
        greenDrawable = getResources().getDrawable(R.mipmap.maidrv1_ic_device_green_anim_06);
        blueDrawable = getResources().getDrawable(R.mipmap.maidrv1_ic_device_blue_anim_06);
        redDrawable = getResources().getDrawable(R.mipmap.maidrv1_ic_device_red_anim_06);

        textView2.setEnabled(true);
        textView3.setEnabled(false);
        textView4.setEnabled(false);
        // This starts the loop, and the first colour change comes 4000 ms later.
        showGreen();
    }

    /**
     * Each colour method leaves exactly one of the three text views enabled, so their enabled
     * state always follows the icon colour.
     */
    private void showGreen() {
        iconView.setImageDrawable(greenDrawable);
        textView2.setEnabled(true);
        textView3.setEnabled(false);
        textView4.setEnabled(false);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showBlue();
            }
        }, 4000);
    }

    private void showBlue() {
        iconView.setImageDrawable(blueDrawable);
        textView2.setEnabled(false);
        textView3.setEnabled(true);
        textView4.setEnabled(false);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showRed();
            }
        }, 4000);
    }

    private void showRed() {
        iconView.setImageDrawable(redDrawable);
        textView2.setEnabled(false);
        textView3.setEnabled(false);
        textView4.setEnabled(true);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showGreen();
            }
        }, 4000);
    }
}
