/*
 * Entity of DBACCOUNT_USER, with one field per column, read and written by DBAccountUserDao by
 * position.
 */
package com.mibetro.dash.cam.model;

/**
 * The signed-in account, stored as the single row with key 0.
 */
public class DBAccountUser {
    /**
     * Null before the first insert. The DAO treats null as "no key" and fills in the assigned
     * rowid after the insert.
     */
    private Long pk;
    private String userName;
    private String nickName;
    private String mobile;
    private String email;

    public Long getPk() {
        return pk;
    }

    public void setPk(Long pk) {
        this.pk = pk;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
