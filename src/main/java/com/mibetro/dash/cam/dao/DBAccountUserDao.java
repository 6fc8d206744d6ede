/*
 * Maps DBAccountUser objects to rows of DBACCOUNT_USER for greenDAO. createTable and dropTable
 * manage the table, while bindValues and readEntity copy fields to and from SQL by position. The
 * key methods let the library insert, update and find rows by pk. Property ordinals, the column
 * order in createTable, bind indexes and cursor offsets must all stay in step; shifting one column
 * in only one place would swap data between fields.
 */
package com.mibetro.dash.cam.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.mibetro.dash.cam.model.DBAccountUser;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DBACCOUNT_USER".
 */
public class DBAccountUserDao extends AbstractDao<DBAccountUser, Long> {

    public static final String TABLENAME = "DBACCOUNT_USER";

    /**
     * Ordinal n is column n of the table, bound at index n + 1 and read at offset + n. pk maps to
     * _id.
     */
    public static class Properties {
        public final static Property Pk = new Property(0, Long.class, "pk", true, "_id");
        public final static Property UserName = new Property(1, String.class, "userName", false, "USER_NAME");
        public final static Property NickName = new Property(2, String.class, "nickName", false, "NICK_NAME");
        public final static Property Mobile = new Property(3, String.class, "mobile", false, "MOBILE");
        public final static Property Email = new Property(4, String.class, "email", false, "EMAIL");
    }

    public DBAccountUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // _id is an INTEGER PRIMARY KEY and so stands for the SQLite rowid: an insert that binds
        // no key gets the next free rowid.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"DBACCOUNT_USER\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," +
                "\"USER_NAME\" TEXT," +
                "\"NICK_NAME\" TEXT," +
                "\"MOBILE\" TEXT," +
                "\"EMAIL\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBACCOUNT_USER\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DBAccountUser entity) {
        // Bindings are cleared first because the statement may be reused. A null field then stays
        // unbound and is written as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
        if (entity.getPk() != null) {
            stmt.bindLong(1, entity.getPk());
        }
        if (entity.getUserName() != null) {
            stmt.bindString(2, entity.getUserName());
        }
        if (entity.getNickName() != null) {
            stmt.bindString(3, entity.getNickName());
        }
        if (entity.getMobile() != null) {
            stmt.bindString(4, entity.getMobile());
        }
        if (entity.getEmail() != null) {
            stmt.bindString(5, entity.getEmail());
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DBAccountUser entity) {
        // Wraps the platform statement so that both overloads share one binding order.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public DBAccountUser readEntity(Cursor cursor, int offset) {
        DBAccountUser entity = new DBAccountUser();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DBAccountUser entity, int offset) {
        // Cursor offsets start at 0 and bind indexes at 1, so email is bound at 5 and read at
        // offset + 4.
        entity.setPk(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setUserName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setNickName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMobile(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setEmail(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(DBAccountUser entity, long rowId) {
        // Writes the rowid SQLite assigned back into pk, so the same object can later be updated
        // or deleted. For example, a first insert into an empty table gives 1.
        entity.setPk(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DBAccountUser entity) {
        return entity != null ? entity.getPk() : null;
    }

    @Override
    public boolean hasKey(DBAccountUser entity) {
        // An entity whose pk is null counts as not yet stored.
        return entity.getPk() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
