/*
 * Registers an account by email or mobile number. The password is digested, and a signature is
 * built over the account fields, that digest and a server-adjusted timestamp. The
 * ApiRegisterRequest is then serialised with fastjson and posted, and the reply's resultBodyObject
 * string goes to an ApiCallback<String>.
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

public class RegisterRequest2 extends BaseApiRequest {

    public RegisterRequest2(Context context, ApiCallback<String> callback) {
        super(context, callback);
    }

    public void register(String accountName, int accountType, String psw, String verifyCode) {
        // ts is local time minus ApiConfig.serverTimeDelta; this one reading is both signed below
        // and sent in the body, so the two always agree.
        long ts = System.currentTimeMillis() - ApiConfig.serverTimeDelta;
        // The password is replaced by its digest here, so the signature and the body both carry
        // the digest, never the raw input.
        psw = ActivityLauncher.digest("dashcam" + psw + "YOUR_API_SECRET");
        ApiRegisterRequest apiRegisterRequest = new ApiRegisterRequest();
        final String sigStr;
        if (accountType == 1) {
            sigStr = "2" + accountName + "null" + psw; // 是否有邮箱地址
            apiRegisterRequest.setEmail(accountName);
            apiRegisterRequest.setMobile(null);
        } else {
            sigStr = "2null" + accountName + psw;
            apiRegisterRequest.setEmail(null);
            apiRegisterRequest.setMobile(accountName);
        }
        final String sig = ActivityLauncher.digest(sigStr + ts + "YOUR_API_SECRET");

        apiRegisterRequest.setPassWord(psw);
        apiRegisterRequest.setVerifyCode(verifyCode);
        apiRegisterRequest.setChannel(ApiConfig.getChannel());
        apiRegisterRequest.setDeviceType(2); // 设备类型
        apiRegisterRequest.setSig(sig);
        apiRegisterRequest.setTs(ts);
        getHttpClient().sendJson(ApiConfig.host + ApiConfig.REGISTER_PATH,
                JSON.toJSONString(apiRegisterRequest), this);
    }

    @Override
    public Object parseResponse(JSONObject resultObject) {
        return extractResult(resultObject);
    }

    public String extractResult(JSONObject resultObject) {
        return resultObject.optString("resultBodyObject");
    }
}
