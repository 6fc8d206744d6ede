/*
 * Submits user feedback text together with a contact value. submitFeedback builds a JSON payload
 * with the logged-in user's id, the channel, the app version and fixed type codes, and leaves the
 * device fields as empty strings. It sends the payload through buildSignedBody to the feedback
 * path. parseFeedbackResult ignores the body, so success always reports true to the callback.
 */
package com.mibetro.dash.cam.api.account;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.mibetro.dash.cam.api.ApiCallback;
import com.mibetro.dash.cam.api.BaseApiRequest;
import com.mibetro.dash.cam.common.ApiConfig;
import com.mibetro.dash.cam.config.UserSession;
import com.mibetro.midrive.base.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackRequest extends BaseApiRequest {
    private static final String TAG =  FeedbackRequest.class.getSimpleName();

    public FeedbackRequest(Context context, ApiCallback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(JSONObject data) {
        return parseFeedbackResult(data);
    }

    public void submitFeedback(String feedback, String phone) {

        // Null or empty feedback sends nothing, and no callback is ever called.
        if (!TextUtils.isEmpty(feedback)) {
            JSONObject params = new JSONObject();
            try {
                // Requires a stored session token, because loadToken() is dereferenced without a
                // check.
                params.put("xiaomiId", UserSession.getInstance(context).loadToken().getUserID());
                params.put("channel", ApiConfig.getChannel());
                params.put("deviceBssid", "");
                params.put("deviceModule", "");
                params.put("deviceVersion", "");
                params.put("type", 3);
                params.put("appType", 1);
                params.put("appVersion", getAppVersion());
                // With org.json, putting a null value removes the key, so a null phone leaves
                // "contact" out of the payload.
                params.put("contact", phone);
                params.put("catagory", "");
                params.put("content", feedback);

                getHttpClient().sendJson(ApiConfig.host + ApiConfig.userFeedbackPath,
                        buildSignedBody(params.toString()), this);

            } catch (JSONException e) {
                Logger.log(TAG, e);
            }
        }
    }

    public Boolean parseFeedbackResult(JSONObject jsonObject) {
        return true;
    }

    private String getAppVersion() {
        String versionName = "";
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packInfo.versionName;
            // Text after the first '+' is dropped, e.g. "3.4+dev" becomes "3.4"; if the lookup
            // fails, an empty string is returned.
            versionName = versionName.split("\\+")[0];// 去掉 + 之后的部分
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
