/*
 * Uploads one file to the resource upload endpoint through HttpService.upload, with the session
 * token and type "1" as parameters. On success the callback receives the server's resultBodyObject
 * string, or an empty string if it is absent.
 */
package com.mibetro.dash.cam.api;

import android.content.Context;

import com.mibetro.dash.cam.common.ApiConfig;
import com.mibetro.dash.cam.config.UserSession;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

public class FileUploader extends BaseApiRequest {
    public FileUploader(Context context, ApiCallback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(JSONObject data) {
        return parseUploadResult(data);
    }

    public void uploadFile(File source) {
        Map<String, String> params = createParams();
        // loadToken() is dereferenced directly, so a session token must already be stored.
        params.put("token", UserSession.getInstance(context).loadToken().getToken());
        params.put("type", "1");

        getHttpClient().upload(ApiConfig.host + "/resourceApi/uploadFile", params, source, this);
    }

    public String parseUploadResult(JSONObject jsonObject) {
        return jsonObject.optString("resultBodyObject");
    }
}
