/*
 * Reports a list of device descriptions to the server. Each entry is JSON object text; it is
 * enriched with app type, channel, the user id and the app version, collected into an array, and
 * sent through buildSignedBody to the report-device path. The base class handles the response, and
 * parseReportResult always yields null, so callbacks receive null on success.
 */
package com.mibetro.dash.cam.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.mibetro.dash.cam.common.ApiConfig;
import com.mibetro.midrive.base.utils.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListUploader extends BaseApiRequest {
    private static final String TAG =  DeviceListUploader.class.getSimpleName();

    public DeviceListUploader(Context context, ApiCallback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(JSONObject data) {
        return parseReportResult(data);
    }

    public void reportDeviceInfo(List<String> deviceList, String xiaomiId) {
        JSONObject params;
        try {
            JSONArray list = new JSONArray();
            // A null or empty list still sends a request, carrying the empty array "[]".
            if(deviceList != null && deviceList.size() > 0) {
                for (String deviceInfo : deviceList) {
                    // Every string must be valid JSON object text. A single bad entry throws
                    // JSONException, which cancels the whole upload and is only logged.
                    params = new JSONObject(deviceInfo);
                    params.put("appType", 1);
                    params.put("channel", ApiConfig.getChannel());
                    params.put("xiaomiId", xiaomiId);
                    params.put("appVersion", getAppVersion());

                    list.put(params);
                }

            }
            getHttpClient().sendJson(ApiConfig.host + ApiConfig.reportDevicePath,
                    buildSignedBody(list.toString()), this);
        } catch (JSONException e) {
            Logger.log(TAG, e);
        }

    }


    public Boolean parseReportResult(JSONObject jsonObject) {
        return null;
    }

    private String getAppVersion() {
        String versionName = "";
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packInfo.versionName;
            // Keeps only the part before the first '+', so "1.2.3+build7" becomes "1.2.3". If the
            // package lookup fails, the empty string is returned.
            versionName = versionName.split("\\+")[0];// 去掉 + 之后的部分
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
