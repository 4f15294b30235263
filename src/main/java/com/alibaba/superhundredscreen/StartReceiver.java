/*
 * Listens for broadcasts and, only on boot completed, starts LauncherActivity in a new task, which
 * in turn opens MainActivity; other actions are just logged.
 */
package com.alibaba.superhundredscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("StartReceiver","Receiver Action:"+intent.getAction());
        if("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())){
            //重启！
            Intent startintent = new Intent(context, LauncherActivity.class);
            // A receiver context is not an activity, so starting an activity from it requires the
            // new-task flag.
            startintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startintent);
        }
    }
}
