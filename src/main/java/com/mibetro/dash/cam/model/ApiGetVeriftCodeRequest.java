/*
 * Carries the fields of the verify code request body, filled through setters before the request is
 * sent.
 */
package com.mibetro.dash.cam.model;

/**
 * Body of the verify code request. type is 1 for registration, 2 for a password reset.
 */
public class ApiGetVeriftCodeRequest {
    private String email;
    private String mobile;
    /**
     * The numbers are boxed, so an unset field stays null instead of defaulting to 0.
     */
    private Integer type;
    private Long channel;
    private Integer deviceType;
    /**
     * Setters only assign, with no checks, so callers must fill every field the request needs.
     */
    private String lang;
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

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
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

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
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
