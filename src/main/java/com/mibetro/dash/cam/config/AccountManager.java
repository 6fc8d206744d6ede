/*
 * Process-wide facade over DbService for the signed-in account. It stores a DBAccountUser and a
 * DBAccountUserInfo, each kept as a single row, and its update methods read the stored row, change
 * one value and write it back. Save methods return the row as reloaded from the database, or null
 * for null input; clear and clearAll delete both tables.
 */
package com.mibetro.dash.cam.config;

import android.content.Context;

import com.mibetro.dash.cam.model.AllUserInfo;
import com.mibetro.dash.cam.model.DBAccountUser;
import com.mibetro.dash.cam.model.DBAccountUserInfo;

import java.util.concurrent.CountDownLatch;

public class AccountManager {

    private static AccountManager instance;
    private Context context;

    private CountDownLatch initLatch;

    private DbService dbService;

    /**
     * Creates the instance on the first call; later calls ignore their context argument.
     */
    public static AccountManager getInstance(Context context) {
        if (instance == null) {
            instance = new AccountManager(context);
        }
        return instance;
    }

    private AccountManager(Context context) {
        // Keeps the application context so the long-lived singleton does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
        initLatch = new CountDownLatch(1);
        dbService = DbService.getInstance(this.context);
        init();
    }

    private void init() {
    }

    /**
     * Saves the user first, then the info, and swaps each part in the wrapper for its reloaded
     * copy; a null part stays null, and null input returns null.
     */
    public AllUserInfo saveAllUserInfo(AllUserInfo allUserInfo) {
        if (allUserInfo != null) {
            DBAccountUser accountUser = allUserInfo.getAccountUser();
            accountUser = saveAccountUser(accountUser);
            allUserInfo.setAccountUser(accountUser);

            DBAccountUserInfo accountUserInfo = allUserInfo.getAccountUserInfo();
            accountUserInfo = saveAccountUserInfo(accountUserInfo);
            allUserInfo.setAccountUserInfo(accountUserInfo);
        } else {
            allUserInfo = null;
        }

        return allUserInfo;
    }

    public DBAccountUser getAccountUser() {
        return dbService.getAccountUser();
    }

    public DBAccountUser saveAccountUser(DBAccountUser accountUser) {
        DBAccountUser result = null;
        if (accountUser != null) {
            result = dbService.saveAccountUser(accountUser);
        }
        return result;
    }

    public void clearAll() {
        dbService.clearAccountUser();
        dbService.clearAccountUserInfo();
    }

    public DBAccountUserInfo getAccountUserInfo() {
        return dbService.getAccountUserInfo();
    }

    public DBAccountUserInfo saveAccountUserInfo(DBAccountUserInfo accountUserInfo) {
        DBAccountUserInfo result = null;
        if (accountUserInfo != null) {
            result = dbService.saveAccountUserInfo(accountUserInfo);
        }
        return result;
    }

    /**
     * The update methods call a setter on what getAccountUser or getAccountUserInfo returns, so a
     * saved row must already exist.
     */
    public DBAccountUser updateNickName(String nickName) {
        DBAccountUser accountUser = getAccountUser();
        accountUser.setNickName(nickName);

        return saveAccountUser(accountUser);
    }

    public DBAccountUserInfo updateRealName(String realName) {
        DBAccountUserInfo accountUserInfo = getAccountUserInfo();
        accountUserInfo.setRealName(realName);
        return saveAccountUserInfo(accountUserInfo);
    }

    public DBAccountUserInfo updateGender(short gender) {
        DBAccountUserInfo accountUserInfo = getAccountUserInfo();
        accountUserInfo.setGender(gender);
        return saveAccountUserInfo(accountUserInfo);
    }

    public DBAccountUserInfo updateFaceImageUrl(String faceImageUrl) {
        DBAccountUserInfo accountUserInfo = getAccountUserInfo();
        accountUserInfo.setFaceImageUrl(faceImageUrl);
        return saveAccountUserInfo(accountUserInfo);
    }

    /**
     * Synchronized on this manager, so two clear calls cannot interleave; the other methods take
     * no lock.
     */
    public synchronized void clear() {
        clearAll();
    }
}
