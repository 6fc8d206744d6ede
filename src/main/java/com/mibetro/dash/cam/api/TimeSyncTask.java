package com.mibetro.dash.cam.api;

import android.content.Context;

import com.mibetro.dash.cam.common.ApiConfig;
import com.mibetro.midrive.base.service.HttpService;

import java.util.Map;

import org.json.JSONObject;

public class TimeSyncTask extends BaseApiRequest {
    public TimeSyncTask(Context context, ApiCallback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(JSONObject data) {
        return parseCount(data);
    }

    public void requestDeviceCount() {
        Map<String, String> params = createParams();

        HttpService httpClient = getHttpClient();
        httpClient.sendParams(ApiConfig.host + ApiConfig.tsPath, params, this);
    }

    public Long parseCount(JSONObject jsonObject) {
        Long count = -1L;
        try {
            count = jsonObject.optLong("resultBodyObject", -1);
        } catch (Exception e) {

        }
        return count;
    }
}
