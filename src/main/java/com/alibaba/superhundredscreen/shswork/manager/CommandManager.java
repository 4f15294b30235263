/*
 * Reacts to pushed JSON commands for this screen and pulls the matching server data.
 * receivePushData compares the pushed initialization flag and modification times with those held
 * in ConfigData, then starts async mtop requests for screen info or schedule, or posts a page
 * refresh. Each request callback stores its result in ConfigData, saves it, and calls back into
 * SHSManager so the display updates. The stored modification times are what stop the same change
 * from being fetched and applied twice.
 */
package com.alibaba.superhundredscreen.shswork.manager;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.superhundredscreen.common.data.JsonUtil;
import com.alibaba.superhundredscreen.common.net.NetUtil;
import com.alibaba.superhundredscreen.shswork.data.ConfigData;
import com.alibaba.superhundredscreen.shswork.data.DataUtil;

import mtopsdk.mtop.common.MtopCallback;
import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.domain.MtopResponse;

public class CommandManager {
    /**
     * The owner that receives the updateScreenInfo, updateSchedule and refreshPageMain calls and
     * supplies the handler used for UI work.
     */
    private SHSManager shsmanager;
    /**
     * Used as the Context for preferences and requests, and for showing toasts.
     */
    private Activity activity;
    public CommandManager(SHSManager sm,Activity activity) {
        this.shsmanager = sm;
        this.activity = activity;
    }

    public void update() {

    }

    /**
     * Expects a JSON object with isInitialize and optional screenModifiedTime,
     * scheduleModifiedTime and screenRefreshTime. Null or unparsable data is only logged.
     */
    public void receivePushData(String data) {
        if (data == null) {
            Log.e("CommandManager", "push data is error");
        } else {
            JSONObject jobj = JsonUtil.parseJsonObject(data);
            if (jobj == null) {
                Log.e("CommandManager", "push data is error");
            } else {
                boolean isInitialize = JsonUtil.getBoolean(jobj,DataUtil.ISINITALIZE,false);
                boolean m_isInitialize = ConfigData.getInstance().getConfigBoolean(DataUtil.ISINITALIZE,false);
                // The pushed flag wins when it differs from the stored one. Going from initialized
                // to not initialized wipes every stored setting, including the screen id and
                // times, re-saves only the false flag, and stops after refreshing the screen info.
                if (isInitialize != m_isInitialize) {
                    if (!isInitialize) {
                        ConfigData.getInstance().clearConfig(activity);
                        ConfigData.getInstance().setConfig(DataUtil.ISINITALIZE,false);
                        ConfigData.getInstance().saveConfig(activity);
                        shsmanager.updateScreenInfo();
                        return;
                    } else {
                        // Becoming initialized saves the flag and falls through, so the
                        // modification times in the same push are still checked.
                        ConfigData.getInstance().setConfig(DataUtil.ISINITALIZE,true);
                        ConfigData.getInstance().saveConfig(activity);
                    }
                }
                //未初始化，忽略后续信息
                if (isInitialize) {
                    long screenModifiedTime = JsonUtil.getLong(jobj,DataUtil.SCREENMODIFIEDTIME);
                    long scheduleModifiedTime = JsonUtil.getLong(jobj,DataUtil.SECHEDULEMODIFIEDTIME);
                    long screenRefreshTime = JsonUtil.getLong(jobj,DataUtil.SCREENREFRESHTIME);
                    long m_screenModifiedTime = ConfigData.getInstance().getConfigLong(DataUtil.SCREENMODIFIEDTIME, 0);
                    long m_scheduleModifiedTime = ConfigData.getInstance().getConfigLong(DataUtil.SECHEDULEMODIFIEDTIME, 0);
                    long m_screenRefreshTime = ConfigData.getInstance().getConfigLong(DataUtil.SCREENREFRESHTIME, 0);
                    // A fetch starts only when the pushed time is newer than the stored one. The
                    // stored time is raised inside the callback, so a push repeated before the
                    // response arrives starts another request.
                    if (m_screenModifiedTime < screenModifiedTime) {
                        requestInformation(screenModifiedTime);
                    }
                    if (m_scheduleModifiedTime < scheduleModifiedTime) {
                        requestScheduleTime(scheduleModifiedTime);
                    }
                    // Zero means no refresh was requested. The new time is put in the map but not
                    // saved here, so it reaches disk only with the next saveConfig. The toast and
                    // refresh are posted to the manager's handler so they run on that handler's
                    // thread.
                    if (screenRefreshTime != 0 && m_screenRefreshTime < screenRefreshTime) {
                        ConfigData.getInstance().setConfig(DataUtil.SCREENREFRESHTIME, screenRefreshTime);
                        shsmanager.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity,"页面重置中",Toast.LENGTH_SHORT).show();
                                shsmanager.refreshPageMain();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Fetches the site, floor, number and area for this screen. modifyTime is the pushed
     * screenModifiedTime that triggered the request.
     */
    public void requestInformation(final long modifyTime) {
        String screenId = DataUtil.getScreenId(activity);
        String api = "mtop.1688.ymarket.ScreenInfoService.getScreenStaticInfo";
        String version = "1.0";

        JSONObject req = new JSONObject();
        req.put("screenId",screenId);

        NetUtil.getInstance().asyncMtopRequest(activity,api,version,false,req.toString(),new MtopCallback.MtopFinishListener() {
            @Override
            public void onFinished(MtopFinishEvent me, Object o) {
                MtopResponse res = me.getMtopResponse();
                // Network errors are logged and dropped. The stored modification time stays old,
                // so a later push with the same time retries.
                if (res.isNetworkError()) {
                    Log.e("CommandManager", "requestInformation fail!code:"+res.getRetCode()+",msg:"+res.getRetMsg());
                } else {
                    Log.d("MTOP TEST","code:"+res.getRetCode()+",msg"+res.getRetMsg()+",data:"+new String(res.getBytedata()));
                    JSONObject jobj = NetUtil.getMtopData(res);
                    if (jobj == null) {
                        Log.e("CommandManager", "response not format data");
                    } else {
                        long m_screenModifiedTime = ConfigData.getInstance().getConfigLong("screenModifiedTime", 0);
                        // Rechecked here because another response may have stored an equal or
                        // newer time while this request was in flight.
                        if (modifyTime <= m_screenModifiedTime) {
                            //包含在已经更新过的信息版本，不需要刷新
                           return;
                        }
                        ConfigData.getInstance().setConfig("screenModifiedTime", modifyTime);
                        ConfigData.getInstance().saveConfig(activity);
                        String siteName = JsonUtil.getString(jobj,"siteName");
                        String siteUrl = JsonUtil.getString(jobj,"siteUrl");
                        String floorName = JsonUtil.getString(jobj,"floorName");
                        String screenNo = JsonUtil.getString(jobj,"screenNo");
                        String screenArea = JsonUtil.getString(jobj,"screenArea");

                        // setConfig turns a null field into an empty string, which getConfigString
                        // later treats as missing.
                        ConfigData.getInstance().setConfig(DataUtil.SITENAME,siteName);
                        ConfigData.getInstance().setConfig(DataUtil.SITEURL,siteUrl);
                        ConfigData.getInstance().setConfig(DataUtil.FLOORNAME,floorName);
                        ConfigData.getInstance().setConfig(DataUtil.SCREENNO,screenNo);
                        ConfigData.getInstance().setConfig(DataUtil.SCREENAREA,screenArea);
                        ConfigData.getInstance().saveConfig(activity);

                        // Runs after the save, so the new values are already on disk and in the
                        // map when the manager is notified.
                        shsmanager.updateScreenInfo();
                    }
                }
            }
        });
    }

    /**
     * Records the server clock and the local clock at the moment the reply is handled, saved in
     * one commit so both values come from the same reply. A negative result is rejected and leaves
     * the old pair in place.
     */
    public void requestServiceTime() {
        String screenId = DataUtil.getScreenId(activity);
        String api = "mtop.1688.ymarket.ScreenInfoService.getServerTime";
        String version = "1.0";

        JSONObject req = new JSONObject();
        req.put("screenId",screenId);

        NetUtil.getInstance().asyncMtopRequest(activity,api,version,false,req.toString(),new MtopCallback.MtopFinishListener() {
            @Override
            public void onFinished(MtopFinishEvent me, Object o) {
                MtopResponse res = me.getMtopResponse();
                if (res.isNetworkError()) {
                    Log.e("CommandManager", "requestServiceTime fail!code:"+res.getRetCode()+",msg:"+res.getRetMsg());
                } else {
                    JSONObject jobj = NetUtil.getMtopData(res);
                    if (jobj == null) {
                        Log.e("CommandManager", "response not format data");
                    } else {
                        long serviceTime = JsonUtil.getLong(jobj,"result");
                        if (serviceTime < 0) {
                            Log.e("getServiceTime","getServiceTime value error");

                        } else {
                            long clientTime = System.currentTimeMillis();
                            ConfigData.getInstance().setConfig(DataUtil.SERVICETIME, serviceTime);
                            ConfigData.getInstance().setConfig(DataUtil.CLIENTTIME, clientTime);
                            ConfigData.getInstance().saveConfig(activity);
                        }
                    }
                }
            }
        });
    }

    /**
     * Fetches the schedule URL and schedule list for this screen.
     */
    public void requestScheduleTime(final long modifyTime) {
        String screenId = DataUtil.getScreenId(activity);
        String api = "mtop.1688.ymarket.ScreenInfoService.getScheduleDetailByScreenId";
        String version = "1.0";

        JSONObject req = new JSONObject();
        req.put("screenId",screenId);

        NetUtil.getInstance().asyncMtopRequest(activity,api,version,false,req.toString(),new MtopCallback.MtopFinishListener() {
            @Override
            public void onFinished(MtopFinishEvent me, Object o) {
                MtopResponse res = me.getMtopResponse();
                if (res.isNetworkError()) {
                    Log.e("CommandManager", "requestScheduleTime fail!code:"+res.getRetCode()+",msg:"+res.getRetMsg());
                } else {
                    Log.d("MTOP TEST","code:"+res.getRetCode()+",msg"+res.getRetMsg()+",data:"+new String(res.getBytedata()));
                    JSONObject jobj = NetUtil.getMtopData(res);
                    if (jobj == null) {
                        Log.e("CommandManager", "response not format data");
                    } else {
                        // Unlike requestInformation, the url and schedules are stored and
                        // updateSchedule is called even when modifyTime is not newer than the
                        // stored time; only the stored time itself is guarded. A missing schedules
                        // array is stored as an empty string.
                        String url = JsonUtil.getString(jobj,"url");
                        JSONArray schedules = JsonUtil.getJSONArray(jobj,"schedules");
                        ConfigData.getInstance().setConfig(DataUtil.SECHEDULEURL,url);
                        ConfigData.getInstance().setConfig(DataUtil.SECHEDULEDATA,schedules == null ? null : schedules.toString());
                        ConfigData.getInstance().saveConfig(activity);

                        shsmanager.updateSchedule();

                        //更新configdata
                        long m_modifyTime = ConfigData.getInstance().getConfigLong("scheduleModifiedTime", 0);
                        if (modifyTime > m_modifyTime) {
                            ConfigData.getInstance().setConfig("scheduleModifiedTime", modifyTime);
                            ConfigData.getInstance().saveConfig(activity);
                        }
                    }
                }
            }
        });
    }
}
