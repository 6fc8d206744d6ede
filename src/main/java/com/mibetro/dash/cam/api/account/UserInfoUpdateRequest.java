/*
 * Sends a profile update built from the local account records. updateUserInfo copies each
 * non-empty field from the two records, together with the session token, into an UpdateUserInfo
 * object. It serializes that object with fastjson and posts it to the update path without a
 * signature. On success the callback gets the server's resultBodyObject parsed as
 * DBAccountUserInfo.
 */
package com.mibetro.dash.cam.api.account;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.mibetro.dash.cam.api.ApiCallback;
import com.mibetro.dash.cam.api.BaseApiRequest;
import com.mibetro.dash.cam.common.ApiConfig;
import com.mibetro.dash.cam.config.UserSession;
import com.mibetro.dash.cam.model.DBAccountUser;
import com.mibetro.dash.cam.model.DBAccountUserInfo;
import com.mibetro.dash.cam.model.UpdateUserInfo;

import org.json.JSONObject;

public class UserInfoUpdateRequest extends BaseApiRequest {
    public UserInfoUpdateRequest(Context context, ApiCallback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(JSONObject data) {
        return parseAccountInfo(data);
    }

    public void updateUserInfo(DBAccountUserInfo accountUserInfo, DBAccountUser accountUser) {
        UpdateUserInfo apiRequest = new UpdateUserInfo();

        // Needs a stored session token, because loadToken() is dereferenced directly.
        apiRequest.setToken(UserSession.getInstance(context).loadToken().getToken());
        // Either record may be null, and every field is guarded, so a null record simply
        // contributes nothing. Empty strings and null values are left unset rather than sent as
        // blanks.
        if(accountUserInfo!= null && !TextUtils.isEmpty(accountUserInfo.getFaceImageUrl())) {
            apiRequest.setAvatar(accountUserInfo.getFaceImageUrl());
        }
        if(accountUserInfo!= null && accountUserInfo.getGender()!=null) {
            apiRequest.setGender(accountUserInfo.getGender());
        }
        if(accountUserInfo!= null && accountUserInfo.getBirthday()!=null) {
            apiRequest.setBirthday(accountUserInfo.getBirthday());
        }
        if(accountUserInfo!= null && accountUserInfo.getDrivingExperience()!=null) {
            // Driving experience is sent in its string form, so 5 becomes "5".
            apiRequest.setDriving_experience(accountUserInfo.getDrivingExperience() + "");
        }
        if(accountUser!= null && !TextUtils.isEmpty(accountUser.getNickName())) {
            apiRequest.setNick(accountUser.getNickName());
        }
        if(accountUser!= null && !TextUtils.isEmpty(accountUser.getMobile())) {
            apiRequest.setMobile(accountUser.getMobile());
        }
        if(accountUser!= null && !TextUtils.isEmpty(accountUser.getEmail())) {
            apiRequest.setEmail(accountUser.getEmail());
        }
        if(accountUserInfo!= null && !TextUtils.isEmpty(accountUserInfo.getRealName())) {
            apiRequest.setReal_name(accountUserInfo.getRealName());
        }
        if(accountUserInfo!= null && !TextUtils.isEmpty(accountUserInfo.getAddress())) {
            apiRequest.setAddress(accountUserInfo.getAddress());
        }


        getHttpClient().sendJson(ApiConfig.host + ApiConfig.UPDATE_USER_INFO_PATH,
                JSON.toJSONString(apiRequest), this);
    }

    /**
     * Parses only resultBodyObject; the rest of the envelope has already been checked in
     * handleResponse.
     */
    public DBAccountUserInfo parseAccountInfo(JSONObject jsonObject) {
        return JSON.parseObject(jsonObject.optString("resultBodyObject"), DBAccountUserInfo.class);
    }
}
