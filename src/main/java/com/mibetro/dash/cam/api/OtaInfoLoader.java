/*
 * Asks the server whether a newer version exists. requestUpgradeCheck sends a type 2 query
 * carrying the app's own version; checkDeviceVersion sends a type 1 query for a device model and
 * remembers that model. Both go through buildSignedBody to the OTA path. On success,
 * parseVersionResult turns resultBodyObject into a DBDeviceOtaInfo. For app checks it returns the
 * new version directly; for device checks it syncs the record stored in DbService for the model's
 * channel and returns the stored copy. Because deviceModel stays set, a requestUpgradeCheck made
 * after checkDeviceVersion on the same instance has its response handled by the device branch.
 */
package com.mibetro.dash.cam.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.mibetro.dash.cam.common.ApiConfig;
import com.mibetro.dash.cam.config.DbService;
import com.mibetro.dash.cam.model.CheckNewVersion;
import com.mibetro.dash.cam.model.DBDeviceOtaInfo;
import com.mibetro.midrive.base.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class OtaInfoLoader extends BaseApiRequest {
    private static final String TAG =  OtaInfoLoader.class.getSimpleName();

    private DbService otaInfoDao;

    /**
     * Set only by checkDeviceVersion; whether it is empty decides which branch parseVersionResult
     * takes.
     */
    private String deviceModel;
    public OtaInfoLoader(Context context, ApiCallback callback) {
        super(context, callback);
        otaInfoDao = DbService.getInstance(context);
    }

    @Override
    public Object parseResponse(JSONObject data) {
        return parseVersionResult(data);
    }

    public void requestUpgradeCheck() {
        JSONObject params = new JSONObject();
        try {
            params.put("channel", ApiConfig.getChannel());
            params.put("type", 2);
            params.put("baseVersion", getAppVersion());
            params.put("valid", getRequestType());

            getHttpClient().sendJson(ApiConfig.host + ApiConfig.otaPath,
                    buildSignedBody(params.toString()), this);
        } catch (JSONException e) {
            Logger.log(TAG, e);
        }

    }


    public void checkDeviceVersion(String model, String dashcamVersion) {
        this.deviceModel = model;
        JSONObject params = new JSONObject();
        try {
            params.put("channel", ApiConfig.getChannelByModel(model));
            params.put("type", 1);
            // A fixed base version for device checks, unlike the app check, which sends the
            // installed version name.
            params.put("baseVersion", "0.0.1");

            params.put("valid", getRequestType());

            getHttpClient().sendJson(ApiConfig.host + ApiConfig.otaPath,
                    buildSignedBody(params.toString()), this);
        } catch (JSONException e) {
            Logger.log(TAG, e);
        }

    }

    public DBDeviceOtaInfo parseVersionResult(JSONObject jsonObject) {
        DBDeviceOtaInfo ota = null;
        CheckNewVersion versionInfo = JSON.parseObject(jsonObject.optString("resultBodyObject"),
                CheckNewVersion.class);
        if(TextUtils.isEmpty(deviceModel)) {
            if(versionInfo != null && versionInfo.isNewVersionExist()) {
                ota = versionInfo.getNewVersion();
            } else {
                ota = null;
            }
        } else {
            if (versionInfo != null) {
                if(versionInfo.isNewVersionExist() && versionInfo.getNewVersion() != null) {
                    DBDeviceOtaInfo oldOta = otaInfoDao.getDeviceOtaInfo(ApiConfig.getChannelByModel(deviceModel));

                    // The stored record is replaced when its version, download URL or MD5 differs
                    // from the new one, and an identical record is left alone. equals is called on
                    // oldOta's fields, so those must be non-null.
                    if (oldOta != null && (!oldOta.getVersion().equals(versionInfo.getNewVersion().getVersion())
                            || !oldOta.getDownloadUrl().equals(versionInfo.getNewVersion().getDownloadUrl())
                            || !oldOta.getMd5().equals(versionInfo.getNewVersion().getMd5()))) {

                        otaInfoDao.deleteDeviceOtaInfo(oldOta);
                        otaInfoDao.saveDeviceOtaInfo(versionInfo.getNewVersion());
                    } else if(oldOta == null) {
                        otaInfoDao.saveDeviceOtaInfo(versionInfo.getNewVersion());
                    }
                    // Read back by the new version's channel rather than the model's channel, so
                    // the result is whatever the store holds under that channel.
                    ota = otaInfoDao.getDeviceOtaInfo(versionInfo.getNewVersion().getChannel());
                }
            }
        }
        return ota;
    }

    /**
     * Sent as the "valid" field in both kinds of request.
     */
    public int getRequestType() {
        return 2;
    }

    private String getAppVersion() {
        String versionName = "";
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packInfo.versionName;
            // Text after the first '+' is dropped, e.g. "2.0.1+abc" becomes "2.0.1"; if the lookup
            // fails, an empty string is returned.
            versionName = versionName.split("\\+")[0];// 去掉 + 之后的部分
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
