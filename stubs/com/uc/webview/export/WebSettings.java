/*
 * Plain stand-in for the UC web view (a renderer, not rebuilt here): the settings the app sets, passed on
 * to the platform web view's settings where the platform has them.
 */
package com.uc.webview.export;

public class WebSettings {
    public static final int LOAD_NO_CACHE = android.webkit.WebSettings.LOAD_NO_CACHE;

    private final android.webkit.WebSettings platform;

    WebSettings(android.webkit.WebSettings platform) {
        this.platform = platform;
    }

    public void setJavaScriptEnabled(boolean flag) {
        platform.setJavaScriptEnabled(flag);
    }

    public void setCacheMode(int mode) {
        platform.setCacheMode(mode);
    }

    /** The platform has no application cache any more. */
    public void setAppCacheEnabled(boolean flag) {
    }

    public void setSupportZoom(boolean support) {
        platform.setSupportZoom(support);
    }

    public void setSavePassword(boolean save) {
        platform.setSavePassword(save);
    }

    public void setSaveFormData(boolean save) {
        platform.setSaveFormData(save);
    }

    public void setJavaScriptCanOpenWindowsAutomatically(boolean flag) {
        platform.setJavaScriptCanOpenWindowsAutomatically(flag);
    }

    public void setUseWideViewPort(boolean use) {
        platform.setUseWideViewPort(use);
    }

    public void setMediaPlaybackRequiresUserGesture(boolean require) {
        platform.setMediaPlaybackRequiresUserGesture(require);
    }

    public void setAllowFileAccess(boolean allow) {
        platform.setAllowFileAccess(allow);
    }

    public void setDomStorageEnabled(boolean flag) {
        platform.setDomStorageEnabled(flag);
    }

    public void setDatabaseEnabled(boolean flag) {
        platform.setDatabaseEnabled(flag);
    }

    public void setAllowUniversalAccessFromFileURLs(boolean flag) {
        platform.setAllowUniversalAccessFromFileURLs(flag);
    }

    public void setAllowFileAccessFromFileURLs(boolean flag) {
        platform.setAllowFileAccessFromFileURLs(flag);
    }
}
