/*
 * Passes the status code of each dispatched response, read from the "httpcode" entry, to every
 * browse listener of the view set by init. After finish it only calls the superclass.
 */
package com.alibaba.dfbrowser;

import com.uc.webview.export.extension.UCClient;

import java.util.HashMap;

public class DFUCClient extends UCClient {

    DFWebView webview;

    public void init(DFWebView webview) {
        this.webview = webview;
    }

    public void finish() {
        webview = null;
    }

    @Override
    public void onReceivedDispatchResponse(HashMap<String, String> hashMap) {
        super.onReceivedDispatchResponse(hashMap);
        // This is null when the map has no such entry, and listeners then receive null.
        String httpcode = hashMap.get("httpcode");
        if (webview != null) {
            for (DFBrowseListener lis: webview.getBrowseListenerList()) {
                lis.onReceivedHttpCode(httpcode);
            }
        }
    }
}
