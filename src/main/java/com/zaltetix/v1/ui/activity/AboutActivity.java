/*
 * Shows the device's firmware version and its release date, both read from the extras of the
 * launching intent. Each text view is filled only when its extra is present, so a missing value
 * leaves whatever text the layout already holds.
 */
package com.zaltetix.v1.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.zaltetix.v1.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutActivity extends BaseDeviceActivity {

    private TextView versionNameView;
    private TextView versionDateView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maidrv1_activity_about);
        setTitle(R.string.zaltetix_v1_about_title);

        versionNameView = (TextView) findViewById(R.id.version_name);
        versionDateView = (TextView) findViewById(R.id.version_date);

        String version = getIntent().getStringExtra("version");
        // A missing extra yields 0, and the date branch below treats any value not above 0 as
        // absent.
        long versionDate = getIntent().getLongExtra("versionDate", 0);

        if (!TextUtils.isEmpty(version)) {
            versionNameView.setText(getString(R.string.zaltetix_v1_device_version, version));
        }
        if (versionDate > 0) {
            // The extra is read as milliseconds since the epoch and formatted in the phone's
            // default time zone, so one value can show a different day in different zones.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
            versionDateView.setText(getString(R.string.zaltetix_v1_device_version_date, sdf.format(new Date(versionDate))));
        }
    }
}
