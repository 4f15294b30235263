/*
 * Base class for URL interceptors: DFWebView skips loading any url for which onUrlRoute returns
 * true.
 */
package com.alibaba.dfbrowser;

public abstract class DFRouter {
    private DFWebView wingwebview;
    public DFRouter(DFWebView webView) {
        wingwebview = webView;
    }
    public abstract boolean onUrlRoute(String url);
}
