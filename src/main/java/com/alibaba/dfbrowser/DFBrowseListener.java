package com.alibaba.dfbrowser;

import android.graphics.Bitmap;

import com.uc.webview.export.WebView;

/**
 * What a DFWebView reports about its page loads, added with addBrowseListener. Every callback is
 * empty here; a listener overrides the ones it needs.
 */
public abstract class DFBrowseListener {
    protected DFWebView wingwebview;

    public DFBrowseListener(DFWebView wingwebview) {
        this.wingwebview = wingwebview;
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    public void onPageFinished(WebView view, String url) {
    }

    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
    }

    public void onReceivedHttpCode(String code) {
    }
}
