/*
 * Plain stand-in for the WindVane web view layer (outside code) over the UC web view stand-in.
 */
package android.taobao.windvane.extra.uc;

import android.content.Context;
import android.util.AttributeSet;

import com.uc.webview.export.WebView;

public class WVUCWebView extends WebView {
    public WVUCWebView(Context context) {
        super(context);
    }

    public WVUCWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
