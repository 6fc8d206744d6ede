/*
 * Defines version 1 of the app database schema with three tables. createAllTables and
 * dropAllTables act on every table. The constructor registers the DAO classes whose configs
 * newSession clones into each session. OpenHelper builds the tables when a database file is first
 * created. A new table must be added to both table methods, to the registrations and to DaoSession
 * together.
 */
package com.mibetro.dash.cam.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of the app's schema: creates and drops all tables and opens sessions.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to the open helper; the Android helper calls onUpgrade when a stored database reports
     * a lower version than this.
     */
    public static final int SCHEMA_VERSION = 1;

    public static void createAllTables(Database db, boolean ifNotExists) {
        DBAccountUserDao.createTable(db, ifNotExists);
        DBAccountUserInfoDao.createTable(db, ifNotExists);
        DBDeviceOtaInfoDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(Database db, boolean ifExists) {
        DBAccountUserDao.dropTable(db, ifExists);
        DBAccountUserInfoDao.dropTable(db, ifExists);
        DBDeviceOtaInfoDao.dropTable(db, ifExists);
    }

    /**
     * The SQLiteDatabase overloads only wrap the database in StandardDatabase and defer to the
     * Database versions.
     */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        createAllTables(new StandardDatabase(db), ifNotExists);
    }

    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        dropAllTables(new StandardDatabase(db), ifExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Registration fills daoConfigMap. A DAO left out here has no config, and the lookup in
        // DaoSession would fail.
        registerDaoClass(DBAccountUserDao.class);
        registerDaoClass(DBAccountUserInfoDao.class);
        registerDaoClass(DBDeviceOtaInfoDao.class);
    }

    @Override
    public DaoSession newSession() {
        // The Session scope caches entities by key within one session, so loading the same key
        // twice returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Creates the tables on first open. Subclasses decide what an upgrade does.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // Passes false for ifNotExists because onCreate runs only for a fresh database, where
            // no table exists yet.
            createAllTables(db, false);
        }
    }
}
