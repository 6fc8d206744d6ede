/*
 * Asks the server which agreement version a user has accepted. It posts a signed JSON body holding
 * the user id and channel, with this request object as the listener for the reply, and passes the
 * parsed version to an ApiCallback<Integer>.
 */
package com.mibetro.dash.cam.agreement;

import android.content.Context;

import com.mibetro.dash.cam.api.ApiCallback;
import com.mibetro.dash.cam.api.BaseApiRequest;
import com.mibetro.dash.cam.common.ApiConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class AgreementQueryRequest extends BaseApiRequest {

    public AgreementQueryRequest(Context context, ApiCallback<Integer> callback) {
        super(context, callback);
    }

    public void queryAgreement(long userId) {

        JSONObject object = new JSONObject();

        // A JSONException while building the body is only printed, so no request is sent.
        try {
            object.put("userId", userId);
            object.put("channel", ApiConfig.getChannel());

            getHttpClient().sendJson(ApiConfig.host + ApiConfig.getUserAgreementPath,
                    buildSignedBody(object.toString()), this);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public Object parseResponse(JSONObject jsonObject) {
        return parseAgreementVersion(jsonObject);
    }

    /**
     * Reads agreementVersion from the resultBodyObject child; optInt gives 0 when that field is
     * absent or not a number.
     */
    public Integer parseAgreementVersion(JSONObject jsonObject) {
        return jsonObject.optJSONObject("resultBodyObject").optInt("agreementVersion");
    }
}
