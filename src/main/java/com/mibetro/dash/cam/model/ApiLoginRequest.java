/*
 * Carries the password sign-in body. ApiRegisterRequest extends it, so a field added here also
 * appears in registration and reset bodies.
 */
package com.mibetro.dash.cam.model;

/**
 * Body of the password sign-in. Of email and mobile only one is set.
 */
public class ApiLoginRequest {
    private String email;
    private String mobile;
    /**
     * Stored as given; this class applies no hashing or trimming.
     */
    private String passWord;
    /**
     * Boxed, so channel, deviceType and ts stay null until set.
     */
    private Long channel;
    private Integer deviceType;
    private String sig;
    private Long ts;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public Long getChannel() {
        return channel;
    }

    public void setChannel(Long channel) {
        this.channel = channel;
    }

    public Integer getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(Integer deviceType) {
        this.deviceType = deviceType;
    }

    public String getSig() {
        return sig;
    }

    public void setSig(String sig) {
        this.sig = sig;
    }

    public Long getTs() {
        return ts;
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }
}
