/*
 * Wraps the key-value map of the camera's menu answer and exposes each key through a getter; the
 * setters for the writable keys update the same map. Getters return the stored value as is, so a
 * missing key reads null. Only getFWversionDate converts its value, turning a missing or
 * non-numeric one into null.
 */
package com.zaltetix.v1.model;

import java.util.Map;

/**
 * The camera's settings menu as it answers it: one value per menu key (the keys are the getter
 * names without "get", e.g. "GSensor", "ApkTFStatus"). A key the camera did not send reads null.
 */
public class MenuSettings {
    private final Map<String, String> values;

    public MenuSettings(Map<String, String> values) {
        // The map is kept, not copied, so the setters change the caller's map as well, and that
        // map must accept put.
        this.values = values;
    }

    public String getLCDPower() {
        return values.get("LCDPower");
    }

    public String getGSensor() {
        return values.get("GSensor");
    }

    public void setGSensor(String value) {
        // Changes only this local map; nothing is sent to the camera.
        values.put("GSensor", value);
    }

    public String getFWversion() {
        return values.get("FWversion");
    }

    /**
     * Firmware build date in epoch milliseconds, or null.
     */
    public Long getFWversionDate() {
        try {
            // Long.valueOf(null) throws NumberFormatException, so a missing key also ends here as
            // null. "1700000000000" parses, but "1.0" does not.
            return Long.valueOf(values.get("FWversionDate"));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getApkPwrOnWifi() {
        return values.get("ApkPwrOnWifi");
    }

    public void setApkPwrOnWifi(String value) {
        values.put("ApkPwrOnWifi", value);
    }

    public String getApkLanguage() {
        return values.get("ApkLanguage");
    }

    public String getApkTFStatus() {
        return values.get("ApkTFStatus");
    }

    public String getApkStorage() {
        return values.get("ApkStorage");
    }

    public String getApkPhotoStorageAvailable() {
        return values.get("ApkPhotoStorageAvailable");
    }

    public String getApkEventStorageAvailable() {
        return values.get("ApkEventStorageAvailable");
    }

    public String getApkNormalStorageAvailable() {
        return values.get("ApkNormalStorageAvailable");
    }

    public String getApkRecQuality() {
        return values.get("ApkRecQuality");
    }

    public void setApkRecQuality(String value) {
        values.put("ApkRecQuality", value);
    }

    /**
     * Same key that SetApkSpeechSensTask writes.
     */
    public String getApkGetSpeechSens() {
        return values.get("ApkGetSpeechSens");
    }

    public void setApkGetSpeechSens(String value) {
        values.put("ApkGetSpeechSens", value);
    }

    public String getApkGetMic() {
        return values.get("ApkGetMic");
    }

    public void setApkGetMic(String value) {
        values.put("ApkGetMic", value);
    }

    public String getApkGetVol() {
        return values.get("ApkGetVol");
    }

    public void setApkGetVol(String value) {
        values.put("ApkGetVol", value);
    }

    public String getApkGetFirstRunFlag() {
        return values.get("ApkGetFirstRunFlag");
    }
}
