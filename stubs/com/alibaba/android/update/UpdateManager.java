/*
 * Replacement for the update client (outside code): runs one update check. execute calls the callback's onPreExecute, makes the delegate's
 * request off the main thread and hands the reply to onPostExecute on the main thread.
 */
package com.alibaba.android.update;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class UpdateManager {
    private static UpdateManager instance;

    private IUpdateDelegate delegate;
    private IUpdateCallback callback;

    public static synchronized UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    public UpdateManager setDelegate(IUpdateDelegate delegate) {
        this.delegate = delegate;
        return this;
    }

    public UpdateManager setCallback(IUpdateCallback callback) {
        this.callback = callback;
        return this;
    }

    public void execute(final Context context) {
        final IUpdateDelegate checkDelegate = delegate;
        final IUpdateCallback checkCallback = callback;
        checkCallback.onPreExecute(context);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Object result = checkDelegate.execute(context);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        checkCallback.onPostExecute(context, result);
                    }
                });
            }
        }, "update-check").start();
    }

    /** The last path segment of a url, "" for none. */
    public static String getFileNameByString(String url) {
        String name = url == null ? null : Uri.parse(url).getLastPathSegment();
        return name == null ? "" : name;
    }
}
