/*
 * Callbacks for one HTTP request: the parsed body, an error code and message, loading start and
 * end, and a tag.
 */
package com.mibetro.midrive.base.service.callback;

public interface HttpResponseListener {
    /**
     * Called on the main thread with the parsed body, an org.json.JSONObject.
     */
    void onResponse(Object data);

    void onError(int errorCode, String errorMessage);

    void onLoading(boolean isLoading);

    String getTag();
}
