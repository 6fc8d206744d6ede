/*
 * Resolves the host the camera is reached at: a non-empty stored preference wins; otherwise the
 * phone's Wi-Fi DHCP gateway is returned as a dotted IPv4 string.
 */
package com.zaltetix.v1.device;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.mibetro.midrive.base.utils.PreferenceUtil;

/**
 * Where the camera is reached: the app preference "device.address" ("host:port"), when set, or
 * else the gateway of the phone's Wi-Fi, which is the camera's hotspot. Camera URLs are
 * "http://" + host + path (the wire format is described in api.CameraRequest).
 */
public class DeviceAddress {
    public static final String PREF_ADDRESS = "device.address";

    public static String getHost(Context context) {
        String address = (String) PreferenceUtil.get(context, PREF_ADDRESS, "");
        if (!TextUtils.isEmpty(address)) {
            return address;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        int gateway = wifiManager.getDhcpInfo().gateway;
        // DhcpInfo holds the address with its first octet in the lowest byte, so a gateway of
        // 0x0100A8C0 gives 192.168.0.1.
        return (gateway & 0xff) + "." + (gateway >> 8 & 0xff) + "." + (gateway >> 16 & 0xff)
                + "." + (gateway >> 24 & 0xff);
    }
}
