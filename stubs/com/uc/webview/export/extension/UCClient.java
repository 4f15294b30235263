/*
 * Plain stand-in for the UC web view (a renderer, not rebuilt here): extension callbacks; the main frame's
 * http status arrives under "httpcode".
 */
package com.uc.webview.export.extension;

import java.util.HashMap;

public class UCClient {
    public void onReceivedDispatchResponse(HashMap<String, String> hashMap) {
    }
}
