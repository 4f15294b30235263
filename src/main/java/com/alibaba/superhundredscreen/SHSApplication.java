/*
 * Runs once per process before any activity starts. It first sets up the update helper and the
 * network layer with the same ttid and the online environment, then loads saved config. Only after
 * those steps does it read the screen id and report the app version for it.
 */
package com.alibaba.superhundredscreen;

import android.app.Application;

import com.alibaba.superhundredscreen.common.net.NetUtil;
import com.alibaba.superhundredscreen.common.update.UpdateUtil;
import com.alibaba.superhundredscreen.shswork.data.ConfigData;
import com.alibaba.superhundredscreen.shswork.data.DataUtil;

import mtopsdk.mtop.domain.EnvModeEnum;

public class SHSApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        String ttid = "<TTID>";

        UpdateUtil.getInstance().init(this,ttid,EnvModeEnum.ONLINE.getEnvMode());
        NetUtil.getInstance().init(this,ttid,EnvModeEnum.ONLINE);
        ConfigData.getInstance().loadConfig(this);

        String screenId = DataUtil.getScreenId(this);

        UpdateUtil.getInstance().sendVersion(this,screenId);

    }

}
