/*
 * Entity of DBACCOUNT_USER_INFO, with one field per column, read and written by
 * DBAccountUserInfoDao by position.
 */
package com.mibetro.dash.cam.model;

/**
 * Profile details of the signed-in account, stored as the single row with key 0. Gender 1 is
 * male, 2 female.
 */
public class DBAccountUserInfo {
    /**
     * Null until an insert assigns the rowid or a caller sets it.
     */
    private Long pk;
    private String faceImageUrl;
    /**
     * A Short held in an INTEGER column; it is widened to long when bound and read back with
     * getShort.
     */
    private Short gender;
    private String birthday;
    /**
     * Boxed, so null is stored as NULL and stays distinct from 0.
     */
    private Integer drivingExperience;
    private String realName;
    private String address;

    public Long getPk() {
        return pk;
    }

    public void setPk(Long pk) {
        this.pk = pk;
    }

    public String getFaceImageUrl() {
        return faceImageUrl;
    }

    public void setFaceImageUrl(String faceImageUrl) {
        this.faceImageUrl = faceImageUrl;
    }

    public Short getGender() {
        return gender;
    }

    public void setGender(Short gender) {
        this.gender = gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public Integer getDrivingExperience() {
        return drivingExperience;
    }

    public void setDrivingExperience(Integer drivingExperience) {
        this.drivingExperience = drivingExperience;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
