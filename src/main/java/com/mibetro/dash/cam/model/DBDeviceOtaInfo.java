/*
 * Entity of DBDEVICE_OTA_INFO, with one field per column, read and written by DBDeviceOtaInfoDao
 * by position.
 */
package com.mibetro.dash.cam.model;

/**
 * A version offered by the version check, for the app or a device model, stored one row per
 * channel. remark holds the release notes, one line per note.
 */
public class DBDeviceOtaInfo {
    /**
     * Also the primary key, so saving a row with the same channel replaces the earlier one through
     * ConfigStore.
     */
    private Long channel;
    private String version;
    private String downloadUrl;
    private String md5;
    /**
     * A Long held in an INTEGER column; null is stored as NULL.
     */
    private Long uploadTimestamp;
    private String remark;

    public Long getChannel() {
        return channel;
    }

    public void setChannel(Long channel) {
        this.channel = channel;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public Long getUploadTimestamp() {
        return uploadTimestamp;
    }

    public void setUploadTimestamp(Long uploadTimestamp) {
        this.uploadTimestamp = uploadTimestamp;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
