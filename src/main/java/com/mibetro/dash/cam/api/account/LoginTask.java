/*
 * Logs in with an email address or phone number plus a password. The password is hashed with
 * ActivityLauncher.digest using a fixed prefix and suffix. A signature is then computed over the
 * device type, the email or mobile (with the absent one written as "null"), the hashed password, a
 * server-adjusted timestamp and a fixed suffix. The request object is serialized with fastjson and
 * sent as plain JSON rather than through buildSignedBody. On success the callback gets a UserToken
 * parsed from resultBodyObject.
 */
package com.mibetro.dash.cam.api.account;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.dash.cam.api.ApiCallback;
import com.mibetro.dash.cam.api.BaseApiRequest;
import com.mibetro.dash.cam.common.ApiConfig;
import com.mibetro.dash.cam.model.ApiLoginRequest;
import com.mibetro.dash.cam.model.UserToken;
import com.mibetro.midrive.base.util.ActivityLauncher;

import org.json.JSONObject;

public class LoginTask extends BaseApiRequest {
    public LoginTask(Context context, ApiCallback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(JSONObject data) {
        return parseUserToken(data);
    }

    public void loginWithPassword(String account, int accountType, String pwd) {
        String timestamp = String.valueOf(System.currentTimeMillis() - ApiConfig.serverTimeDelta);
        // pwd is replaced by its digest, so only the digest is placed in the request and in the
        // signature.
        pwd = ActivityLauncher.digest("dashcam" + pwd + "YOUR_API_SECRET");
        String sigStr = "";
        ApiLoginRequest request = new ApiLoginRequest();
        if(accountType == 1) {
            sigStr = "2" + account + "null" + pwd + timestamp + "YOUR_API_SECRET";
            request.setEmail(account);
            request.setMobile(null);
        } else {
            sigStr = "2null" + account + pwd + timestamp + "YOUR_API_SECRET";
            request.setEmail(null);
            request.setMobile(account);
        }
        request.setPassWord(pwd);
        request.setChannel(ApiConfig.getChannel());
        request.setDeviceType(2);
        request.setSig(ActivityLauncher.digest(sigStr));
        request.setTs(Long.valueOf(timestamp));


        getHttpClient().sendJson(ApiConfig.host + ApiConfig.LOGIN_PATH, JSON.toJSONString(request), this);
    }

    public UserToken parseUserToken(JSONObject jsonObject) {
        return JSON.parseObject(jsonObject.optString("resultBodyObject"), UserToken.class);
    }
}
