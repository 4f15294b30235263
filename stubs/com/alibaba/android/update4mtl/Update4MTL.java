/*
 * Replacement for the update client (outside code): keeps what the app sets up (group, ttid, environment, network service, download
 * directory, silent mode and callback, service proxy); execute runs one update check through
 * UpdateManager with the app's version code.
 */
package com.alibaba.android.update4mtl;

import android.content.Context;
import android.content.pm.PackageManager;

import com.alibaba.android.anynetwork.plugin.allinone.AllInOneANService;
import com.alibaba.android.common.ServiceProxyBase;
import com.alibaba.android.update.IUpdateCallback;
import com.alibaba.android.update.IUpdateDelegate;
import com.alibaba.android.update.UpdateManager;

import java.util.HashMap;
import java.util.Map;

public class Update4MTL {
    public static final String CHECK_PATH = "/update/check";

    private static Update4MTL instance;

    private String group;
    private String ttid;
    private int env;
    private String networkName;
    private AllInOneANService networkService;
    private String downloadDirectory;
    private boolean silentOn;
    private UpdateRequestParams silentParams;
    private IUpdateCallback silentCallback;
    private ServiceProxyBase proxy;

    public static synchronized Update4MTL getInstance() {
        if (instance == null) {
            instance = new Update4MTL();
        }
        return instance;
    }

    public Update4MTL setDownloadDirectory(Context context, String directory) {
        downloadDirectory = directory;
        return this;
    }

    public String getDownloadDirectory() {
        return downloadDirectory;
    }

    public void init(Context context, String group, String ttid, int env, String networkName, AllInOneANService service) {
        this.group = group;
        this.ttid = ttid;
        this.env = env;
        this.networkName = networkName;
        this.networkService = service;
    }

    public AllInOneANService getNetworkService() {
        return networkService;
    }

    public void switchSilentOn(Context context, boolean on) {
        silentOn = on;
    }

    public void setSilentCallback(UpdateRequestParams params, IUpdateCallback callback) {
        silentParams = params;
        silentCallback = callback;
    }

    public void setProxy(Context context, ServiceProxyBase serviceProxy) {
        proxy = serviceProxy;
    }

    public void execute(Context context, final UpdateRequestParams params, IUpdateCallback callback) {
        UpdateManager.getInstance().setDelegate(new IUpdateDelegate() {
            @Override
            public Object execute(Context context) {
                return networkService.request(CHECK_PATH, checkQuery(context, group, params));
            }
        }).setCallback(callback).execute(context);
    }

    /** The query of an update check: the group, ttid and the app's version code, then params. */
    public Map<String, String> checkQuery(Context context, String appGroup, UpdateRequestParams params) {
        Map<String, String> query = new HashMap<>();
        query.put("group", appGroup);
        query.put("ttid", String.valueOf(ttid));
        try {
            query.put("versionCode", String.valueOf(
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            query.put("versionCode", "0");
        }
        if (params != null) {
            query.putAll(params);
        }
        return query;
    }
}
