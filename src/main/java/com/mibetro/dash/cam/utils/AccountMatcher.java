package com.mibetro.dash.cam.utils;

import android.content.Context;
import android.text.TextUtils;

import com.mibetro.dash.cam.config.AccountManager;
import com.mibetro.midrive.base.util.ActivityLauncher;
import com.mibetro.midrive.base.utils.PreferenceUtil;

import java.util.regex.Pattern;

/**
 * Account helpers: tells e-mail addresses from mobile numbers, clears the stored account and
 * compares version names.
 */
public class AccountMatcher {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");

    /**
     * Returns 1 for an e-mail address, 2 for a mobile number and -1 for anything else.
     */
    public static int getAccountType(String account) {
        if (TextUtils.isEmpty(account)) {
            return -1;
        }
        if (EMAIL.matcher(account).matches()) {
            return 1;
        }
        if (MOBILE.matcher(account).matches()) {
            return 2;
        }
        return -1;
    }

    /**
     * Removes the saved token and profile, so the app counts as signed out. With clearCache the
     * cached account tables are emptied too. onCleared, if given, runs afterwards.
     */
    public static void clearAccount(Context context, boolean clearCache, Runnable onCleared) {
        PreferenceUtil.put(context, "user_token", "");
        PreferenceUtil.put(context, "user_profile", "");
        if (clearCache) {
            AccountManager.getInstance(context).clear();
        }
        if (onCleared != null) {
            onCleared.run();
        }
    }

    /**
     * True when the candidate version is newer than the current one, compared part by part:
     * "2.1.0" is newer than "2.0.5", and "1.2" equals "1.2.0".
     */
    public static boolean isVersionNewer(String candidate, String current) {
        return ActivityLauncher.isNewerVersion(current, candidate);
    }
}
