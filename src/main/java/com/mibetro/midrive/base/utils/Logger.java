/*
 * Wraps android.util.Log: messages go out at debug or info level, under the given tag or the fixed
 * "MiDrive" tag, and throwables go out at warn or error level with their stack trace.
 */
package com.mibetro.midrive.base.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "MiDrive";

    public static void log(String msg) {
        // String.valueOf turns a null message into "null" instead of passing null to Log.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void log(String tag, Throwable e) {
        Log.w(tag, String.valueOf(e), e);
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void error(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e), e);
    }
}
