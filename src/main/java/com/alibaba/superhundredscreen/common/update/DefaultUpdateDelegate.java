package com.alibaba.superhundredscreen.common.update;

import android.content.Context;

import com.alibaba.android.update.IUpdateDelegate;
import com.alibaba.android.update4mtl.Update4MTL;
import com.alibaba.android.update4mtl.UpdateRequestParams;

/**
 * Makes the update-check request for UpdateManager: the app group and the request params go to
 * the network service that Update4MTL was given, and its reply is the result.
 */
public class DefaultUpdateDelegate implements IUpdateDelegate {
    private final String appGroup;
    private final UpdateRequestParams params;

    public DefaultUpdateDelegate(String appGroup, UpdateRequestParams params) {
        this.appGroup = appGroup;
        this.params = params;
    }

    @Override
    public Object execute(Context context) {
        Update4MTL mtl = Update4MTL.getInstance();
        return mtl.getNetworkService().request(Update4MTL.CHECK_PATH, mtl.checkQuery(context, appGroup, params));
    }
}
