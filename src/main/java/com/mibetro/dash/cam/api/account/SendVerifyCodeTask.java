/*
 * Requests an SMS code for a phone number using form parameters. It posts the phone number, type
 * "1", a server-adjusted timestamp and a sign value through sendParams; the sign is a digest over
 * the phone number, the timestamp and a fixed suffix. Success returns resultBodyObject as a
 * string.
 */
package com.mibetro.dash.cam.api.account;

import android.content.Context;

import com.mibetro.dash.cam.api.ApiCallback;
import com.mibetro.dash.cam.api.BaseApiRequest;
import com.mibetro.dash.cam.common.ApiConfig;
import com.mibetro.midrive.base.util.ActivityLauncher;

import java.util.Map;

import org.json.JSONObject;

public class SendVerifyCodeTask extends BaseApiRequest {
    public SendVerifyCodeTask(Context context, ApiCallback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(JSONObject data) {
        return parseVerifyCode(data);
    }

    public void requestVerifyCode(String phoneNumber) {
        // The same timestamp string is both signed and sent as a parameter, so the two always
        // agree.
        String timestamp =  String.valueOf(System.currentTimeMillis() - ApiConfig.serverTimeDelta);
        String sigStr = phoneNumber + timestamp + "YOUR_SMS_SECRET";

        Map<String, String> params = createParams();
        params.put("mobile", phoneNumber);
        params.put("type", "1");
        params.put("timestamp", timestamp);
        params.put("sign", ActivityLauncher.digest(sigStr));

        getHttpClient().sendParams(ApiConfig.host + "/accountApi/userGetVerifyCode", params, this);
    }

    public String parseVerifyCode(JSONObject jsonObject) {
        return jsonObject.optString("resultBodyObject");
    }
}
