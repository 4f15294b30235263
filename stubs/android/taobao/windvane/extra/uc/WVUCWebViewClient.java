/*
 * Plain stand-in for the WindVane web view layer (outside code) over the UC web view stand-in.
 */
package android.taobao.windvane.extra.uc;

import android.content.Context;

import com.uc.webview.export.WebViewClient;

public class WVUCWebViewClient extends WebViewClient {
    public WVUCWebViewClient(Context context) {
    }
}
