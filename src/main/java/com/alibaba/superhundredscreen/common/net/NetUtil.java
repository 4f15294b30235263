/*
 * Wraps the Mtop SDK as a single shared helper. init stores the ttid and sets up the Mtop instance
 * for the given environment, and every later request is built with that stored ttid. A request is
 * filled from an API name, version, flag and data string, then either sent async to a finish
 * listener or sent sync, returning the MtopResponse. getMtopData turns such a response into the
 * JSON object under its "data" key, falling back to an empty object.
 */
package com.alibaba.superhundredscreen.common.net;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.superhundredscreen.common.data.JsonUtil;

import mtopsdk.mtop.common.MtopCallback;
import mtopsdk.mtop.domain.EnvModeEnum;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.intf.Mtop;
import mtopsdk.mtop.intf.MtopSetting;

public class NetUtil {
    private static NetUtil instance = null;
    /**
     * Used by both request methods when building; init replaces this default with the caller's
     * ttid.
     */
    private String ttid = "YOUR_TTID";

    private NetUtil() {

    }

    public static NetUtil getInstance() {
        if (instance == null) {
            instance = new NetUtil();
        }
        return instance;
    }

    public void init(Application application, String ttid, EnvModeEnum mode) {
        initMtop(application, ttid, mode);
    }

    private void initMtop(Application application, String ttid, EnvModeEnum mode) {
        // Stored before the SDK calls, so later requests build with the same ttid the Mtop
        // instance was created with.
        this.ttid = ttid;

        // 初始化mtop SDK
        MtopSetting.setAppKeyIndex(0, 2);
        // 初始化Mtop
        Mtop mtopInstance = Mtop.instance(application.getApplicationContext(), ttid);
        // 设置环境
        mtopInstance.switchEnvMode(mode);
    }

    /**
     * The listener is attached before asyncRequest, so it receives the finish event for this
     * request.
     */
    public void asyncMtopRequest(Context context, String apiName, String v, boolean needSession, String data,
                                  MtopCallback.MtopFinishListener callback) {
        MtopRequest request = new MtopRequest();
        request.setApiName(apiName);
        request.setVersion(v);
        // The needSession argument maps to the request's needEcode setting, not to a separate
        // session option.
        request.setNeedEcode(needSession);
        request.setData(data);
        Mtop.instance(context.getApplicationContext()).build(request, ttid).addListener(callback).asyncRequest();
    }

    /**
     * Blocks until the SDK returns the response, so call it off the main thread.
     */
    public MtopResponse syncMtopRequest(Context context, String apiName, String v, boolean needSession, String data) {
        MtopRequest request = new MtopRequest();
        request.setApiName(apiName);
        request.setVersion(v);
        request.setNeedEcode(needSession);
        request.setData(data);

        return Mtop.instance(context.getApplicationContext())
                .build(request, ttid).syncRequest();
    }

    /**
     * Static, so it needs no instance. Null response, null byte body and unparseable JSON each
     * return the same empty object; otherwise the result is whatever JsonUtil returns for the
     * "data" key.
     */
    public static JSONObject getMtopData(final MtopResponse response) {
        JSONObject jdata = new JSONObject();
        if (response == null) {
            Log.e("getMtopData", "mtop data error null");
            return jdata;
        }
        byte[] bytesData = response.getBytedata();
        if (bytesData == null) {
            Log.e("getMtopData", "mtop data error null");
            return jdata;
        }

        // Decodes with the platform default charset, which is UTF-8 on Android.
        String json = new String(bytesData);
        JSONObject srcAll = JsonUtil.parseJsonObject(json);
        if (srcAll == null) {
            Log.e("getMtopData", "mtop data error null");
            return jdata;
        }

        return JsonUtil.getJSONObject(srcAll, "data");
    }
}
