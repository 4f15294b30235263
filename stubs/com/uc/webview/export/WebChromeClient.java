/*
 * Plain stand-in for the UC web view (a renderer, not rebuilt here): alert and console callbacks; by
 * default neither is handled.
 */
package com.uc.webview.export;

import android.webkit.ConsoleMessage;

public class WebChromeClient {
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return false;
    }

    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return false;
    }
}
