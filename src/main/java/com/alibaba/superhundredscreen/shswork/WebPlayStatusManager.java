package com.alibaba.superhundredscreen.shswork;

public class WebPlayStatusManager {

    private WebPlayStatusManager mWebPlayStatusManager;

    /**
     * Synchronized so concurrent callers on the same object share one lazily created instance.
     */
    public synchronized WebPlayStatusManager getInstance() {
        if (mWebPlayStatusManager == null) {
            mWebPlayStatusManager = new WebPlayStatusManager();
        }
        return mWebPlayStatusManager;
    }

    private WebPlayStatusManager() {

    }

}
