/*
 * Tells the server that a user accepted a given agreement version. It sends the user id, channel
 * and version as a signed JSON body, with this request object as the listener for the reply.
 */
package com.mibetro.dash.cam.agreement;

import android.content.Context;

import com.mibetro.dash.cam.api.ApiCallback;
import com.mibetro.dash.cam.api.BaseApiRequest;
import com.mibetro.dash.cam.common.ApiConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class AgreementSubmitRequest extends BaseApiRequest {
    public AgreementSubmitRequest(Context context, ApiCallback<Boolean> callback) {
        super(context, callback);
    }

    public void submitAgreement(long userId, int agreementVersion) {

        JSONObject object = new JSONObject();

        // If putting a field throws JSONException, the trace is printed and nothing is sent.
        try {
            object.put("userId", userId);
            object.put("channel", ApiConfig.getChannel());
            object.put("agreementVersion", agreementVersion);

            getHttpClient().sendJson(ApiConfig.host + ApiConfig.reportUserAgreementPath,
                    buildSignedBody(object.toString()), this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object parseResponse(JSONObject jsonObject) {
        return parseSubmitResult(jsonObject);
    }

    /**
     * Returns true whatever the body holds, so any response that reaches parsing counts as
     * success.
     */
    public Boolean parseSubmitResult(JSONObject jsonObject) {
        return true;
    }
}
