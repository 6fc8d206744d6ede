/*
 * A plain bean that DeviceDatabase serializes with fastjson into its data column and decodes back.
 * Its getter and setter pairs therefore define the stored JSON. The MAC is the lookup key, and the
 * ssid is also copied into a column of its own so that rows can be deleted by name. The setting
 * fields hold the camera's values as unparsed strings.
 */
package com.zaltetix.v1.model;

import java.util.Date;

/**
 * A device saved on the phone: its Wi-Fi identity (the MAC is the key) and the camera settings
 * last read from it. Kept as JSON by DeviceDatabase and passed between guide screens as JSON.
 */
public class DBDevice {
    /**
     * Also written to DeviceDatabase's ssid column, which deleteDevice matches together with the
     * user id, and which refresh rewrites from this value.
     */
    private String ssid;
    /**
     * Key of every DeviceDatabase lookup and update, compared without regard to case. Rows are
     * replaced or updated by this value, so changing it on an object makes refresh or saveDevice
     * target different rows.
     */
    private String mac;
    private String name;
    private String alias;
    private String model;
    /**
     * Fastjson maps JSON properties through these accessors, so renaming an accessor can change
     * the stored JSON key. Rows already saved under the old key may then no longer fill the field.
     */
    private String FWversion;
    /**
     * Boxed, so an unknown date stays null instead of becoming 0.
     */
    private Long FWversionDate;
    /**
     * These settings stay strings exactly as the camera reports them; no range or format is
     * checked here.
     */
    private String LCDPower;
    private String GSensor;
    private String apkPwrOnWifi;
    private String apkLanguage;
    private String apkTFStatus;
    private String apkEventStorageAvailable;
    private String apkNormalStorageAvailable;
    private String apkRecQuality;
    private String apkGetSpeechSens;
    /**
     * A java Date, so its JSON form is whatever fastjson writes for dates.
     */
    private Date timestamp;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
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

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getFWversion() {
        return FWversion;
    }

    public void setFWversion(String FWversion) {
        this.FWversion = FWversion;
    }

    public Long getFWversionDate() {
        return FWversionDate;
    }

    public void setFWversionDate(Long FWversionDate) {
        this.FWversionDate = FWversionDate;
    }

    public String getLCDPower() {
        return LCDPower;
    }

    public void setLCDPower(String LCDPower) {
        this.LCDPower = LCDPower;
    }

    public String getGSensor() {
        return GSensor;
    }

    public void setGSensor(String GSensor) {
        this.GSensor = GSensor;
    }

    public String getApkPwrOnWifi() {
        return apkPwrOnWifi;
    }

    public void setApkPwrOnWifi(String apkPwrOnWifi) {
        this.apkPwrOnWifi = apkPwrOnWifi;
    }

    public String getApkLanguage() {
        return apkLanguage;
    }

    public void setApkLanguage(String apkLanguage) {
        this.apkLanguage = apkLanguage;
    }

    public String getApkTFStatus() {
        return apkTFStatus;
    }

    public void setApkTFStatus(String apkTFStatus) {
        this.apkTFStatus = apkTFStatus;
    }

    public String getApkEventStorageAvailable() {
        return apkEventStorageAvailable;
    }

    public void setApkEventStorageAvailable(String apkEventStorageAvailable) {
        this.apkEventStorageAvailable = apkEventStorageAvailable;
    }

    public String getApkNormalStorageAvailable() {
        return apkNormalStorageAvailable;
    }

    public void setApkNormalStorageAvailable(String apkNormalStorageAvailable) {
        this.apkNormalStorageAvailable = apkNormalStorageAvailable;
    }

    public String getApkRecQuality() {
        return apkRecQuality;
    }

    public void setApkRecQuality(String apkRecQuality) {
        this.apkRecQuality = apkRecQuality;
    }

    public String getApkGetSpeechSens() {
        return apkGetSpeechSens;
    }

    public void setApkGetSpeechSens(String apkGetSpeechSens) {
        this.apkGetSpeechSens = apkGetSpeechSens;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
