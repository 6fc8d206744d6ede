/*
 * Registers an account by email or phone, with a password and a verification code. It uses the
 * same scheme as the password login: a hashed password, and a signature over the device type, the
 * email or mobile (with the missing one as "null"), the hashed password, a server-adjusted
 * timestamp and a fixed suffix. The request is serialized with fastjson and sent to the register
 * path. On success the callback gets resultBodyObject as a string, or an empty string if it is
 * absent.
 */
package com.mibetro.dash.cam.api.account;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.dash.cam.api.ApiCallback;
import com.mibetro.dash.cam.api.BaseApiRequest;
import com.mibetro.dash.cam.common.ApiConfig;
import com.mibetro.dash.cam.model.ApiRegisterRequest;
import com.mibetro.midrive.base.util.ActivityLauncher;

import org.json.JSONObject;

public class RegisterRequest extends BaseApiRequest {

    public RegisterRequest(Context context, ApiCallback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(JSONObject data) {
        return parseRegisterResult(data);
    }

    /*
    accountType 账号或手机号。1=邮箱，2=手机号
     */
    public void register(String account, int accountType, String password, String verifyCode) {
        String timestamp =  String.valueOf(System.currentTimeMillis() - ApiConfig.serverTimeDelta);
        password = ActivityLauncher.digest("dashcam" + password + "YOUR_API_SECRET");
        String sigStr = "";
        ApiRegisterRequest request = new ApiRegisterRequest();
        // Only 1 selects email, and any other accountType is treated as a phone number. In sigStr
        // the email comes before the mobile, and the literal "null" stands in for the empty one.
        if(accountType == 1) {
            sigStr = "2" + account + "null" + password + timestamp + "YOUR_API_SECRET";
            request.setEmail(account);
            request.setMobile(null);
        } else {
            sigStr = "2null" + account + password + timestamp + "YOUR_API_SECRET";
            request.setMobile(account);
            request.setEmail(null);
        }
        request.setPassWord(password);
        // verifyCode is sent in the request but is not part of the signature.
        request.setVerifyCode(verifyCode);
        request.setChannel(ApiConfig.getChannel());
        request.setDeviceType(2);
        request.setSig(ActivityLauncher.digest(sigStr));
        request.setTs(Long.valueOf(timestamp));

        getHttpClient().sendJson(ApiConfig.host + ApiConfig.REGISTER_PATH, JSON.toJSONString(request), this);
    }

    public String parseRegisterResult(JSONObject jsonObject) {
        return jsonObject.optString("resultBodyObject");
    }
}
