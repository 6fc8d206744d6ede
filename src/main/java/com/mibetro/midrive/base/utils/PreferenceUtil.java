/*
 * Reads and writes single values in the app's default SharedPreferences. The typed getter or
 * putter is chosen from the runtime type of the object passed in, so a value must be read back
 * with a default of the same type it was stored with.
 */
package com.mibetro.midrive.base.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Values in the app's default shared preferences, typed by the value given.
 */
public class PreferenceUtil {

    /**
     * The preferences are resolved from the context on every call; there is no cached field.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The stored value, read as the type of defValue.
     */
    public static Object get(Context context, String key, Object defValue) {
        SharedPreferences sp = prefs(context);
        // The getter follows defValue's type, not the stored one; if the key holds a value of
        // another type, the SharedPreferences getter throws ClassCastException.
        if (defValue instanceof String) {
            return sp.getString(key, (String) defValue);
        } else if (defValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Integer) {
            return sp.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Long) {
            return sp.getLong(key, (Long) defValue);
        } else if (defValue instanceof Float) {
            return sp.getFloat(key, (Float) defValue);
        }
        // This branch is reached when defValue is null or of any other type: it returns the stored
        // object as kept, for example a String, or defValue when the key is absent.
        Object value = sp.getAll().get(key);
        return value != null ? value : defValue;
    }

    /**
     * Stores the value by its type; null removes the key.
     */
    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value == null) {
            // Removing the key on null lets get return the caller's default again.
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type is stored as its toString(), so a Double 2.5 becomes the String "2.5"
            // and can be read back only with a String default.
            editor.putString(key, value.toString());
        }
        // apply updates the in-memory values at once and writes to disk in the background,
        // reporting no success or failure.
        editor.apply();
    }
}
