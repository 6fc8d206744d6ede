/*
 * Fetches the server time with an unsigned request that carries an empty parameter map. On success
 * the callback receives resultBodyObject as a Long.
 */
package com.mibetro.dash.cam.api;

import android.content.Context;

import com.mibetro.dash.cam.common.ApiConfig;

import java.util.Map;

import org.json.JSONObject;

public class TimeSyncTask extends BaseApiRequest {
    public TimeSyncTask(Context context, ApiCallback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(JSONObject data) {
        return parseServerTime(data);
    }

    public void requestServerTime() {
        Map<String, String> params = createParams();

        getHttpClient().sendParams(ApiConfig.host + ApiConfig.tsPath, params, this);
    }

    public Long parseServerTime(JSONObject jsonObject) {
        // A missing or non-numeric value yields -1, so callers must treat -1 as "no time
        // received".
        Long serverTime = -1L;
        try {
            serverTime = jsonObject.optLong("resultBodyObject", -1);
        } catch (Exception e) {

        }
        return serverTime;
    }
}
