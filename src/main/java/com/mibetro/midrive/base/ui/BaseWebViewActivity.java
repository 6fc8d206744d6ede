/*
 * Web screen whose WebView becomes the base content area, set up by initWebView and then pointed
 * at getUrl().
 */
package com.mibetro.midrive.base.ui;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows getUrl() in a WebView that fills the content area. Pages open inside it, and the user
 * agent gets getUserAgentSuffix() appended.
 */
public abstract class BaseWebViewActivity extends BaseProjectActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        // Settings are applied before loadUrl so the first page already gets them.
        initWebView(webView);
        webView.loadUrl(getUrl());
    }

    public void initWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // The suffix is appended as is, so it must carry its own leading separator.
        settings.setUserAgentString(settings.getUserAgentString() + getUserAgentSuffix());
        // A plain WebViewClient makes links load in this WebView instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
    }

    public abstract String getUserAgentSuffix();

    public abstract String getUrl();

    @Override
    protected void onDestroy() {
        // Destroyed before super.onDestroy, which also clears the base handler's queue.
        webView.destroy();
        super.onDestroy();
    }
}
