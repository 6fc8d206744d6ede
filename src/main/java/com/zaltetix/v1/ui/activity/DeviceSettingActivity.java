/*
 * Shows a list of a connected device's settings, lets the user change them, and writes each change
 * back to the device through tasks that report to a ResultCallback. On resume the activity loads
 * the timestamp, then the Wi-Fi password, then the menu settings; each step starts the next
 * whether it succeeded or failed. The last step copies the settings into the stored device record
 * and redraws the list. Rows come from menuItemIds, a list of row ids that SettingItemViewHolder
 * maps to labels, values and click actions, so an adapter position and a row id are not the same
 * number. Choice rows open a ListDialog built from parallel name and value string arrays; a
 * changed choice is sent to the device and, only on success, stored in menuSettings before that
 * one row is redrawn.
 */
package com.zaltetix.v1.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibetro.midrive.base.ui.view.ListDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.zaltetix.v1.R;
import com.zaltetix.v1.api.ResultCallback;
import com.zaltetix.v1.api.request.DeviceCheckTask;
import com.zaltetix.v1.api.task.FactoryResetTask;
import com.zaltetix.v1.api.request.MenuSettingsTask;
import com.zaltetix.v1.api.task.SetApkMicTask;
import com.zaltetix.v1.api.task.SetApkPwrOnWifiTask;
import com.zaltetix.v1.api.task.SetApkRecQualityTask;
import com.zaltetix.v1.api.task.SetApkSpeechSensTask;
import com.zaltetix.v1.api.task.SetApkVolTask;
import com.zaltetix.v1.api.task.SetGSensorTask;
import com.zaltetix.v1.api.request.TimestampTask;
import com.zaltetix.v1.api.task.WifiPassportTask;
import com.zaltetix.v1.util.DeviceBinder;
import com.zaltetix.v1.model.CarDVTimestamp;
import com.zaltetix.v1.model.DBDevice;
import com.zaltetix.v1.model.MenuSettings;
import com.zaltetix.v1.ui.activity.guide.DeviceCameraAngleCheckActivity;
import com.zaltetix.v1.view.WifiPassportDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Calls inherited helpers (getDevice, refreshDevice, handler, showLoading, hideLoading,
 * showMessage, createIntent). In this code each showLoading call is paired with a hideLoading call
 * in the callback of the task it starts.
 */
public class DeviceSettingActivity extends BaseDeviceActivity {

    private RecyclerView recyclerView;
    private SettingAdapter adapter;
    /**
     * Null until loadMenuSettings gets a non-null result. While it is null, every choice row shows
     * "----" and has no click listener. The save methods dereference it, and they can only be
     * reached from rows that are clickable once it is set.
     */
    private MenuSettings menuSettings;
    /**
     * Null until a TimestampTask returns one; a later null result keeps the earlier value. Row 7
     * is clickable only while this is non-null, which the setTimestampToNow path relies on.
     */
    private CarDVTimestamp timestamp;
    /**
     * Holds whatever WifiPassportTask returned, including null or empty. onResume restarts the
     * chain at the password step while this is null or empty.
     */
    private String wifiPassport;

    /**
     * Each ...Names array holds display text and the matching ...Values array holds what is sent
     * to or read from the device, index for index: values[i] is shown as names[i]. The indexOf
     * methods search the values array and bind uses the resulting index on the names array, so
     * paired arrays must stay aligned.
     */
    private String[] apkPwrOnWifiNames;
    private String[] apkPwrOnWifiValues;
    private String[] apkVideoQualityNames;
    private String[] apkVideoQualityValues;
    private String[] gsensorNames;
    private String[] gsensorValues;
    private String[] resolutionNames;
    private String[] resolutionValues;
    private String[] lcdPowerNames;

    private String[] lcdPowerValues;
    private String[] apkMicNames;
    private String[] apkMicValues;
    private String[] apkVolNames;
    private String[] apkVolValues;
    private String[] apkSpeechSenserNames;
    private String[] apkSpeechSenserValues;

    /**
     * Row ids in display order. An adapter position is an index into this list, and bind and
     * onClick switch on the id stored at that index rather than on the position itself.
     */
    private List<Integer> menuItemIds = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maidrv1_activity_setting);
        setTitle(getString(R.string.zaltetix_v1_setting));

        // Ids 0, 1, 2, 4 and 5 always come first. Speech sensitivity (6) and then video quality
        // (3) are added only when the firmware allows them, so with both present row 6 sits before
        // row 3. The fixed ids 7 to 11 follow. That gives 12 rows with both features and 10 with
        // neither, in which case position 5 holds id 7.
        menuItemIds.add(0);
        menuItemIds.add(1);
        menuItemIds.add(2);
        menuItemIds.add(4);
        menuItemIds.add(5);
        // The version is read once, from the stored device record, when the activity is created.
        // The row set therefore stays fixed for this activity even if applyMenuSettings later
        // writes a newer version into the record.
        String fwVersion = getDevice().getFWversion();
        if (DeviceBinder.supportsSpeechSens(fwVersion)) {
            menuItemIds.add(6);
        }
        if (DeviceBinder.supportsVideoQuality(fwVersion)) {
            menuItemIds.add(3);
        }
        menuItemIds.add(7);
        menuItemIds.add(8);
        menuItemIds.add(9);
        menuItemIds.add(10);
        menuItemIds.add(11);
        // The arrays are read once here. bind and onClick index into them using positions returned
        // by the indexOf methods or chosen in a dialog.
        resolutionNames = getResources().getStringArray(R.array.resolution_names);
        resolutionValues = getResources().getStringArray(R.array.resolution_values);
        gsensorNames = getResources().getStringArray(R.array.gsensor_names);
        gsensorValues = getResources().getStringArray(R.array.gsensor_values);

        lcdPowerNames = getResources().getStringArray(R.array.lcd_power_names);
        lcdPowerValues = getResources().getStringArray(R.array.lcd_power_values);

        apkPwrOnWifiNames = getResources().getStringArray(R.array.apk_pwr_On_wifi_names);
        apkPwrOnWifiValues = getResources().getStringArray(R.array.apk_pwr_On_wifi_values);

        apkMicNames = getResources().getStringArray(R.array.apk_mic_names);
        apkMicValues = getResources().getStringArray(R.array.apk_mic_values);

        apkVolNames = getResources().getStringArray(R.array.apk_vol_names);
        apkVolValues = getResources().getStringArray(R.array.apk_vol_values);

        apkVideoQualityNames = getResources().getStringArray(R.array.apk_video_quality_names);
        apkVideoQualityValues = getResources().getStringArray(R.array.apk_video_quality_values);

        apkSpeechSenserNames = getResources().getStringArray(R.array.apk_speech_senser_names);
        apkSpeechSenserValues = getResources().getStringArray(R.array.apk_speech_senser_values);

        // initViews runs after menuItemIds is filled, so the adapter's first getItemCount already
        // sees the full row list.
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Timestamp, wifi password and menu settings load in a chain; resume at the first one missing.
        if (timestamp == null) {
            // One loading indicator covers the whole chain; only the loadMenuSettings callbacks
            // hide it. The first task is posted through handler with a 400 ms delay rather than
            // started directly inside onResume.
            showLoading();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadTimestamp();
                }
            }, 400L);
        } else {
            // The timestamp is already known, so the chain restarts at the password step, which
            // still runs loadMenuSettings afterwards.
            if (TextUtils.isEmpty(wifiPassport)) {
                showLoading();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadWifiPassport();
                    }
                }, 400L);
            } else {
                // When all three values are present, nothing is reloaded and the list keeps
                // showing the settings from the earlier load.
                if (menuSettings == null) {
                    showLoading();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadMenuSettings();
                        }
                    }, 400L);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Step one of the load chain. A success with a null result and any error both leave timestamp
     * as it was and go on to loadWifiPassport, so a failure here never stops the later steps.
     */
    public void loadTimestamp() {
        new TimestampTask(this, new ResultCallback<CarDVTimestamp>() {
            @Override
            public void onSuccess(CarDVTimestamp timestamp) {
                if (timestamp != null) {
                    DeviceSettingActivity.this.timestamp = timestamp;
                }
                loadWifiPassport();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                loadWifiPassport();
            }
        }).execute();
    }

    /**
     * Step two. A success stores the result as is, even null or empty, and both outcomes continue
     * to loadMenuSettings. This task is started with send() rather than execute().
     */
    public void loadWifiPassport() {
        new WifiPassportTask(this, new ResultCallback<String>() {
            @Override
            public void onSuccess(String passport) {
                wifiPassport = passport;
                loadMenuSettings();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                loadMenuSettings();
            }
        }).send();
    }

    /**
     * Last step; it hides the indicator shown in onResume. A non-null result replaces
     * menuSettings, and applyMenuSettings pushes it into the device record and redraws every row.
     * A null result or an error shows the connection error and keeps any earlier menuSettings.
     */
    public void loadMenuSettings() {
        new MenuSettingsTask(this, new ResultCallback<MenuSettings>() {
            @Override
            public void onSuccess(MenuSettings menuSettings) {
                hideLoading();
                if (menuSettings != null) {
                    DeviceSettingActivity.this.menuSettings = menuSettings;
                    applyMenuSettings();
                } else {
                    showMessage(getString(R.string.zaltetix_v1_connect_device_error));
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                hideLoading();
                showMessage(getString(R.string.zaltetix_v1_connect_device_error));
            }
        }).execute();
    }

    /**
     * Sends the new G-sensor value. Only after the device accepts it is menuSettings updated and
     * the row at position redrawn, so a refusal leaves the list showing the old choice. position
     * is the adapter position of the tapped row. The stored device record is not changed here; it
     * changes only on a later applyMenuSettings.
     */
    public void saveGSensor(final String value, final int position) {
        showLoading();
        new SetGSensorTask(this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
                hideLoading();
                if (success) {
                    menuSettings.setGSensor(value);
                    adapter.notifyItemChanged(position);
                    showMessage(getString(R.string.zaltetix_v1_setting_success));
                } else {
                    showMessage(getString(R.string.zaltetix_v1_setting_error));
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                hideLoading();
                showMessage(getString(R.string.zaltetix_v1_setting_error));
            }
        }).sendValue(value);
    }


    /**
     * Same flow as saveGSensor, for the Wi-Fi-at-power-on row (id 0): local state and the row
     * change only when the device reports success.
     */
    public void saveApkPwrOnWifi(final String value, final int position) {
        showLoading();
        new SetApkPwrOnWifiTask(this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
                hideLoading();
                if (success) {
                    menuSettings.setApkPwrOnWifi(value);
                    adapter.notifyItemChanged(position);
                    showMessage(getString(R.string.zaltetix_v1_setting_success));
                } else {
                    showMessage(getString(R.string.zaltetix_v1_setting_error));
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                hideLoading();
                showMessage(getString(R.string.zaltetix_v1_setting_error));
            }
        }).sendValue(value);
    }
    /**
     * Same flow as saveGSensor, for the microphone row (id 4).
     */
    public void saveApkGetMic(final String value, final int position) {
        showLoading();
        new SetApkMicTask(this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
                hideLoading();
                if (success) {
                    menuSettings.setApkGetMic(value);
                    adapter.notifyItemChanged(position);
                    showMessage(getString(R.string.zaltetix_v1_setting_success));
                } else {
                    showMessage(getString(R.string.zaltetix_v1_setting_error));
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                hideLoading();
                showMessage(getString(R.string.zaltetix_v1_setting_error));
            }
        }).sendValue(value);
    }

    /**
     * Same flow as saveGSensor, for the video quality row (id 3), which exists only when the
     * firmware allows it.
     */
    public void saveApkRecQuality(final String value, final int position) {
        showLoading();
        new SetApkRecQualityTask(this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
                hideLoading();
                if (success) {
                    menuSettings.setApkRecQuality(value);
                    adapter.notifyItemChanged(position);
                    showMessage(getString(R.string.zaltetix_v1_setting_success));
                } else {
                    showMessage(getString(R.string.zaltetix_v1_setting_error));
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                hideLoading();
                showMessage(getString(R.string.zaltetix_v1_setting_error));
            }
        }).sendValue(value);
    }

    /**
     * Same flow as saveGSensor, for the speech sensitivity row (id 6), which exists only when the
     * firmware allows it.
     */
    public void saveApkGetSpeechSens(final String value, final int position) {
        showLoading();
        new SetApkSpeechSensTask(this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
                hideLoading();
                if (success) {
                    menuSettings.setApkGetSpeechSens(value);
                    adapter.notifyItemChanged(position);
                    showMessage(getString(R.string.zaltetix_v1_setting_success));
                } else {
                    showMessage(getString(R.string.zaltetix_v1_setting_error));
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                hideLoading();
                showMessage(getString(R.string.zaltetix_v1_setting_error));
            }
        }).sendValue(value);
    }

    /**
     * Same flow as saveGSensor, for the volume row (id 5).
     */
    public void saveApkGetVol(final String value, final int position) {
        showLoading();
        new SetApkVolTask(this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
                hideLoading();
                if (success) {
                    menuSettings.setApkGetVol(value);
                    adapter.notifyItemChanged(position);
                    showMessage(getString(R.string.zaltetix_v1_setting_success));
                } else {
                    showMessage(getString(R.string.zaltetix_v1_setting_error));
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                hideLoading();
                showMessage(getString(R.string.zaltetix_v1_setting_error));
            }
        }).sendValue(value);
    }

    /**
     * DeviceCheckTask sends the phone's clock to the device. Only when the device takes it is the
     * local timestamp overwritten with the phone's clock. This is reached only from row 7, which
     * is clickable only while timestamp is non-null.
     */
    public void setTimestampToNow(final int position) {
        showLoading();
        new DeviceCheckTask(this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
                hideLoading();
                // The local copy takes the phone's clock at the moment the response arrives, not a
                // time read back from the device.
                if (success) {
                    Calendar calendar = Calendar.getInstance();
                    // The pattern puts "-" between every field, so split gives exactly six strings
                    // in the order year, month, day, hour, minute, second. Every field except the
                    // year is zero-padded to two digits, and each string feeds the matching setter
                    // below.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                    String[] parts = dateFormat.format(calendar.getTime()).split("-");
                    timestamp.setYear(parts[0]);
                    timestamp.setMonth(parts[1]);
                    timestamp.setDay(parts[2]);
                    timestamp.setHour(parts[3]);
                    timestamp.setMinute(parts[4]);
                    timestamp.setSecond(parts[5]);
                    // Only this row is redrawn. The device record's timestamp is updated only when
                    // applyMenuSettings runs again.
                    adapter.notifyItemChanged(position);
                    showMessage(getString(R.string.zaltetix_v1_setting_success));
                } else {
                    showMessage(getString(R.string.zaltetix_v1_setting_error));
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                hideLoading();
                showMessage(getString(R.string.zaltetix_v1_setting_error));
            }
        }).execute();
    }

    /**
     * Shows the indicator and holds the screen on while the reset runs. Every callback path
     * releases the screen hold.
     */
    public void factoryReset() {
        showLoading();
        recyclerView.setKeepScreenOn(true);
        new FactoryResetTask(this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
                recyclerView.setKeepScreenOn(false);
                if (success) {
                    // After a successful reset, the indicator stays up for another 2000 ms before
                    // the result dialog appears. A refusal or an error hides it at once.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            MessageDialog dialog = new MessageDialog(DeviceSettingActivity.this);
                            dialog.setTitleText(getString(R.string.zaltetix_v1_set_factory_reset_success_title));
                            dialog.setMessage(getString(R.string.zaltetix_v1_set_factory_reset_success));
                            // No listener is attached to the single confirm button.
                            dialog.setSingleButton(getString(R.string.confirm), null);
                            dialog.show();
                        }
                    }, 2000);
                } else {
                    hideLoading();
                    showMessage(getString(R.string.zaltetix_v1_setting_error));
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                hideLoading();
                recyclerView.setKeepScreenOn(false);
                showMessage(getString(R.string.zaltetix_v1_setting_error));
            }
        }).send();
    }


    /**
     * Copies each non-empty field of menuSettings into the stored device record. Null or empty
     * fields are skipped so they don't overwrite values already stored. Mic and volume are not
     * among the copied fields. The timestamp is copied as getDate() only when it is known.
     * refreshDevice runs only when menuSettings exists, but the list is redrawn in every case.
     */
    public void applyMenuSettings() {
        if (menuSettings != null) {
            DBDevice device = getDevice();
            if (!TextUtils.isEmpty(menuSettings.getLCDPower())) {
                device.setLCDPower(menuSettings.getLCDPower());
            }
            if (!TextUtils.isEmpty(menuSettings.getGSensor())) {
                device.setGSensor(menuSettings.getGSensor());
            }
            if (!TextUtils.isEmpty(menuSettings.getFWversion())) {
                device.setFWversion(menuSettings.getFWversion());
            }
            if (menuSettings.getFWversionDate() != null) {
                device.setFWversionDate(menuSettings.getFWversionDate());
            }
            if (!TextUtils.isEmpty(menuSettings.getApkPwrOnWifi())) {
                device.setApkPwrOnWifi(menuSettings.getApkPwrOnWifi());
            }
            if (!TextUtils.isEmpty(menuSettings.getApkLanguage())) {
                device.setApkLanguage(menuSettings.getApkLanguage());
            }
            if (!TextUtils.isEmpty(menuSettings.getApkTFStatus())) {
                device.setApkTFStatus(menuSettings.getApkTFStatus());
            }
            if (!TextUtils.isEmpty(menuSettings.getApkEventStorageAvailable())) {
                device.setApkEventStorageAvailable(menuSettings.getApkEventStorageAvailable());
            }
            if (!TextUtils.isEmpty(menuSettings.getApkNormalStorageAvailable())) {
                device.setApkNormalStorageAvailable(menuSettings.getApkNormalStorageAvailable());
            }
            if (!TextUtils.isEmpty(menuSettings.getApkRecQuality())) {
                device.setApkRecQuality(menuSettings.getApkRecQuality());
            }
            if (!TextUtils.isEmpty(menuSettings.getApkGetSpeechSens())) {
                device.setApkGetSpeechSens(menuSettings.getApkGetSpeechSens());
            }
            if (timestamp != null) {
                device.setTimestamp(timestamp.getDate());
            }
            refreshDevice();
        }
        adapter.notifyDataSetChanged();
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The row count is fixed once onCreate has filled menuItemIds.
        recyclerView.setHasFixedSize(true);
        adapter = new SettingAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * One row view that is also its own click listener. onClick reads the row id from the holder's
     * current adapter position, so a recycled holder acts for whichever row it shows now.
     */
    public class SettingItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameText;
        TextView valueText;
        View arrowView;
        View dividerView;

        public SettingItemViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.name);
            valueText = (TextView) itemView.findViewById(R.id.value);
            arrowView = itemView.findViewById(R.id.list_arrow);
            dividerView = itemView.findViewById(R.id.divide);
        }

        /**
         * Maps the row id at position to a label and a value. Rows whose value comes from the
         * device show "----" and get no listener until the data exists. Each case sets or clears
         * the listener, so a recycled view never keeps the previous row's click behaviour.
         */
        public void bind(int position) {
            switch (menuItemIds.get(position)) {
                case 0:
                    nameText.setText(R.string.zaltetix_v1_wifi_setting);
                    // This row checks only for null. An unknown or empty value falls back to index
                    // 0 through indexOfApkPwrOnWifi, so the first name is shown.
                    if (menuSettings!=null&&menuSettings.getApkPwrOnWifi() != null) {
                        valueText.setText(apkPwrOnWifiNames[indexOfApkPwrOnWifi(menuSettings.getApkPwrOnWifi())]);
                        itemView.setOnClickListener(this);
                    } else {
                        valueText.setText("----");
                        itemView.setOnClickListener(null);
                    }
                    dividerView.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    nameText.setText(R.string.zaltetix_v1_wifi_passport_title);
                    valueText.setText("");
                    itemView.setOnClickListener(this);
                    dividerView.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    nameText.setText(R.string.zaltetix_v1_gsensor_title);
                    if (menuSettings != null&&!TextUtils.isEmpty(menuSettings.getGSensor())) {
                        // If the stored value is not in gsensorValues, indexOfGSensor returns 0
                        // and the first name is shown. The same fallback applies to rows 3 to 6.
                        valueText.setText(gsensorNames[indexOfGSensor(menuSettings.getGSensor())]);
                        itemView.setOnClickListener(this);
                    } else {
                        valueText.setText("----");
                        itemView.setOnClickListener(null);
                    }
                    dividerView.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    nameText.setText(R.string.zaltetix_v1_video_quality_title);
                    if (menuSettings != null &&!TextUtils.isEmpty(menuSettings.getApkRecQuality())) {
                        valueText.setText(apkVideoQualityNames[indexOfApkRecQuality(menuSettings.getApkRecQuality())]);
                        itemView.setOnClickListener(this);
                    } else {
                        valueText.setText("----");
                        itemView.setOnClickListener(null);
                    }
                    dividerView.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    nameText.setText(R.string.zaltetix_v1_audio_title);
                    if (menuSettings != null&&!TextUtils.isEmpty(menuSettings.getApkGetMic())) {
                        valueText.setText(apkMicNames[indexOfApkGetMic(menuSettings.getApkGetMic())]);
                        itemView.setOnClickListener(this);
                    } else {
                        valueText.setText("----");
                        itemView.setOnClickListener(null);
                    }
                    dividerView.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    nameText.setText(R.string.zaltetix_v1_volume_title);
                    if (menuSettings != null&&!TextUtils.isEmpty(menuSettings.getApkGetVol())) {
                        valueText.setText(apkVolNames[indexOfApkGetVol(menuSettings.getApkGetVol())]);
                        itemView.setOnClickListener(this);
                    } else {
                        valueText.setText("----");
                        itemView.setOnClickListener(null);
                    }
                    dividerView.setVisibility(View.VISIBLE);
                    break;
                case 6:
                    nameText.setText(R.string.zaltetix_v1_speech_senser_title);
                    if (menuSettings != null&&!TextUtils.isEmpty(menuSettings.getApkGetSpeechSens())) {
                        valueText.setText(apkSpeechSenserNames[indexOfApkGetSpeechSens(menuSettings.getApkGetSpeechSens())]);
                        itemView.setOnClickListener(this);
                    } else {
                        valueText.setText("----");
                        itemView.setOnClickListener(null);
                    }
                    dividerView.setVisibility(View.VISIBLE);
                    break;

                case 7:
                    nameText.setText(R.string.zaltetix_v1_timeStamp_title);
                    // The timestamp is formatted with this activity as the context, and the row
                    // becomes clickable only once a timestamp is known.
                    if (timestamp != null) {
                        valueText.setText(timestamp.formatDateString(DeviceSettingActivity.this));
                        itemView.setOnClickListener(this);
                    } else {
                        valueText.setText("----");
                        itemView.setOnClickListener(null);
                    }
                    dividerView.setVisibility(View.VISIBLE);
                    break;
                case 8:
                    nameText.setText(R.string.zaltetix_v1_camera_calibrate_title);
                    valueText.setText("");
                    itemView.setOnClickListener(this);
                    dividerView.setVisibility(View.VISIBLE);
                    break;
                case 9:
                    nameText.setText(R.string.zaltetix_v1_sd_status_title);
                    valueText.setText("");
                    itemView.setOnClickListener(this);
                    dividerView.setVisibility(View.VISIBLE);
                    break;
                case 10:
                    nameText.setText(R.string.zaltetix_v1_reset_title);
                    valueText.setText("");
                    itemView.setOnClickListener(this);
                    dividerView.setVisibility(View.VISIBLE);
                    break;
                case 11:
                    nameText.setText(R.string.zaltetix_v1_about_title);
                    valueText.setText("");
                    itemView.setOnClickListener(this);
                    // Id 11 is always added last, so it is the only row that hides its divider.
                    dividerView.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current position. It is read again inside each
            // dialog callback and passed to a save method as the row to redraw once the save
            // succeeds.
            switch (menuItemIds.get(getAdapterPosition())) {
                case 0:
                    if (menuSettings != null&&!TextUtils.isEmpty(menuSettings.getApkPwrOnWifi())) {
                        // index is the current choice. The dialog preselects it, and picking it
                        // again shows the success message without sending anything to the device.
                        final int index = indexOfApkPwrOnWifi(menuSettings.getApkPwrOnWifi());
                        ListDialog dialog = new ListDialog(DeviceSettingActivity.this);
                        dialog.setTitleText(getString(R.string.zaltetix_v1_wifi_setting));
                        dialog.setItems(Arrays.asList(apkPwrOnWifiNames), index);
                        dialog.setOnItemSelectedListener(new ListDialog.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(int position) {
                                if (position != index) {
                                    // The value, not the display name, is sent: the dialog
                                    // position indexes the parallel values array, and the same
                                    // position indexes the names shown in the list.
                                    saveApkPwrOnWifi(apkPwrOnWifiValues[position], getAdapterPosition());
                                } else {
                                    showMessage(getString(R.string.zaltetix_v1_setting_success));
                                }
                            }
                        });
                        dialog.show();
                    }
                    break;
                case 1:
                    // Opens even when the password failed to load; the dialog then receives
                    // whatever wifiPassport holds, possibly null or empty.
                    WifiPassportDialog passportDialog = new WifiPassportDialog(DeviceSettingActivity.this, wifiPassport);
                    passportDialog.setTitleText(getString(R.string.zaltetix_v1_wifi_passport_title));
                    passportDialog.show();
                    break;
                case 2:
                    if (menuSettings != null&&!TextUtils.isEmpty(menuSettings.getGSensor())) {
                        // Same dialog pattern as row 0. Only a choice different from the current
                        // index triggers saveGSensor.
                        final int index = indexOfGSensor(menuSettings.getGSensor());
                        ListDialog gsensorDialog = new ListDialog(DeviceSettingActivity.this);
                        gsensorDialog.setTitleText(getString(R.string.zaltetix_v1_gsensor_title));
                        gsensorDialog.setItems(Arrays.asList(gsensorNames), index);
                        gsensorDialog.setOnItemSelectedListener(new ListDialog.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(int position) {
                                if (position != index) {
                                    String newValue = gsensorValues[position];
                                    saveGSensor(newValue, getAdapterPosition());
                                } else {
                                    showMessage(getString(R.string.zaltetix_v1_setting_success));
                                }
                            }
                        });
                        gsensorDialog.show();
                    }
                    break;

                case 3:
                    if (menuSettings != null&&!TextUtils.isEmpty(menuSettings.getApkRecQuality())) {
                        // Same dialog pattern; this row exists only when the firmware supports
                        // video quality.
                        final int index = indexOfApkRecQuality(menuSettings.getApkRecQuality());
                        ListDialog qualityDialog = new ListDialog(DeviceSettingActivity.this);
                        qualityDialog.setTitleText(getString(R.string.zaltetix_v1_video_quality_title));
                        qualityDialog.setItems(Arrays.asList(apkVideoQualityNames), index);
                        qualityDialog.setOnItemSelectedListener(new ListDialog.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(int position) {
                                if (position != index) {
                                    String newValue = apkVideoQualityValues[position];
                                    saveApkRecQuality(newValue, getAdapterPosition());
                                } else {
                                    showMessage(getString(R.string.zaltetix_v1_setting_success));
                                }
                            }
                        });
                        qualityDialog.show();
                    }
                    break;

                case 4:
                    if (menuSettings != null&&!TextUtils.isEmpty(menuSettings.getApkGetMic())) {
                        // Same dialog pattern, using the microphone names and values.
                        final int index = indexOfApkGetMic(menuSettings.getApkGetMic());
                        ListDialog micDialog = new ListDialog(DeviceSettingActivity.this);
                        micDialog.setTitleText(getString(R.string.zaltetix_v1_audio_title));
                        micDialog.setItems(Arrays.asList(apkMicNames), index);
                        micDialog.setOnItemSelectedListener(new ListDialog.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(int position) {
                                if (position != index) {
                                    String newValue = apkMicValues[position];
                                    saveApkGetMic(newValue, getAdapterPosition());
                                } else {
                                    showMessage(getString(R.string.zaltetix_v1_setting_success));
                                }
                            }
                        });
                        micDialog.show();
                    }
                    break;
                case 5:
                    if (menuSettings != null&&!TextUtils.isEmpty(menuSettings.getApkGetVol())) {
                        // Same dialog pattern, using the volume names and values.
                        final int index = indexOfApkGetVol(menuSettings.getApkGetVol());
                        ListDialog volumeDialog = new ListDialog(DeviceSettingActivity.this);
                        volumeDialog.setTitleText(getString(R.string.zaltetix_v1_volume_title));
                        volumeDialog.setItems(Arrays.asList(apkVolNames), index);
                        volumeDialog.setOnItemSelectedListener(new ListDialog.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(int position) {
                                if (position != index) {
                                    String newValue = apkVolValues[position];
                                    saveApkGetVol(newValue, getAdapterPosition());
                                } else {
                                    showMessage(getString(R.string.zaltetix_v1_setting_success));
                                }
                            }
                        });
                        volumeDialog.show();
                    }
                    break;
                case 6:
                    if (menuSettings != null&&!TextUtils.isEmpty(menuSettings.getApkGetSpeechSens())) {
                        // Same dialog pattern; this row exists only when the firmware supports
                        // speech sensitivity.
                        final int index = indexOfApkGetSpeechSens(menuSettings.getApkGetSpeechSens());
                        ListDialog speechSensDialog = new ListDialog(DeviceSettingActivity.this);
                        speechSensDialog.setTitleText(getString(R.string.zaltetix_v1_speech_senser_title));
                        speechSensDialog.setItems(Arrays.asList(apkSpeechSenserNames), index);
                        speechSensDialog.setOnItemSelectedListener(new ListDialog.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(int position) {
                                if (position != index) {
                                    String newValue = apkSpeechSenserValues[position];
                                    saveApkGetSpeechSens(newValue, getAdapterPosition());
                                } else {
                                    showMessage(getString(R.string.zaltetix_v1_setting_success));
                                }
                            }
                        });
                        speechSensDialog.show();
                    }
                    break;

                case 7:
                    // Asks for confirmation before the clock is set. Cancel does nothing; confirm
                    // calls setTimestampToNow with this row's position, so only this row is
                    // redrawn afterwards.
                    final MessageDialog timestampDialog = new MessageDialog(DeviceSettingActivity.this);
                    timestampDialog.setTitleText(getString(R.string.zaltetix_v1_timeStamp_title));
                    timestampDialog.setMessage(getString(R.string.zaltetix_v1_timeStamp_msg));
                    timestampDialog.setNegativeButton(getString(R.string.cancel), null);
                    timestampDialog.setPositiveButton(getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setTimestampToNow(getAdapterPosition());
                        }
                    });
                    timestampDialog.show();
                    break;
                case 8:
                    Intent intent = createIntent(DeviceCameraAngleCheckActivity.class);
                    intent.putExtra("extra_flag", false);
                    startActivity(intent);
                    break;
                case 9:
                    startActivity(createIntent(DeviceSDCardActivity.class));
                    break;
                case 10:
                    // The screen is held on from when the reset dialog opens. The cancel button
                    // and a dialog cancel both release it. Confirm hands over to factoryReset,
                    // which sets the hold again and releases it when the reset result arrives.
                    final MessageDialog resetDialog = new MessageDialog(DeviceSettingActivity.this);
                    resetDialog.setMessage(getString(R.string.zaltetix_v1_reset_dialog_title));
                    resetDialog.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            recyclerView.setKeepScreenOn(false);
                        }
                    });
                    resetDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            recyclerView.setKeepScreenOn(false);
                        }
                    });
                    resetDialog.setPositiveButton(getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            factoryReset();
                        }
                    });
                    resetDialog.show();
                    // Set only after show(), so the screen hold starts once the dialog is visible.
                    recyclerView.setKeepScreenOn(true);
                    break;
                case 11:
                    Intent aboutIntent = createIntent(AboutActivity.class);
                    // Version extras are added only when known. With no loaded menuSettings,
                    // AboutActivity is started without either extra.
                    if (menuSettings != null){
                        if (!TextUtils.isEmpty(menuSettings.getFWversion())) {
                            aboutIntent.putExtra("version", menuSettings.getFWversion());
                        }
                        if (menuSettings.getFWversionDate() != null){
                            aboutIntent.putExtra("versionDate", menuSettings.getFWversionDate());
                        }
                    }
                    startActivity(aboutIntent);
                    break;
            }
        }
    }

    /**
     * Linear search of the values array. It returns the first matching index, or 0 when nothing
     * matches, including for a null value, since equals on an element returns false for null.
     * Example: if value equals the element at index 2 of a three-element array, it returns 2; if
     * value is missing, it returns 0. Callers therefore always get an index inside the array,
     * which bind then uses on the names array. The five indexOf methods below work the same way on
     * their own arrays.
     */
    public int indexOfApkPwrOnWifi(String value) {
        for (int i = 0; i < apkPwrOnWifiValues.length; ++i) {
            if (apkPwrOnWifiValues[i].equals(value)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Same search over apkVideoQualityValues, with 0 as the fallback.
     */
    public int indexOfApkRecQuality(String value) {
        for (int i = 0; i < apkVideoQualityValues.length; ++i) {
            if (apkVideoQualityValues[i].equals(value)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Same search over gsensorValues, with 0 as the fallback.
     */
    public int indexOfGSensor(String value) {
        for (int i = 0; i < gsensorValues.length; ++i) {
            if (gsensorValues[i].equals(value)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Same search over apkMicValues, with 0 as the fallback.
     */
    public int indexOfApkGetMic(String value) {
        for (int i = 0; i < apkMicValues.length; ++i) {
            if (apkMicValues[i].equals(value)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Same search over apkVolValues, with 0 as the fallback.
     */
    public int indexOfApkGetVol(String value) {
        for (int i = 0; i < apkVolValues.length; ++i) {
            if (apkVolValues[i].equals(value)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Same search over apkSpeechSenserValues, with 0 as the fallback.
     */
    public int indexOfApkGetSpeechSens(String value) {
        for (int i = 0; i < apkSpeechSenserValues.length; ++i) {
            if (apkSpeechSenserValues[i].equals(value)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Adapter with a single view type: every row uses the same layout, and
     * SettingItemViewHolder.bind decides each row's content from menuItemIds.
     */
    public class SettingAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createItemViewHolder is the only place holders are made for
            // this adapter.
            bindItemViewHolder((SettingItemViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        public SettingItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Inflated with the parent so the row gets layout parameters, but not attached;
            // RecyclerView attaches the view itself.
            return new SettingItemViewHolder(inflater.inflate(R.layout.maidrv1_item_setting, parent, false));
        }

        public void bindItemViewHolder(SettingItemViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            // The row count is the size of menuItemIds, which is 10 to 12 depending on which
            // firmware features were detected in onCreate.
            return menuItemIds.size();
        }
    }
}
