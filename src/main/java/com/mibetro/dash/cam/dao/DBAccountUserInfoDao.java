/*
 * Maps DBAccountUserInfo objects to rows of DBACCOUNT_USER_INFO for greenDAO, using the same
 * positional scheme as the account DAO. bindValues writes fields by index, readEntity reads them
 * by cursor offset, and the key methods use pk. Unlike the account table, two columns are
 * integers, so gender and driving experience are widened to long when bound and narrowed back when
 * read. Ordinals, column order, bind indexes and offsets must change together.
 */
package com.mibetro.dash.cam.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.mibetro.dash.cam.model.DBAccountUserInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DBACCOUNT_USER_INFO".
 */
public class DBAccountUserInfoDao extends AbstractDao<DBAccountUserInfo, Long> {

    public static final String TABLENAME = "DBACCOUNT_USER_INFO";

    /**
     * Ordinal n is column n, bound at n + 1 and read at offset + n. Gender and drivingExperience
     * are the two integer-typed data columns.
     */
    public static class Properties {
        public final static Property Pk = new Property(0, Long.class, "pk", true, "_id");
        public final static Property FaceImageUrl = new Property(1, String.class, "faceImageUrl", false, "FACE_IMAGE_URL");
        public final static Property Gender = new Property(2, Short.class, "gender", false, "GENDER");
        public final static Property Birthday = new Property(3, String.class, "birthday", false, "BIRTHDAY");
        public final static Property DrivingExperience = new Property(4, Integer.class, "drivingExperience", false, "DRIVING_EXPERIENCE");
        public final static Property RealName = new Property(5, String.class, "realName", false, "REAL_NAME");
        public final static Property Address = new Property(6, String.class, "address", false, "ADDRESS");
    }

    public DBAccountUserInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // GENDER and DRIVING_EXPERIENCE are INTEGER while the other data columns are TEXT. _id
        // again aliases the rowid, so a null pk on insert is filled by SQLite.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"DBACCOUNT_USER_INFO\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," +
                "\"FACE_IMAGE_URL\" TEXT," +
                "\"GENDER\" INTEGER," +
                "\"BIRTHDAY\" TEXT," +
                "\"DRIVING_EXPERIENCE\" INTEGER," +
                "\"REAL_NAME\" TEXT," +
                "\"ADDRESS\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBACCOUNT_USER_INFO\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DBAccountUserInfo entity) {
        // Clearing first means a null field is written as NULL rather than as a value left from an
        // earlier entity on a reused statement.
        stmt.clearBindings();
        if (entity.getPk() != null) {
            stmt.bindLong(1, entity.getPk());
        }
        if (entity.getFaceImageUrl() != null) {
            stmt.bindString(2, entity.getFaceImageUrl());
        }
        if (entity.getGender() != null) {
            // The Short and Integer fields are widened to long for binding; readEntity narrows
            // them back with getShort and getInt.
            stmt.bindLong(3, entity.getGender());
        }
        if (entity.getBirthday() != null) {
            stmt.bindString(4, entity.getBirthday());
        }
        if (entity.getDrivingExperience() != null) {
            stmt.bindLong(5, entity.getDrivingExperience());
        }
        if (entity.getRealName() != null) {
            stmt.bindString(6, entity.getRealName());
        }
        if (entity.getAddress() != null) {
            stmt.bindString(7, entity.getAddress());
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DBAccountUserInfo entity) {
        // Both overloads go through one binding method, so the index order is defined once.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public DBAccountUserInfo readEntity(Cursor cursor, int offset) {
        DBAccountUserInfo entity = new DBAccountUserInfo();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DBAccountUserInfo entity, int offset) {
        // Offsets follow the ordinals, so address, ordinal 6, is read at offset + 6 and was bound
        // at index 7.
        entity.setPk(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setFaceImageUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setGender(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2));
        entity.setBirthday(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // A NULL column gives a null Integer rather than 0, so "not set" stays distinct from zero
        // years.
        entity.setDrivingExperience(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setRealName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setAddress(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
    }

    @Override
    protected final Long updateKeyAfterInsert(DBAccountUserInfo entity, long rowId) {
        // Copies the rowid SQLite chose back into pk, so later updates address this row.
        entity.setPk(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DBAccountUserInfo entity) {
        return entity != null ? entity.getPk() : null;
    }

    @Override
    public boolean hasKey(DBAccountUserInfo entity) {
        // A null pk marks the entity as new.
        return entity.getPk() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
