/*
 * Callbacks that PushService fires: a tick for each status check, the connection state, and polled
 * screen data as a JSON string or null.
 */
package com.alibaba.superhundredscreen.shswork.net;

public interface PushListener {
    public void statusUpdate();
    public void updateConnectStatus(boolean isConnected);

    public void receivePushData(String data);
}
