/*
 * Declares what a device platform offers the app: its name, update details and a help address to
 * store, a user's devices to list, add, delete and enter, connection and internet checks, and a
 * detail fragment per device.
 */
package com.mibetro.midrive.base.service;

import android.support.v4.app.Fragment;

import java.util.List;

public interface IPlatformDeviceManager {
    void setOtaInfo(String model, String version, Long time, Long size, List<String> intros, String file);

    String getPlatform();

    void setWifiHelpAddress(String address);

    List<PlatformDevice> getDevices(String userId);

    void deleteDevice(PlatformDevice device);

    void addDevice(String userId);

    boolean enterDevice(PlatformDevice device);

    boolean isDeviceConnected();

    void disconnectDevice();

    boolean hasInternet();

    Fragment getDeviceDetailFragment(PlatformDevice device);

    List<String> getDeviceInfos(String userId);
}
