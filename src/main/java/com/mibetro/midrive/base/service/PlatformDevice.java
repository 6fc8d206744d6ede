/*
 * Holds one device's userId, ssid, alias, mac, name, model, fwVersion and two int icon values, and
 * can be passed between components as a Parcelable. writeToParcel and the Parcel constructor must
 * list the fields in the same order, since a Parcel is read back by position only.
 */
package com.mibetro.midrive.base.service;

import android.os.Parcel;
import android.os.Parcelable;

public class PlatformDevice implements Parcelable {
    private String userId;
    private String ssid;
    private String alias;
    private String mac;
    private String name;
    private String model;
    private String fwVersion;
    private int icon;
    private int smallIcon;

    /**
     * Leaves every string null and both icons 0; writeString and readString carry nulls through a
     * parcel unchanged.
     */
    public PlatformDevice() {
    }

    /**
     * Reads in exactly the order writeToParcel writes, so a new field must be added at the same
     * position in both.
     */
    protected PlatformDevice(Parcel in) {
        userId = in.readString();
        ssid = in.readString();
        alias = in.readString();
        mac = in.readString();
        name = in.readString();
        model = in.readString();
        fwVersion = in.readString();
        icon = in.readInt();
        smallIcon = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(ssid);
        dest.writeString(alias);
        dest.writeString(mac);
        dest.writeString(name);
        dest.writeString(model);
        dest.writeString(fwVersion);
        dest.writeInt(icon);
        dest.writeInt(smallIcon);
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Parcelable needs this public static CREATOR field to rebuild instances and arrays from a
     * parcel.
     */
    public static final Creator<PlatformDevice> CREATOR = new Creator<PlatformDevice>() {
        @Override
        public PlatformDevice createFromParcel(Parcel in) {
            return new PlatformDevice(in);
        }

        @Override
        public PlatformDevice[] newArray(int size) {
            return new PlatformDevice[size];
        }
    };

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getSmallIcon() {
        return smallIcon;
    }

    public void setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
    }
}
