/*
 * Replacement for the update client (outside code): the update client's preferences file.
 */
package com.alibaba.android.update;

import android.content.Context;
import android.content.SharedPreferences;

public class UpdatePreference {
    private static UpdatePreference instance;
    private final Context context;

    private UpdatePreference(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UpdatePreference getInstance(Context context) {
        if (instance == null) {
            instance = new UpdatePreference(context);
        }
        return instance;
    }

    public SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences("update_preference", Context.MODE_PRIVATE);
    }
}
