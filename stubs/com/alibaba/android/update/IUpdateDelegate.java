/*
 * Replacement for the update client (outside code): makes the update-check request for UpdateManager and returns its reply.
 */
package com.alibaba.android.update;

import android.content.Context;

public interface IUpdateDelegate {
    Object execute(Context context);
}
