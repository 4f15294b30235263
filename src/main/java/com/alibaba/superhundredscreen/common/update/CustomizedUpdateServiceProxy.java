/*
 * Supplies the three update state services by name, using CustomizedUndownloadState for
 * "undownload_state_service" and the library's own downloading and downloaded states. Any other
 * name yields null.
 */
package com.alibaba.superhundredscreen.common.update;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.android.common.ServiceProxyBase;
import com.alibaba.android.update.state.DownloadedState;
import com.alibaba.android.update.state.DownloadingState;

public class CustomizedUpdateServiceProxy extends ServiceProxyBase {
    public CustomizedUpdateServiceProxy(Context context) {
        // The base gets null, and the application context is then set through
        // setApplicationContext.
        super(null);
        setApplicationContext(context);
    }

    @Override
    protected Object createServiceDelegate(String serviceName) {
        Object service = null;

        // TextUtils.equals allows a null name, which matches no branch and returns null.
        if (TextUtils.equals(serviceName, "undownload_state_service")) {
            service = new CustomizedUndownloadState();
        } else if (TextUtils.equals(serviceName, "downloading_state_service")) {
            service = new DownloadingState();
        } else if (TextUtils.equals(serviceName, "downloaded_state_service")) {
            service = new DownloadedState();
        }

        return service;
    }
}
