/*
 * Fetches the full profile for a session token through sendParams. On success it parses
 * resultBodyObject into AllUserInfo and hands that to AccountManager.saveAllUserInfo, whose return
 * value becomes the callback's result.
 */
package com.mibetro.dash.cam.api.account;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.dash.cam.api.ApiCallback;
import com.mibetro.dash.cam.api.BaseApiRequest;
import com.mibetro.dash.cam.common.ApiConfig;
import com.mibetro.dash.cam.config.AccountManager;
import com.mibetro.dash.cam.model.AllUserInfo;

import java.util.Map;

import org.json.JSONObject;

public class UserInfoLoader extends BaseApiRequest {
    public UserInfoLoader(Context context, ApiCallback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(JSONObject data) {
        return parseUserInfo(data);
    }

    public void requestUserInfo(String token) {
        Map<String, String> params = createParams();
        params.put("token", token);

        getHttpClient().sendParams(ApiConfig.host + ApiConfig.USER_INFO_PATH, params, this);
    }

    public AllUserInfo parseUserInfo(JSONObject jsonObject) {
        // Parsing runs on the response path, so the profile is stored as a side effect before
        // onSuccess fires.
        AllUserInfo allUserInfo = JSON.parseObject(jsonObject.optString("resultBodyObject"),
                AllUserInfo.class);
        return AccountManager.getInstance(context).saveAllUserInfo(allUserInfo);
    }
}
