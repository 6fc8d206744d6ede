/*
 * Maps DBDeviceOtaInfo objects to rows of DBDEVICE_OTA_INFO for greenDAO. The channel itself is
 * the primary key, so there is one row per channel. An entity with its channel set is stored under
 * that number. A later replacing insert for the same channel overwrites the row rather than adding
 * one. Field order, column order, bind indexes and cursor offsets must stay in step.
 */
package com.mibetro.dash.cam.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.mibetro.dash.cam.model.DBDeviceOtaInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DBDEVICE_OTA_INFO", keyed by channel.
 */
public class DBDeviceOtaInfoDao extends AbstractDao<DBDeviceOtaInfo, Long> {

    public static final String TABLENAME = "DBDEVICE_OTA_INFO";

    /**
     * The channel, not a separate counter, is ordinal 0 and the _id column.
     */
    public static class Properties {
        public final static Property Channel = new Property(0, Long.class, "channel", true, "_id");
        public final static Property Version = new Property(1, String.class, "version", false, "VERSION");
        public final static Property DownloadUrl = new Property(2, String.class, "downloadUrl", false, "DOWNLOAD_URL");
        public final static Property Md5 = new Property(3, String.class, "md5", false, "MD5");
        public final static Property UploadTimestamp = new Property(4, Long.class, "uploadTimestamp", false, "UPLOAD_TIMESTAMP");
        public final static Property Remark = new Property(5, String.class, "remark", false, "REMARK");
    }

    public DBDeviceOtaInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // Because _id is an INTEGER PRIMARY KEY, the channel number becomes the rowid itself. A
        // plain second insert with the same channel fails on the key constraint, and only a
        // replacing insert overwrites it.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"DBDEVICE_OTA_INFO\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," +
                "\"VERSION\" TEXT," +
                "\"DOWNLOAD_URL\" TEXT," +
                "\"MD5\" TEXT," +
                "\"UPLOAD_TIMESTAMP\" INTEGER," +
                "\"REMARK\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBDEVICE_OTA_INFO\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DBDeviceOtaInfo entity) {
        // Clearing first keeps a null version, URL, md5, timestamp or remark from inheriting the
        // previous entity's binding.
        stmt.clearBindings();
        if (entity.getChannel() != null) {
            stmt.bindLong(1, entity.getChannel());
        }
        if (entity.getVersion() != null) {
            stmt.bindString(2, entity.getVersion());
        }
        if (entity.getDownloadUrl() != null) {
            stmt.bindString(3, entity.getDownloadUrl());
        }
        if (entity.getMd5() != null) {
            stmt.bindString(4, entity.getMd5());
        }
        if (entity.getUploadTimestamp() != null) {
            // The timestamp goes into an INTEGER column as a long and is read back with getLong.
            stmt.bindLong(5, entity.getUploadTimestamp());
        }
        if (entity.getRemark() != null) {
            stmt.bindString(6, entity.getRemark());
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DBDeviceOtaInfo entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public DBDeviceOtaInfo readEntity(Cursor cursor, int offset) {
        DBDeviceOtaInfo entity = new DBDeviceOtaInfo();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DBDeviceOtaInfo entity, int offset) {
        // Offsets follow the ordinals; for example, remark, ordinal 5, is read at offset + 5 and
        // bound at index 6.
        entity.setChannel(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setVersion(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDownloadUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMd5(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUploadTimestamp(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setRemark(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
    }

    @Override
    protected final Long updateKeyAfterInsert(DBDeviceOtaInfo entity, long rowId) {
        // When the channel was set, the rowid equals it, so channel 5 comes back as 5. Only a null
        // channel lets SQLite pick the number.
        entity.setChannel(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DBDeviceOtaInfo entity) {
        return entity != null ? entity.getChannel() : null;
    }

    @Override
    public boolean hasKey(DBDeviceOtaInfo entity) {
        // A null channel means the row has no key yet.
        return entity.getChannel() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
