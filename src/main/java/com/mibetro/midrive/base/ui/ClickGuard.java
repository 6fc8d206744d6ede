/*
 * Static filter that callers ask before acting on a tap.
 */
package com.mibetro.midrive.base.ui;

import android.os.SystemClock;

/**
 * One app-wide guard against repeated taps: a click within MIN_INTERVAL ms of the last accepted
 * one counts as too fast.
 */
public class ClickGuard {
    private static final long MIN_INTERVAL = 500;
    /**
     * Starting at -MIN_INTERVAL lets the first click pass even at time 0: 0 - (-500) = 500, which
     * is not below 500.
     */
    private static long lastClickTime = -MIN_INTERVAL;

    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        // A rejected click does not move lastClickTime, so the window counts from the last
        // accepted click.
        if (now - lastClickTime < MIN_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
