/*
 * Opens one unit of work on the database, holding one DAO per table. Each DAO is built from its
 * own clone of the master's config with the chosen identity scope. Each is registered under its
 * entity class, so session calls that take an entity find the right DAO. The getters hand out the
 * same DAO objects for the life of the session.
 */
package com.mibetro.dash.cam.dao;

import com.mibetro.dash.cam.model.DBAccountUser;
import com.mibetro.dash.cam.model.DBAccountUserInfo;
import com.mibetro.dash.cam.model.DBDeviceOtaInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DBAccountUserDao dBAccountUserDao;
    private final DBAccountUserInfoDao dBAccountUserInfoDao;
    private final DBDeviceOtaInfoDao dBDeviceOtaInfoDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        dBAccountUserDao = new DBAccountUserDao(config(daoConfigMap, DBAccountUserDao.class, type), this);
        dBAccountUserInfoDao = new DBAccountUserInfoDao(config(daoConfigMap, DBAccountUserInfoDao.class, type), this);
        dBDeviceOtaInfoDao = new DBDeviceOtaInfoDao(config(daoConfigMap, DBDeviceOtaInfoDao.class, type), this);
        // Maps each entity class to its DAO, so session-level insert, update and load pick the DAO
        // from the object's type.
        registerDao(DBAccountUser.class, dBAccountUserDao);
        registerDao(DBAccountUserInfo.class, dBAccountUserInfoDao);
        registerDao(DBDeviceOtaInfo.class, dBDeviceOtaInfoDao);
    }

    private static DaoConfig config(Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap,
                                    Class<? extends AbstractDao<?, ?>> daoClass, IdentityScopeType type) {
        // Cloning gives this session its own identity scope, so cached entities are not shared
        // with other sessions. A DAO class missing from the map makes get return null, and the
        // clone call throws.
        DaoConfig config = daoConfigMap.get(daoClass).clone();
        config.initIdentityScope(type);
        return config;
    }

    public DBAccountUserDao getDBAccountUserDao() {
        return dBAccountUserDao;
    }

    public DBAccountUserInfoDao getDBAccountUserInfoDao() {
        return dBAccountUserInfoDao;
    }

    public DBDeviceOtaInfoDao getDBDeviceOtaInfoDao() {
        return dBDeviceOtaInfoDao;
    }
}
