/*
 * Replacement for the update client (outside code): holds the registered service proxy.
 */
package com.alibaba.android.common;

public class ServiceProxyFactory {
    private static ServiceProxyBase proxy;

    public static void registerProxy(ServiceProxyBase serviceProxy) {
        proxy = serviceProxy;
    }

    public static ServiceProxyBase getProxy() {
        return proxy;
    }
}
