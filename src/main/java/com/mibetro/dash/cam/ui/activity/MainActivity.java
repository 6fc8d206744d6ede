package com.mibetro.dash.cam.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.mibetro.dash.cam.MiJiaApp;
import com.mibetro.dash.cam.R;
import com.mibetro.dash.cam.api.ApiCallback;
import com.mibetro.dash.cam.api.OtaInfoLoader;
import com.mibetro.dash.cam.common.ApiConfig;
import com.mibetro.dash.cam.config.AppConfigManager;
import com.mibetro.dash.cam.config.UserSession;
import com.mibetro.dash.cam.model.DBDeviceOtaInfo;
import com.mibetro.dash.cam.ui.BaseActivity;
import com.mibetro.dash.cam.ui.view.BannerViewPager;
import com.mibetro.dash.cam.ui.view.PtrClassicRefreshLayout;
import com.mibetro.midrive.base.service.IPlatformDeviceManager;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.ui.view.ListDialog;
import com.mibetro.midrive.base.util.ActivityLauncher;
import com.mibetro.midrive.download.DownloadListener;
import com.mibetro.midrive.download.DownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

/**
 * Home after sign-in: one page per device of the signed-in user, from every platform. Pulling
 * down reloads the list, tapping the current page enters that device.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    private PtrClassicRefreshLayout refreshLayout;
    private BannerViewPager devicePager;
    private DevicePagerAdapter pagerAdapter;
    private View emptyView;
    private DownloadManager firmwareDownloader;

    private List<PlatformDevice> devices = new ArrayList<>();
    private List<IPlatformDeviceManager> deviceOwners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle(R.string.app_name);
        emptyView = findViewById(R.id.empty);
        findViewById(R.id.add_device).setOnClickListener(this);
        findViewById(R.id.user_center).setOnClickListener(this);

        devicePager = (BannerViewPager) findViewById(R.id.device_pager);
        pagerAdapter = new DevicePagerAdapter();
        devicePager.setAdapter(pagerAdapter);
        final GestureDetector tapDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                enterCurrentDevice();
                return true;
            }
        });
        devicePager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tapDetector.onTouchEvent(event);
                return false;
            }
        });

        refreshLayout = (PtrClassicRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loadDevices();
                frame.refreshComplete();
            }
        });

        finishOnLogout();
        AppConfigManager.getInstance(this).checkAgreementVersion();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Devices added or removed elsewhere show up when the home screen comes back.
        loadDevices();
    }

    private String currentUserId() {
        return String.valueOf(UserSession.getInstance(this).loadToken().getUserID());
    }

    /**
     * Gathers the devices of the signed-in user from every registered platform.
     */
    public void loadDevices() {
        MiJiaApp.getInstance(this).loadDevices(currentUserId(), devices, deviceOwners);
        for (int i = 0; i < devices.size(); i++) {
            checkFirmware(deviceOwners.get(i), devices.get(i));
        }
        pagerAdapter.notifyDataSetChanged();
        emptyView.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks for the newest firmware of the device's model, downloads it to ota/device and hands the
     * file to the device's platform, which offers it on the device screen.
     */
    private void checkFirmware(final IPlatformDeviceManager manager, final PlatformDevice device) {
        if (firmwareDownloader == null) {
            firmwareDownloader = new DownloadManager.DownloadManagerBuilder(this).setDirectory(new File(
                    ActivityLauncher.getStorageDir(this, "MiDriveDashApp"), "ota" + File.separator + "device")).build();
        }
        new OtaInfoLoader(this, new ApiCallback<DBDeviceOtaInfo>() {
            @Override
            public void onSuccess(final DBDeviceOtaInfo ota) {
                // The check may answer with another channel's version, e.g. the app's.
                if (ota == null || !Long.valueOf(ApiConfig.getChannelByModel(device.getModel())).equals(ota.getChannel())) {
                    return;
                }
                firmwareDownloader.download(ota.getDownloadUrl(), ota.getMd5(), new DownloadListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(long total, long current) {
                    }

                    @Override
                    public void onFailure() {
                    }

                    @Override
                    public void onSuccess(File file) {
                        manager.setOtaInfo(device.getModel(), ota.getVersion(), ota.getUploadTimestamp(), file.length(),
                                TextUtils.isEmpty(ota.getRemark()) ? null : Arrays.asList(ota.getRemark().split("\n")),
                                file.getPath());
                    }
                }, false);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        }).checkDeviceVersion(device.getModel(), device.getFwVersion());
    }

    private void enterCurrentDevice() {
        int position = devicePager.getCurrentItem();
        if (position < devices.size()) {
            deviceOwners.get(position).enterDevice(devices.get(position));
        }
    }

    /**
     * With several platforms the user picks the one whose add-device guide starts.
     */
    private void addDevice() {
        final List<IPlatformDeviceManager> managers = new ArrayList<>(MiJiaApp.getInstance(this).getDeviceManagers().values());
        if (managers.size() == 1) {
            managers.get(0).addDevice(currentUserId());
        } else if (managers.size() > 1) {
            List<String> names = new ArrayList<>();
            for (IPlatformDeviceManager manager : managers) {
                names.add(manager.getPlatform());
            }
            ListDialog dialog = new ListDialog(this);
            dialog.setTitleText(getString(R.string.add_device));
            dialog.setItems(names);
            dialog.setOnItemSelectedListener(new ListDialog.OnItemSelectedListener() {
                @Override
                public void onItemSelected(int position) {
                    managers.get(position).addDevice(currentUserId());
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add_device) {
            addDevice();
        } else if (v.getId() == R.id.user_center) {
            startActivity(new Intent(this, UserCenterActivity.class));
        }
    }

    /**
     * Each page is the device detail page its platform supplies.
     */
    private class DevicePagerAdapter extends FragmentStatePagerAdapter {

        DevicePagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            return deviceOwners.get(position).getDeviceDetailFragment(devices.get(position));
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt on every reload, as the list may have changed.
            return POSITION_NONE;
        }
    }
}
