package com.alibaba.superhundredscreen.common.data;

/**
 * Callback with a single method that receives one text string.
 */
public interface LogViewListener {
    void logv(final String text);
}
