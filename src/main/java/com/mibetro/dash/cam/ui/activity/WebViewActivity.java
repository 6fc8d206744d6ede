/*
 * Shows a web page in the base web view screen. The page URL and an optional initial title come
 * from the launching intent's "url" and "page_initial_title" extras, and the user agent gets an
 * app-specific suffix.
 */
package com.mibetro.dash.cam.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.mibetro.midrive.base.ui.BaseWebViewActivity;

public class WebViewActivity extends BaseWebViewActivity {

    public static final String TAG = WebViewActivity.class.getSimpleName();

    private String url;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initWebView(WebView webView) {
        super.initWebView(webView);
        title = getIntent().getStringExtra("page_initial_title");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
    }

    @Override
    public String getUserAgentSuffix() {
        return " dashApp/1.0.5 (cn)";
    }

    @Override
    public String getUrl() {
        // Reads the extra only on the first call and keeps it in url for later calls.
        if (TextUtils.isEmpty(url)) {
            url = getIntent().getStringExtra("url");
        }
        return this.url;
    }

}
