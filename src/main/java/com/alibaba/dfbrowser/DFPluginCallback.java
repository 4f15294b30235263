/*
 * Carries one call's callback id back to the bridge. callback answers through callBackJs and then
 * drops the bridge, so calling it a second time on the same object throws.
 */
package com.alibaba.dfbrowser;

public class DFPluginCallback {
    public String callbackid;
    private DFJsBridge wbridge;
    public DFPluginCallback(DFJsBridge wbridge, String callbackid) {
        this.callbackid = callbackid;
        this.wbridge = wbridge;
    }

    public boolean callback(boolean success,String params) {
        boolean ret =  wbridge.callBackJs(callbackid,success,params);
        wbridge = null;
        return ret;
    }

}
