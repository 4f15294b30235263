/*
 * Holds one lazily created WebPlayStatusManager shared by every caller of getInstance. The private
 * constructor makes getInstance the only way to get it, and the object carries no state.
 */
package com.alibaba.superhundredscreen.shswork;

public class WebPlayStatusManager {

    private static WebPlayStatusManager mWebPlayStatusManager;

    /**
     * Synchronized so concurrent callers share one lazily created instance.
     */
    public static synchronized WebPlayStatusManager getInstance() {
        if (mWebPlayStatusManager == null) {
            mWebPlayStatusManager = new WebPlayStatusManager();
        }
        return mWebPlayStatusManager;
    }

    private WebPlayStatusManager() {

    }

}
