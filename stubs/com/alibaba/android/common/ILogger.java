/*
 * Replacement for the update client (outside code): the logger type that the service proxies serve.
 */
package com.alibaba.android.common;

public interface ILogger {
    void logd(String tag, String msg);
}
