/*
 * Plain stand-in for the UC web view (a renderer, not rebuilt here): page callbacks, empty by default.
 */
package com.uc.webview.export;

import android.graphics.Bitmap;

public class WebViewClient {
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    public void onPageFinished(WebView view, String url) {
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }
}
