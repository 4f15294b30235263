/*
 * Turns console messages that start with "wing:" into bridge calls: the text after the prefix goes
 * to jsExecuteEvent, and the message is reported as handled. Other messages are only logged and
 * return false, leaving them to the default handling.
 */
package com.alibaba.dfbrowser;

import android.taobao.windvane.extra.uc.WVUCWebChromeClient;
import android.util.Log;
import android.webkit.ConsoleMessage;

import com.uc.webview.export.JsResult;
import com.uc.webview.export.WebView;

public class DFWebChromeClient extends WVUCWebChromeClient {
    private DFWebView wingwebview;
    public DFWebChromeClient(DFWebView wingwebview) {
        this.wingwebview = wingwebview;
    }

    public void finish() {
        wingwebview = null;
    }

    @Override
    public boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
        return super.onJsAlert(webView, url, message, jsResult);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String msgstr = consoleMessage.message();
        Log.d("DFWebChromeClient", "console msg:"+msgstr);
        boolean ret = false;
        if (msgstr.startsWith("wing:")) {
            try {
                String msg = msgstr.substring("wing:".length());
                // The queue's result is not checked, so a message dropped because the queue is
                // full still returns true. Any exception, such as the null view after finish, is
                // swallowed and leaves ret false.
                wingwebview.jsbridge.jsExecuteEvent(msg);
                ret = true;
            }catch (Exception e ) { }
        } else {
            Log.d("DFWebChromeClient","console log:"+msgstr);
        }
        return ret;
    }
}
