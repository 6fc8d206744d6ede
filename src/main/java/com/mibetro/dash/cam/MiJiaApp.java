/*
 * Acts as the process-wide registry of camera platform device managers. onCreate registers each
 * manager under the platform name it reports, then loads the app config. loadDevices walks the
 * registry to collect every device of one user. Screens reach the registry through getInstance,
 * which casts the application context to this class.
 */
package com.mibetro.dash.cam;

import android.app.Application;
import android.content.Context;

import com.mibetro.dash.cam.config.AppConfigManager;
import com.mibetro.midrive.base.service.IPlatformDeviceManager;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.zaltetix.v1.MstarDeviceManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The application: holds the device manager of every camera platform, keyed by platform name,
 * and loads the app config at start.
 */
public class MiJiaApp extends Application {

    /**
     * A LinkedHashMap keeps registration order, so loadDevices returns devices platform by
     * platform in that order. A second manager that reports the same platform name replaces the
     * first.
     */
    private Map<String, IPlatformDeviceManager> deviceManagers = new LinkedHashMap<>();

    public static MiJiaApp getInstance(Context context) {
        return (MiJiaApp) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The managers are registered first, as applying the config hands them the Wi-Fi help link.
        registerDeviceManager(MstarDeviceManager.getInstance(this));
        AppConfigManager.getInstance(this).loadConfig();
    }

    private void registerDeviceManager(IPlatformDeviceManager manager) {
        deviceManagers.put(manager.getPlatform(), manager);
    }

    /**
     * Returns the map itself rather than a copy, so a caller that changes it changes the registry.
     */
    public Map<String, IPlatformDeviceManager> getDeviceManagers() {
        return deviceManagers;
    }

    /**
     * Fills devices with every device of the user, from every platform, and owners with the
     * manager of each, at the same position.
     */
    public void loadDevices(String userId, List<PlatformDevice> devices, List<IPlatformDeviceManager> owners) {
        // Both lists are emptied first so callers can reuse them; afterwards owners.get(i) is the
        // manager of devices.get(i).
        devices.clear();
        owners.clear();
        // A user with no devices on any platform leaves both lists empty.
        for (IPlatformDeviceManager manager : deviceManagers.values()) {
            for (PlatformDevice device : manager.getDevices(userId)) {
                devices.add(device);
                owners.add(manager);
            }
        }
    }
}
