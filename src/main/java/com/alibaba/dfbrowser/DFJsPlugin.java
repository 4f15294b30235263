/*
 * Base class for native plugins. The constructor reads the view's bridge, so the view must already
 * be initialised, and the plugin is registered under getPluginName().
 */
package com.alibaba.dfbrowser;

public abstract class DFJsPlugin{
    protected DFWebView dfwebview;
    protected DFJsBridge dfjsbridge;

    public DFJsPlugin(DFWebView dfWebView) {
        this.dfwebview = dfWebView;
        this.dfjsbridge = dfwebview.getJsbridge();
    }
    public abstract boolean callPlugin(DFPluginCallback wingPluginCallback, String funname, String params);
    public abstract String getPluginName();
}
