/*
 * Plain stand-in for the WindVane web view layer (outside code) over the UC web view stand-in.
 */
package android.taobao.windvane.extra.uc;

import com.uc.webview.export.WebChromeClient;

public class WVUCWebChromeClient extends WebChromeClient {
}
