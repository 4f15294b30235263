/*
 * Plain stand-in for the UC web view (a renderer, not rebuilt here): the answer to a page's alert,
 * handed on to the platform's.
 */
package com.uc.webview.export;

public class JsResult {
    private final android.webkit.JsResult platform;

    JsResult(android.webkit.JsResult platform) {
        this.platform = platform;
    }

    public void confirm() {
        platform.confirm();
    }

    public void cancel() {
        platform.cancel();
    }
}
