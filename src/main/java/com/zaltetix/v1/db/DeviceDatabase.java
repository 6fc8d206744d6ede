/*
 * Keeps saved devices in one SQLite table keyed by user id and MAC. Each row stores the DBDevice
 * serialized with fastjson, plus its ssid in a column of its own so it can be deleted by name.
 * Every read goes through query, which decodes the data column back into DBDevice objects in rowid
 * order. saveDevice inserts or replaces one user's row, while refresh rewrites the rows of every
 * user for a MAC and then reads one of them back.
 */
package com.zaltetix.v1.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.fastjson.JSON;
import com.zaltetix.v1.model.DBDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices saved on the phone, one row per (user, device MAC). A row holds the device as JSON;
 * MACs are compared without regard to case.
 */
public class DeviceDatabase extends SQLiteOpenHelper {
    /**
     * One instance per process, built on the application context so that no activity is held.
     */
    private static DeviceDatabase instance;

    public static synchronized DeviceDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private DeviceDatabase(Context context) {
        super(context, "zaltetix_v1_devices.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // COLLATE NOCASE makes both the primary key and every "mac = ?" lookup ignore case, so
        // "AA:BB" and "aa:bb" name the same device for one user.
        db.execSQL("CREATE TABLE device (user_id TEXT, mac TEXT COLLATE NOCASE, ssid TEXT, data TEXT,"
                + " PRIMARY KEY (user_id, mac))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<DBDevice> getAllDevices() {
        return query(null, null);
    }

    public List<DBDevice> getDevices(String userId) {
        return query("user_id = ?", userId);
    }

    /**
     * A device saved under any user, or null.
     */
    public DBDevice findByBssid(String mac) {
        // Rows come back in rowid order, so when several users saved this MAC the row with the
        // lowest rowid is returned.
        List<DBDevice> devices = query("mac = ?", mac);
        return devices.isEmpty() ? null : devices.get(0);
    }

    public void saveDevice(String userId, DBDevice device) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("mac", device.getMac());
        values.put("ssid", device.getSsid());
        values.put("data", JSON.toJSONString(device));
        // CONFLICT_REPLACE turns a second save for the same user and MAC into an overwrite rather
        // than a constraint failure.
        getWritableDatabase().insertWithOnConflict("device", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Stores the device's data in every row of its MAC and returns the stored copy.
     */
    public DBDevice refresh(DBDevice device) {
        ContentValues values = new ContentValues();
        values.put("ssid", device.getSsid());
        values.put("data", JSON.toJSONString(device));
        // The update matches by MAC alone, so every user who saved this device gets the same data
        // and ssid; if no row matches, nothing is written and findByBssid returns null.
        getWritableDatabase().update("device", values, "mac = ?", new String[]{device.getMac()});
        return findByBssid(device.getMac());
    }

    public void deleteDevice(String userId, String ssid) {
        // Matches by ssid rather than by MAC, so this user's rows for every device sharing that
        // ssid are removed.
        getWritableDatabase().delete("device", "user_id = ? AND ssid = ?", new String[]{userId, ssid});
    }

    private List<DBDevice> query(String selection, String arg) {
        List<DBDevice> devices = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("device", new String[]{"data"}, selection,
                arg == null ? null : new String[]{arg}, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                // Only the JSON column is read, so the user_id, mac and ssid columns do not feed
                // the returned objects.
                devices.add(JSON.parseObject(cursor.getString(0), DBDevice.class));
            }
        } finally {
            cursor.close();
        }
        return devices;
    }
}
