/*
 * Forwards page-start, page-finish and error events to every browse listener registered on the
 * view, in the order they were added. None of these overrides calls the superclass, so its
 * handling of these events does not run. After finish, the view reference is null and events reach
 * no listener. A listener that removes itself while being notified makes the loop throw
 * ConcurrentModificationException.
 */
package com.alibaba.dfbrowser;

import android.graphics.Bitmap;
import android.taobao.windvane.extra.uc.WVUCWebViewClient;

import com.uc.webview.export.WebView;

public class DFWebViewClient extends WVUCWebViewClient{
    private DFWebView wingWebView;
    public DFWebViewClient(DFWebView wingWebView) {
        super(wingWebView.getContext());
        this.wingWebView = wingWebView;
    }
    public void finish() {
        wingWebView = null;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (wingWebView != null) {
            for (DFBrowseListener lis : wingWebView.getBrowseListenerList()) {
                lis.onPageStarted(view, url, favicon);
            }
        }
    }
    @Override
    public void onPageFinished(WebView view, String url) {
        if (wingWebView != null) {
            for (DFBrowseListener lis : wingWebView.getBrowseListenerList()) {
                lis.onPageFinished(view, url);
            }
        }
    }
    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        if (wingWebView != null) {
            for (DFBrowseListener lis : wingWebView.getBrowseListenerList()) {
                lis.onReceivedError(webView, errorCode, description, failingUrl);
            }
        }
    }

}
