/*
 * Answers service lookups by name: createServiceDelegate returns a new Logger for "common_logger"
 * and null for any other name, which is the name the update classes use to fetch their ILogger.
 */
package com.alibaba.superhundredscreen.common.update;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.android.common.ServiceProxyBase;

public class LoggerServiceProxy extends ServiceProxyBase {

    public LoggerServiceProxy(Context context) {
        super(null);
        setApplicationContext(context);
    }

    @Override
    protected Object createServiceDelegate(String name) {
        if (TextUtils.equals(name, "common_logger")) {
            return new Logger();
        }
        return null;
    }
}
