/*
 * Asks the server to send a verification code to an email address or phone number. The signature
 * covers the device type, the email or mobile (with the missing one as "null"), a server-adjusted
 * timestamp and a fixed suffix; no password is involved. The request also carries a type code, the
 * channel and the device locale as lang. It is serialized with fastjson and sent to the
 * verify-code path, and success yields resultBodyObject as a string.
 */
package com.mibetro.dash.cam.api.account;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.mibetro.dash.cam.api.ApiCallback;
import com.mibetro.dash.cam.api.BaseApiRequest;
import com.mibetro.dash.cam.common.ApiConfig;
import com.mibetro.dash.cam.model.ApiGetVeriftCodeRequest;
import com.mibetro.midrive.base.util.ActivityLauncher;

import java.util.Locale;

import org.json.JSONObject;

public class SendVerifyCodeRequest extends BaseApiRequest {
    public SendVerifyCodeRequest(Context context, ApiCallback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(JSONObject data) {
        return parseSendResult(data);
    }

    /*
    accountType 账号或手机号。1=邮箱，2=手机号
     */
    public void sendVerifyCode(String account, int accountType, int type) {
        ApiGetVeriftCodeRequest request = new ApiGetVeriftCodeRequest();
        String timestamp =  String.valueOf(System.currentTimeMillis() - ApiConfig.serverTimeDelta);
        String sigStr = "";
        // accountType 1 means email; any other value is treated as a phone number.
        if(accountType == 1) {
            sigStr = "2" + account + "null" + timestamp + "YOUR_API_SECRET";
            request.setEmail(account);
            request.setMobile(null);
        } else {
            sigStr = "2null" + account + timestamp + "YOUR_API_SECRET";
            request.setEmail(null);
            request.setMobile(account);
        }
        // type is passed through as given and is not part of the signature.
        request.setType(type);
        request.setChannel(ApiConfig.getChannel());
        request.setDeviceType(2);
        Resources resources = context.getResources();
        // Builds lang from the language plus "_COUNTRY" when a country is set: an en-US locale
        // gives "en_US", and a French locale with no country gives "fr".
        Locale locale = resources.getConfiguration().locale;
        String lang = locale.getLanguage();
        StringBuilder sb = new StringBuilder();
        sb.append(lang);
        if (!TextUtils.isEmpty(locale.getCountry())){
            sb.append('_');
            sb.append(locale.getCountry());
        }
        lang = sb.toString();
        request.setLang(lang);

        request.setSig(ActivityLauncher.digest(sigStr));
        // ts carries the same timestamp string that was signed, parsed back to a long.
        request.setTs(Long.valueOf(timestamp));

        getHttpClient().sendJson(ApiConfig.host + ApiConfig.VERIFY_CODE_PATH, JSON.toJSONString(request), this);
    }

    public String parseSendResult(JSONObject jsonObject) {
        return jsonObject.optString("resultBodyObject");
    }
}
