/*
 * Replacement for the update client (outside code): serves named services; a name that this proxy does not create is asked of its parent.
 */
package com.alibaba.android.common;

import android.content.Context;

public abstract class ServiceProxyBase {
    private final ServiceProxyBase parent;
    private Context applicationContext;

    public ServiceProxyBase(ServiceProxyBase parent) {
        this.parent = parent;
    }

    public void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    protected abstract Object createServiceDelegate(String name);

    public Object getService(String name) {
        Object service = createServiceDelegate(name);
        if (service == null && parent != null) {
            service = parent.getService(name);
        }
        return service;
    }
}
