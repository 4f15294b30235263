/*
 * Plain stand-in from the update client (outside code): the client's download states, which nothing in the app reaches (the app never switches to
 * its customized downloader). download only logs; fail does nothing.
 */
package com.alibaba.android.update.state;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.android.common.ILogger;
import com.alibaba.android.common.ServiceProxyFactory;
import com.alibaba.android.update.OnProgressListener;

public class State {
    protected Processor mProcessor;
    protected SharedPreferences.Editor mEditor;
    protected OnProgressListener mOnProgressListener;
    protected ILogger logger = (ILogger) ServiceProxyFactory.getProxy().getService("common_logger");

    /** What holds the states. */
    public interface Processor {
        Context getContext();

        State getUndownloadState();

        void setState(State state);
    }

    public void download(String url, String patchUrl, boolean isDownloadPatchOn, String title, String fileName,
                         String md5, boolean isMd5SwitchOn, boolean isNewVersionSlient) {
        logger.logd(toString(), "download " + url);
    }

    public void fail() {
    }
}
