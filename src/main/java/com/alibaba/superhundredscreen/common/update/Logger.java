package com.alibaba.superhundredscreen.common.update;

import android.util.Log;

import com.alibaba.android.common.ILogger;

/**
 * The update classes' logger, served by LoggerServiceProxy: lines go to the platform log.
 */
public class Logger implements ILogger {
    @Override
    public void logd(String tag, String msg) {
        Log.d(tag, msg);
    }
}
