/*
 * Base class for every API request here. Subclasses build parameters and send them through
 * getHttpClient(), passing themselves as the listener, and they supply parseResponse. Responses
 * arrive in onResponse, which hands the JSON to handleResponse. That method checks the context is
 * still alive and decodes the envelope with fastjson, then either passes parseResponse's result to
 * the callback's onSuccess or turns the server error code into a localized message and routes it
 * through onError. onError catches one code to force a session logout before anything reaches the
 * callback. buildSignedBody wraps a JSON payload in the encrypted, timestamped and signed form
 * that several subclasses send.
 */
package com.mibetro.dash.cam.api;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.mibetro.dash.cam.R;
import com.mibetro.dash.cam.common.ApiConfig;
import com.mibetro.dash.cam.config.UserSession;
import com.mibetro.dash.cam.model.HttpResponse;
import com.mibetro.midrive.base.service.HttpService;
import com.mibetro.midrive.base.service.ImageLoaderFactory;
import com.mibetro.midrive.base.service.callback.HttpResponseListener;
import com.mibetro.midrive.base.util.ActivityLauncher;
import com.mibetro.midrive.base.utils.EncryptUtils;
import com.mibetro.midrive.base.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseApiRequest<T> implements HttpResponseListener {
    private static final String TAG = BaseApiRequest.class.getSimpleName();

    /**
     * Subclasses use this for resources, package info and session lookups; when it is an Activity,
     * its lifecycle decides whether responses are still delivered.
     */
    public Context context;
    protected ApiCallback<T> callback;

    private boolean loading;
    private boolean silent = false;
    private String apiVersion = "V1";

    /**
     * Called only after the envelope has been checked and is not an error; its return value goes
     * straight to ApiCallback.onSuccess, so a subclass may return null.
     */
    public abstract T parseResponse(JSONObject data);

    public BaseApiRequest(Context context, ApiCallback<T> callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * A null context counts as invalid. An Activity is invalid once destroyed on API 17 and up,
     * where isDestroyed exists, or once finishing on older versions. Any other Context is always
     * treated as valid.
     */
    public boolean isContextInvalid() {
        if (context == null) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (context instanceof Activity) {
                return ((Activity) context).isDestroyed();
            }
        } else {
            if (context instanceof Activity) {
                return ((Activity) context).isFinishing();
            }
        }
        return false;
    }

    @Override
    public void onResponse(Object data) {
        // The cast assumes the HTTP layer delivers a JSONObject; any other type throws
        // ClassCastException here.
        handleResponse((JSONObject) data);
    }

    public void handleResponse(JSONObject data) {

        // Drops the response silently once the screen is gone, so callbacks never touch a dead
        // Activity.
        if (isContextInvalid()) {
            return;
        }

        Logger.log(String.valueOf(data));
        int error_code = 0;
        // Default message for a missing body or an unparsable envelope; both of those cases report
        // HttpService.ERROR_RESPONSE as the code.
        String error_message = context.getString(R.string.net_error);
        if (data != null) {
            HttpResponse response = JSON.parseObject(data.toString(), HttpResponse.class);

            // Known error codes map to localized string resources, and unknown codes fall back to
            // the server's own message. For example, 5002007 yields R.string.verift_code_expired,
            // while 1234 passes response.getErrorMessage() through.
            if (response == null || response.isError()) {

                if (response != null) {
                    error_code = response.getErrorCode();
                    if (error_code == 500200) {
                        error_message = context.getString(R.string.login_account_not_exsit);
                    } else if (error_code == 5002002) {
                        error_message = context.getString(R.string.verift_code_frequent);
                    } else if (error_code == 5002003 || error_code == 5002009) {
                        error_message = context.getString(R.string.verift_code_lock);
                    } else if (error_code == 5002004) {
                        error_message = context.getString(R.string.verift_code_too_many);
                    } else if (error_code == 5002005 || error_code == 5002006) {
                        error_message = context.getString(R.string.verify_err);
                    } else if (error_code == 5002007) {
                        error_message = context.getString(R.string.verift_code_expired);
                    } else if (error_code == 5002010) {
                        error_message = context.getString(R.string.verift_code_get_fail);
                    } else if (error_code == 5002008) {
                        error_message = context.getString(R.string.regist_account_exist);
                    } else if (error_code == 5002011) {
                        error_message = context.getString(R.string.login_account_pwd_err);
                    } else if (error_code == 500005) {
                        error_message = context.getString(R.string.verift_code_server_error_wait);
                    } else if (error_code == 501600) {
                        error_message = context.getString(R.string.request_parameter_illegal);
                    } else if (error_code == 5002013) {
                        error_message = context.getString(R.string.request_phone_illegal);
                    } else if (error_code == 5002012) {
                        error_message = context.getString(R.string.request_email_illegal);
                    }else{
                        error_message = response.getErrorMessage();
                    }
                } else {
                    error_code = HttpService.ERROR_RESPONSE;
                }
            } else if (response != null) {
                // On success the raw data, not the decoded envelope, goes to parseResponse, which
                // pulls out resultBodyObject itself; the early return keeps onError below from
                // firing as well.
                if (callback != null) {
                    callback.onSuccess(parseResponse(data));
                }
                return;
            }
        } else {
            error_code = HttpService.ERROR_RESPONSE;
        }
        onError(error_code, error_message);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        // Code 500001 forces a logout through UserSession and never reaches the callback. This
        // check runs before the context check, so the logout happens even when the screen is gone.
        if (errorCode == 500001) {
            UserSession.getInstance(context).forceLogout();
            return;
        }

        if (isContextInvalid()) {
            return;
        }

        if (callback != null) {
            callback.onError(errorCode, errorMessage);
        }
    }

    @Override
    public void onLoading(boolean isLoading) {
        loading = isLoading;
    }

    /**
     * Returns a fresh mutable map on each call; subclasses fill it before calling sendParams or
     * upload.
     */
    public Map<String, String> createParams() {
        return new HashMap<>();
    }

    public HttpService getHttpClient() {
        return ImageLoaderFactory.getHttpService(context);
    }

    @Override
    public String getTag() {
        // Handed to the HTTP layer through HttpResponseListener; it is the Activity's simple class
        // name, or null for any other kind of context.
        if (context instanceof Activity) {
            return context.getClass().getSimpleName();
        }

        return null;
    }

    /**
     * Encrypts req with the embedded RSA public key through EncryptUtils and signs body plus ts
     * plus a fixed suffix with ActivityLauncher.digest. The result is a JSON string with the keys
     * body, ts and signature.
     */
    public String buildSignedBody(String req) throws JSONException {

        // Timestamp in server time: local milliseconds minus ApiConfig.serverTimeDelta. For
        // example, a local time of 1000500 with a delta of 500 gives "1000000".
        String ts = String.valueOf(System.currentTimeMillis() - ApiConfig.serverTimeDelta);

        String rsa_pub = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDNv/jJXuuoumU3FJLSX5BY0NrxwgF24zR7rCp+iO4mD/InKzSelTHaQn7SaTGKC6vmd4ezdQCQW54PZz0AheN7TTAyqEVubSuI7TBha1tImVov59CEc+VzdFL+Rt5BhbPuIuZe6zOsG42g7Usb8flkVBprLF/s2gtahM9P1aL+kwIDAQAB";
        String body = "";
        // If encryption throws, the exception is only printed and body stays empty. The request is
        // still built, and its signature then covers only ts and the suffix.
        try {
            body = EncryptUtils.encrypt(req, rsa_pub);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String sig = body + ts + "YOUR_API_SECRET";

        JSONObject param = new JSONObject();
        param.put("body", body);
        param.put("ts", ts);
        param.put("signature", ActivityLauncher.digest(sig));

        return param.toString();
    }
}
