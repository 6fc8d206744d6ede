/*
 * Inherits every field and accessor of ApiLoginRequest and adds only the code.
 */
package com.mibetro.dash.cam.model;

/**
 * Body of the registration and of the password reset: the sign-in body and the verify code.
 */
public class ApiRegisterRequest extends ApiLoginRequest {
    private String verifyCode;

    public String getVerifyCode() {
        return verifyCode;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }
}
