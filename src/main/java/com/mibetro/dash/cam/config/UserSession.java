/*
 * Keeps the signed-in user's profile and token as JSON strings in preferences and handles
 * sign-out. The load methods parse the stored JSON back and return null when nothing is stored.
 * Both sign-out paths clear the account, open LoginActivity in a new task and broadcast a local
 * logout intent.
 */
package com.mibetro.dash.cam.config;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.mibetro.dash.cam.R;
import com.mibetro.dash.cam.model.UserToken;
import com.mibetro.dash.cam.model.XiaomiUserProfile;
import com.mibetro.dash.cam.ui.activity.login.LoginActivity;
import com.mibetro.dash.cam.utils.AccountMatcher;
import com.mibetro.midrive.base.utils.PreferenceUtil;
import com.mibetro.midrive.base.utils.ToastUtil;

public class UserSession {


    private static UserSession instance;

    /**
     * Creates the instance on first call with the application context, so no activity is held.
     */
    public static UserSession getInstance(Context context) {
        if (null == instance) {
            instance = new UserSession(context.getApplicationContext());
        }
        return instance;
    }

    private Context context;
    private DbService dbService;

    public UserSession(Context context) {
        this.context = context;
        dbService = DbService.getInstance(this.context);
    }

    /**
     * Overwrites any stored profile; loadProfile reads this JSON back.
     */
    public void saveProfile(XiaomiUserProfile profile) {
        PreferenceUtil.put(context, "user_profile", JSON.toJSONString(profile));
    }

    public void saveToken(UserToken token) {
        PreferenceUtil.put(context, "user_token", JSON.toJSONString(token));
    }

    public XiaomiUserProfile loadProfile() {
        String profileStr = (String) PreferenceUtil.get(context, "user_profile", "");
        if (!TextUtils.isEmpty(profileStr))
            return JSON.parseObject(profileStr, XiaomiUserProfile.class);
        return null;
    }

    /**
     * Returns null when no token was saved or the stored value is empty; reportAllDevices in
     * AppConfigManager relies on that null to skip uploading.
     */
    public UserToken loadToken() {
        String tokenStr = (String) PreferenceUtil.get(context, "user_token", "");
        if (!TextUtils.isEmpty(tokenStr))
            return JSON.parseObject(tokenStr, UserToken.class);
        return null;
    }


    /**
     * The context is the application context, so LoginActivity needs a new task; the local
     * broadcast lets components in this process react to the logout.
     */
    public void logout() {
        AccountMatcher.clearAccount(context, true, null);
        Intent loginIntent = new Intent(context, LoginActivity.class);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(loginIntent);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.mibetro.dash.cam.logout"));
    }

    /**
     * Same steps as logout, with a toast first telling the user that the login expired.
     */
    public void forceLogout() {
        AccountMatcher.clearAccount(context, true, null);
        ToastUtil.show(context.getString(R.string.login_expired));
        Intent loginIntent = new Intent(context, LoginActivity.class);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(loginIntent);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.mibetro.dash.cam.logout"));
    }
}
