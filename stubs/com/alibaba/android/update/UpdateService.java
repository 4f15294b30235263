/*
 * Plain stand-in from the update client (outside code): the client's download service, which nothing in the app reaches; it does nothing.
 */
package com.alibaba.android.update;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class UpdateService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
