/*
 * Pairs the account and its profile details, as one answer of the user info request carries them;
 * either half stays null until set.
 */
package com.mibetro.dash.cam.model;

/**
 * Both parts of the account as the user info request returns them.
 */
public class AllUserInfo {
    private DBAccountUser accountUser;
    private DBAccountUserInfo accountUserInfo;

    public DBAccountUser getAccountUser() {
        return accountUser;
    }

    public void setAccountUser(DBAccountUser accountUser) {
        this.accountUser = accountUser;
    }

    public DBAccountUserInfo getAccountUserInfo() {
        return accountUserInfo;
    }

    public void setAccountUserInfo(DBAccountUserInfo accountUserInfo) {
        this.accountUserInfo = accountUserInfo;
    }
}
