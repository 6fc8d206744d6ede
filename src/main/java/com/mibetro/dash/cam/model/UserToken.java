package com.mibetro.dash.cam.model;

/**
 * Sign-in result: the session token and the account's user ID.
 */
public class UserToken {
    private String token;
    private Long userID;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }
}
