/*
 * Owns the app's greenDAO database and exposes load, save and delete calls for the account user,
 * the account user info and per-channel device OTA records. The database is opened in the
 * constructor of a lazily created singleton, and all data is wiped whenever the schema version
 * changes. Account records are pinned to primary key 0, so each of those tables holds at most one
 * row.
 */
package com.mibetro.dash.cam.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.mibetro.dash.cam.dao.DBAccountUserDao;
import com.mibetro.dash.cam.dao.DBAccountUserInfoDao;
import com.mibetro.dash.cam.dao.DBDeviceOtaInfoDao;
import com.mibetro.dash.cam.dao.DaoMaster;
import com.mibetro.dash.cam.dao.DaoSession;
import com.mibetro.dash.cam.model.DBAccountUser;
import com.mibetro.dash.cam.model.DBAccountUserInfo;
import com.mibetro.dash.cam.model.DBDeviceOtaInfo;
import com.mibetro.midrive.base.utils.Logger;

public class DbService {

    private static DbService instance;
    private static final String TAG = DbService.class.getSimpleName();

    /**
     * The first call builds the instance with the application context; later calls reuse it.
     */
    public static DbService getInstance(Context context) {
        if (instance == null) {
            instance = new DbService(context.getApplicationContext());
        }
        return instance;
    }


    private DaoMaster daoMaster;
    private DaoSession daoSession;

    private DBAccountUserDao accountUserDao;
    private DBAccountUserInfoDao accountUserInfoDao;
    private DBDeviceOtaInfoDao deviceOtaInfoDao;

    private DbService(Context context) {
        DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(context, "dash_cam_db", null) {
            // Any version change drops and recreates every table, so stored account and OTA data
            // are lost on upgrade rather than migrated.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                Logger.log("DbService version " + oldVersion + "-->" + newVersion);
                DaoMaster.dropAllTables(db, true);
                DaoMaster.createAllTables(db, true);
            }
        };

        // getWritableDatabase opens or creates dash_cam_db on the calling thread, running
        // onUpgrade there when the version differs.
        daoMaster = new DaoMaster(helper.getWritableDatabase());
        daoSession = daoMaster.newSession();

        accountUserDao = daoSession.getDBAccountUserDao();
        accountUserInfoDao = daoSession.getDBAccountUserInfoDao();
        deviceOtaInfoDao = daoSession.getDBDeviceOtaInfoDao();
    }

    public DBAccountUser saveAccountUser(DBAccountUser accountUser) {
        // Forcing key 0 makes insertOrReplace overwrite the one existing row; the row is then read
        // back by the returned key, so callers get the stored copy.
        accountUser.setPk(0L);
        long key = accountUserDao.insertOrReplace(accountUser);
        return accountUserDao.load(key);
    }

    public DBAccountUser getAccountUser() {
        return accountUserDao.load(0L);
    }

    public void clearAccountUser() {
        accountUserDao.deleteAll();
    }

    public DBAccountUserInfo saveAccountUserInfo(DBAccountUserInfo accountUserInfo) {
        accountUserInfo.setPk(0L);
        long key = accountUserInfoDao.insertOrReplace(accountUserInfo);
        return accountUserInfoDao.load(key);
    }

    public DBAccountUserInfo getAccountUserInfo() {
        return accountUserInfoDao.load(0L);
    }

    public void clearAccountUserInfo() {
        accountUserInfoDao.deleteAll();
    }

    /**
     * OTA rows are keyed by channel, so saving replaces the record for that channel and reloads it
     * by the same key.
     */
    public DBDeviceOtaInfo saveDeviceOtaInfo(DBDeviceOtaInfo deviceOtaInfo) {
        deviceOtaInfoDao.insertOrReplace(deviceOtaInfo);
        return deviceOtaInfoDao.load(deviceOtaInfo.getChannel());
    }

    public DBDeviceOtaInfo getDeviceOtaInfo(long channel) {
        return deviceOtaInfoDao.load(channel);
    }

    public void deleteDeviceOtaInfo(DBDeviceOtaInfo deviceOtaInfo) {
        deviceOtaInfoDao.delete(deviceOtaInfo);
    }

}
