/*
 * Logs in with a phone number and an SMS verification code. It sends plain form parameters through
 * sendParams to the user login endpoint, and on success the callback receives a UserToken parsed
 * from resultBodyObject.
 */
package com.mibetro.dash.cam.api.account;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.dash.cam.api.ApiCallback;
import com.mibetro.dash.cam.api.BaseApiRequest;
import com.mibetro.dash.cam.common.ApiConfig;
import com.mibetro.dash.cam.model.UserToken;

import java.util.Map;

import org.json.JSONObject;

public class QuickLoginTask extends BaseApiRequest {
    public QuickLoginTask(Context context, ApiCallback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(JSONObject data) {
        return parseUserToken(data);
    }

    public void loginWithVerifyCode(String phoneNumber, String verifyCode) {
        Map<String, String> params = createParams();
        params.put("mobile", phoneNumber);
        params.put("verifyCode", verifyCode);
        // appType is sent as the string "2"; this request carries no timestamp or signature.
        params.put("appType", "2");

        getHttpClient().sendParams(ApiConfig.host + "/accountApi/userLogin", params, this);
    }

    public UserToken parseUserToken(JSONObject jsonObject) {
        return JSON.parseObject(jsonObject.optString("resultBodyObject"), UserToken.class);
    }
}
