/*
 * Replacement for the update client (outside code): what an update check reports to.
 */
package com.alibaba.android.update;

import android.content.Context;

public interface IUpdateCallback {
    void execute(Context context, Object params);

    void onPreExecute(Context context);

    void onPostExecute(Context context, Object result);
}
