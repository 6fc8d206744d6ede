/*
 * Connects the platform's device-manager interface to a local device database. It lists, deletes
 * and serializes stored devices, opens the pairing guide or a device screen, and detects or drops
 * the phone's link to the device's Wi-Fi network. One shared instance is created through
 * getInstance, and its constructor starts a background handler thread. After listenAppBackGround
 * registers with AppBackgroundMonitor, moving the app to the background schedules delayed messages
 * on that thread, and returning to the foreground cancels them. A message only acts if the app is
 * still in the background when it arrives, and then it sends local broadcasts and disconnects and
 * forgets the device network. OTA info is kept in memory, keyed by model.
 */
package com.zaltetix.v1;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.mibetro.midrive.base.callback.BiCallback;
import com.mibetro.midrive.base.util.ActivityLauncher;
import com.mibetro.midrive.base.utils.Logger;
import com.mibetro.midrive.base.service.IPlatformDeviceManager;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.ui.AppBackgroundMonitor;
import com.mibetro.midrive.base.ui.CustomActivity;
import com.zaltetix.v1.manager.BackgroundTaskSettings;
import com.zaltetix.v1.db.DeviceDatabase;
import com.zaltetix.v1.util.DeviceBinder;
import com.zaltetix.v1.model.DBDevice;
import com.zaltetix.v1.model.OtaInfo;
import com.zaltetix.v1.ui.activity.MainActivity;
import com.zaltetix.v1.ui.activity.guide.StepOneActivity;
import com.zaltetix.v1.ui.fragment.DeviceDetailFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class MstarDeviceManager implements IPlatformDeviceManager {

    private final static String TAG = MstarDeviceManager.class.getSimpleName();
    /**
     * Static, so setWifiHelpAddress on any instance replaces the value that every reader of this
     * field sees.
     */
    public static String H5_WIFI_HELPER;
    private String mPlatformName;

    private Context mContext;
    private DeviceDatabase mDBManager;

    /**
     * Filled only by setOtaInfo, and it lives only in memory. A second call for the same model
     * replaces the earlier entry.
     */
    private Map<String, OtaInfo> mOtaInfos = new HashMap<>();

    private static MstarDeviceManager sInstance;
    /**
     * The first call creates the instance. Later calls ignore their context argument and return
     * the same object.
     */
    public static MstarDeviceManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MstarDeviceManager(context);
        }
        return sInstance;
    }

    private MstarDeviceManager(Context context) {
        mPlatformName = context.getString(R.string.zaltetix_v1_platform_name);
        // Keeps the application context rather than the one passed in, so the long-lived singleton
        // holds no reference to an activity.
        mContext = context.getApplicationContext();
        mDBManager = DeviceDatabase.getInstance(context);
        // mBackgroundHandler is declared further down and is still null here. The thread started
        // here has no stop call in this class, and every BackgroundHandler message runs on it, not
        // on the main thread.
        if (mBackgroundHandler == null) {
            HandlerThread mHandlerThread = new HandlerThread("check-background");
            mHandlerThread.start();
            mBackgroundHandler = new BackgroundHandler(mHandlerThread.getLooper());
        }
    }

    @Override
    public void setOtaInfo(String model, String version, Long time, Long size, List<String> intros, String file) {
        // Records the info only if a stored device of any user has this model. For example, a
        // model with no stored device is silently dropped, and getOtaInfo then returns null for
        // it.
        boolean exists = false;
        List<DBDevice> devices = mDBManager.getAllDevices();
        if (devices != null) {
            for (DBDevice device : devices) {
                if (device.getModel().equals(model)) {
                    exists = true;
                    break;
                }
            }
        }
        if (exists) {
            OtaInfo info = new OtaInfo();
            info.setVersion(version);
            info.setUploadTime(time);
            info.setSize(size);
            info.setRemarks(intros);
            info.setFile(file);
            mOtaInfos.put(model, info);
        }
    }

    public OtaInfo getOtaInfo(String model) {
        return mOtaInfos.get(model);
    }

    @Override
    public String getPlatform() {
        return mPlatformName;
    }

    @Override
    public void setWifiHelpAddress(String address) {
        H5_WIFI_HELPER = address;
    }

    @Override
    public List<PlatformDevice> getDevices(String userId) {
        List<DBDevice> devices;
        // A null userId means the devices of all users. convertDevice then gives each result a
        // null userId, so deleteDevice will not act on those results.
        if (userId == null) {
            devices = mDBManager.getAllDevices();
        } else {
            devices = mDBManager.getDevices(userId);
        }
        // The list is never null. If the database returns null, the result is empty.
        List<PlatformDevice> platformDevices = new ArrayList<>();
        if (devices != null) {
            for (DBDevice device : devices) {
                platformDevices.add(convertDevice(userId, device));
            }
        }
        return platformDevices;
    }
    @Override
    public void deleteDevice(PlatformDevice device) {
        // Both the SSID and the user ID must be non-empty, because they together identify the row
        // to delete. Otherwise the call does nothing.
        if (device != null && !TextUtils.isEmpty(device.getSsid()) && !TextUtils.isEmpty(device.getUserId())) {
            mDBManager.deleteDevice(device.getUserId(), device.getSsid());
        }
    }
    @Override
    public void addDevice(String userId) {
        if (mContext != null) {
            Intent intent = new Intent(mContext, StepOneActivity.class);
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("userId", userId);
            mContext.startActivity(intent);
        }
    }

    @Override
    public boolean enterDevice(PlatformDevice device) {
        if (mContext != null) {
            // The device is opened by its MAC address. The method returns false only when no
            // context is held.
            DeviceBinder.openDevice(mContext, device.getMac());
            return true;
        }
        return false;
    }
    @Override
    public boolean isDeviceConnected() {
        if (mContext != null && ActivityLauncher.isWifiConnected(mContext)) {
            WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = wm.getConnectionInfo();
            String ssid = connectionInfo.getSSID();
            // getSSID often wraps the name in quotes, so a substring match is used rather than
            // equality.
            return !TextUtils.isEmpty(ssid) && ssid.contains("70mai_d01_");
        }
        return false;
    }
    @Override
    public void disconnectDevice() {
        if (mContext != null) {
            // Disconnecting alone could let the phone rejoin. Forgetting the saved networks that
            // match the pattern prevents that.
            ActivityLauncher.disconnectWifi(mContext);
            ActivityLauncher.forgetNetworks(mContext,false,  Pattern.compile(".*70mai_d01_.*"));

        }
    }
    @Override
    public boolean hasInternet() {
        // Always reports false.
        return false;
    }
    @Override
    public Fragment getDeviceDetailFragment(PlatformDevice device) {
        Bundle bundle = new Bundle();
        // The device is passed to the fragment as a Parcelable under the key "device".
        bundle.putParcelable("device", device);
        DeviceDetailFragment devicesDetailFragment = new DeviceDetailFragment();
        devicesDetailFragment.setArguments(bundle);
        return devicesDetailFragment;
    }

    @Override
    public List<String> getDeviceInfos(String userId) {
        List<DBDevice> devices;
        if (userId == null) {
            devices = mDBManager.getAllDevices();
        } else {
            devices = mDBManager.getDevices(userId);
        }
        List<String> deviceInfos = new ArrayList<>();
        if (devices != null && devices.size() > 0) {
            for (DBDevice device : devices) {
                // fastjson omits a property when the filter returns false. Names are compared
                // ignoring case, so "Alias" and "ALIAS" are both dropped. For example, a device
                // with alias "Car" serializes with no alias field.
                String info = JSON.toJSONString(device, new PropertyFilter() {
                    @Override
                    public boolean apply(Object source, String name, Object value) {
                        boolean filter = true;
                        if (name.equalsIgnoreCase("alias")) {
                            filter = false;
                        }
                        if (name.equalsIgnoreCase("name")) {
                            filter = false;
                        }
                        if (name.equalsIgnoreCase("ApkRecQuality")) {
                            filter = false;
                        }
                        if (name.equalsIgnoreCase("ApkGetSpeechSens")) {
                            filter = false;
                        }
                        return filter;
                    }
                });
                deviceInfos.add(info);
            }
        }
        return deviceInfos;
    }

    /**
     * A non-null value means the listener is registered. It stops listenAppBackGround from adding
     * a second one.
     */
    private BiCallback<CustomActivity, Boolean> mAppBackGroundListener;

    public void listenAppBackGround() {
        if (mAppBackGroundListener == null) {
            // true means the app moved to the background and schedules the checks. false means it
            // came back and cancels them.
            mAppBackGroundListener = new BiCallback<CustomActivity, Boolean>() {
                @Override
                public void onCallback(CustomActivity activity, Boolean background) {
                    if (background) {
                        startBackGroundTask(activity);
                    } else {
                        stopBackGroundTask();
                    }
                }
            };
            AppBackgroundMonitor.getInstance().addListener(mAppBackGroundListener);
        }
    }

    public void removeAppBackGround() {
        // Only unregisters the listener, and messages already queued stay pending. After this,
        // listenAppBackGround can register a fresh listener.
        AppBackgroundMonitor.getInstance().removeListener(mAppBackGroundListener);
        mAppBackGroundListener = null;
    }

    /**
     * Static field copy. Every converted device gets the same two icon resources, whatever its
     * model.
     */
    public static PlatformDevice convertDevice(String userId, DBDevice device) {
        PlatformDevice d = new PlatformDevice();
        d.setUserId(userId);
        d.setSsid(device.getSsid());
        d.setAlias(device.getAlias());
        d.setMac(device.getMac());
        d.setName(device.getName());
        d.setModel(device.getModel());
        d.setFwVersion(device.getFWversion());
        d.setIcon(R.mipmap.maidrv1_device_icon);
        d.setSmallIcon(R.mipmap.maidrv1_device_small_icon);
        return d;
    }

    private Handler mBackgroundHandler;
    /**
     * Message codes for mBackgroundHandler. startBackGroundTask schedules them and
     * stopBackGroundTask cancels them.
     */
    private static int MSG_CHECK = 1;
    private static int MSG_SHORT_CHECK = 2;
    private static int MSG_LONG_CHECK = 3;
    private static int MSG_DROP_WIFI = 4;

    /**
     * An inner class, so its messages can reach mContext and mBackgroundHandler.
     */
    public class BackgroundHandler extends Handler {
        public BackgroundHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            //仅在应用处于后台时处理
            if (AppBackgroundMonitor.getInstance().isBackground()) {
                if (msg.what == MSG_CHECK) {
                    Logger.debug(TAG, "Processe background back to main!");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.zaltetix.v1.backto.main"));
                    // If the background-task setting is enabled, the device Wi-Fi is dropped at
                    // once. Otherwise MSG_DROP_WIFI is queued 500 ms later and drops it then, and
                    // only if the app is still in the background.
                    if (mContext != null && BackgroundTaskSettings.getInstance(mContext).isEnabled()) {
                        ActivityLauncher.disconnectWifi(mContext);
                        ActivityLauncher.forgetNetworks(mContext, false, Pattern.compile(".*70mai_d01_.*"));
                    } else {
                        mBackgroundHandler.sendEmptyMessageDelayed(MSG_DROP_WIFI, 500);
                    }
                }
                else if (msg.what == MSG_DROP_WIFI) {
                    ActivityLauncher.disconnectWifi(mContext);
                    ActivityLauncher.forgetNetworks(mContext, false, Pattern.compile(".*70mai_d01_.*"));
                }
                //断开插件连接
                else if (msg.what == MSG_LONG_CHECK) {
                    Logger.debug(TAG, "Processe background close plugin!");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.zaltetix.v1.backto.app"));
                    ActivityLauncher.disconnectWifi(mContext);
                    ActivityLauncher.forgetNetworks(mContext, false, Pattern.compile(".*70mai_d01_.*"));
                }
            }
        }
    }
    //开始后台检测任务
    public void startBackGroundTask(CustomActivity activity) {
        // Pending checks are cleared first, so repeated background callbacks restart the timers
        // instead of stacking duplicate messages.
        mBackgroundHandler.removeMessages(MSG_CHECK);
        mBackgroundHandler.removeMessages(MSG_SHORT_CHECK);
        mBackgroundHandler.removeMessages(MSG_LONG_CHECK);


        // 60 * 1000 = 60 000 ms gives a snapshot in progress a minute before the return-to-main
        // check. Otherwise the check runs after 10 000 ms.
        if (activity instanceof MainActivity && ((MainActivity)activity).isSnapshoting()) {
            mBackgroundHandler.sendEmptyMessageDelayed(MSG_CHECK, 60 * 1000);
        } else {
            mBackgroundHandler.sendEmptyMessageDelayed(MSG_CHECK, 10 * 1000);
        }

        // 10 * 60 * 1000 = 600 000 ms, which is ten minutes.
        mBackgroundHandler.sendEmptyMessageDelayed(MSG_LONG_CHECK, 10 * 60 * 1000);

        mBackgroundHandler.sendEmptyMessageDelayed(MSG_SHORT_CHECK, 1000);
    }
    //停止后台检测任务
    public void stopBackGroundTask() {
        // Unlike startBackGroundTask, this also cancels a queued MSG_DROP_WIFI, so coming back to
        // the foreground stops a pending drop.
        mBackgroundHandler.removeMessages(MSG_CHECK);
        mBackgroundHandler.removeMessages(MSG_SHORT_CHECK);
        mBackgroundHandler.removeMessages(MSG_LONG_CHECK);
        mBackgroundHandler.removeMessages(MSG_DROP_WIFI);
    }

}
