/*
 * Adjusts a Window's status bar. setTranslucentStatus lets content draw beneath it according to
 * the API level. The other two methods switch the bar's text or icons to dark through vendor
 * window flags found by reflection, and setStatusBarDarkIcon falls back to the API 23
 * light-status-bar flag. Their boolean result tells whether any flag was written, so a caller can
 * try one method and then the other.
 */
package com.mibetro.midrive.base.utils;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarUtils {

    /**
     * Lets the content draw under a transparent status bar.
     */
    public static void setTranslucentStatus(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The translucent flag would lay a system tint over the bar, so it is cleared before
            // the bar colour is set to transparent.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // OR-ing keeps the visibility flags already set; LAYOUT_FULLSCREEN with LAYOUT_STABLE
            // lays content out under the bar.
            window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 19 and 20 only the translucent flag exists, so the bar keeps the system's
            // tint; below API 19 nothing changes.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Dark status bar text through the MIUI window flag; false where the system has none.
     */
    public static boolean setStatusBarDarkMode(Window window, boolean dark) {
        try {
            Class<?> params = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            // The bit is read from a static field of the vendor class, so a build without that
            // class or field throws and the method returns false.
            int flag = params.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(params);
            Method setExtraFlags = window.getClass().getMethod("setExtraFlags", int.class, int.class);
            // setExtraFlags takes the value and then a mask: passing flag sets the bit, passing 0
            // clears it, and the mask limits the change to that one bit.
            setExtraFlags.invoke(window, dark ? flag : 0, flag);
            return true;
        } catch (Exception e) {
            // Any reflection failure lands here, leaving the window unchanged.
            return false;
        }
    }

    /**
     * Dark status bar icons through the Flyme window flag, else the light status bar flag of
     * API 23; false where neither exists.
     */
    public static boolean setStatusBarDarkIcon(Window window, boolean dark) {
        try {
            WindowManager.LayoutParams lp = window.getAttributes();
            // Both are hidden fields of LayoutParams that exist only on some builds;
            // getDeclaredField throws NoSuchFieldException elsewhere, which leads to the API 23
            // fallback.
            Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(lp);
            // The bit is set for dark icons and cleared otherwise, while the other bits of the
            // flag word are kept.
            meizuFlags.setInt(lp, dark ? value | bit : value & ~bit);
            // The changed attributes take effect only once they are written back to the window.
            window.setAttributes(lp);
            return true;
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decor = window.getDecorView();
                int flags = decor.getSystemUiVisibility();
                // "Dark" maps to the light-status-bar flag, which draws dark icons on a light bar;
                // the other visibility bits are kept.
                decor.setSystemUiVisibility(dark ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                return true;
            }
            return false;
        }
    }
}
