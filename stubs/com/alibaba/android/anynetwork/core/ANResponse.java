/*
 * Replacement for the update client (outside code): the network service's reply.
 */
package com.alibaba.android.anynetwork.core;

public class ANResponse {
    private final boolean networkIsSuccess;
    private final byte[] body;

    public ANResponse(boolean networkIsSuccess, byte[] body) {
        this.networkIsSuccess = networkIsSuccess;
        this.body = body;
    }

    public boolean getNetworkIsSuccess() {
        return networkIsSuccess;
    }

    public byte[] getNetworkResponseByteBody() {
        return body;
    }
}
