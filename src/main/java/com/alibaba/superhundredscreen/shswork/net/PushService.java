/*
 * Runs one background polling loop that wakes every five seconds and checks four deadlines: a
 * status tick that judges online or offline from the age of the last good heartbeat reply, a
 * heartbeat request, a poll for screen status data, and an hourly update check. Heartbeat and poll
 * requests are asynchronous, and their callbacks update responseHeartTime and pass results to the
 * single registered PushListener. startPush and the end of run share the object lock, so the
 * thread can be stopped with stopPush and started again. Call setPushInterface before startPush,
 * because ticks and replies that arrive with no listener are dropped.
 */
package com.alibaba.superhundredscreen.shswork.net;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.superhundredscreen.common.net.NetUtil;
import com.alibaba.superhundredscreen.common.update.UpdateUtil;
import com.alibaba.superhundredscreen.shswork.data.DataUtil;

import mtopsdk.mtop.common.MtopCallback;
import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.domain.MtopResponse;

//定时向服务端发送心跳和获取其发送的指令， 专门的推送服务

public class PushService implements Runnable {
    /**
     * One polling thread. When the loop ends, run() sets this to null, so the next startPush
     * creates a fresh Thread, because a finished Thread cannot be started again. A startPush that
     * came while the loop was ending is carried out then.
     */
    private Thread pushthread;
    /**
     * Intervals are in milliseconds: the heartbeat and the data poll each run every 60 s (this
     * line and the next).
     */
    private static  final  int HEARTTIME = 60000;
    private static  final  int ROUNDTIME = 60000;
    /**
     * If no successful heartbeat reply arrives for more than 180 s, which is three missed
     * one-minute beats, update reports offline.
     */
    private static  final  int OFFLINETIME = 180000;
    /**
     * The status tick is due every 4 s, but the loop sleeps 5 s, so in practice a tick runs on
     * every pass.
     */
    private static  final  int UPDATETIME = 4000;
    private static  final  int SLEEPTIME = 5000;
    /**
     * One hour between update checks.
     */
    private static  final  int CHECKUPDATE =3600000;

    private static  PushService instance = null;

    private Context context;

    private long startTime = 0;
    /**
     * Last run time of each task. Starting at 0 makes the first pass run the tick, the heartbeat
     * and the poll at once, since now minus 0 exceeds every interval.
     */
    private long heartTime =0;
    private long roundTime = 0;
    private long updateTime = 0;
    /**
     * Time of the last heartbeat reply with code "0". It is volatile because the network callback
     * writes it and the loop thread reads it. While it is 0 the screen reads as offline until the
     * first such reply.
     */
    private volatile long responseHeartTime = 0;
    /**
     * The constructor sets this an hour ahead, so the first update check runs only when the clock
     * is a further hour past it, about two hours after the instance is made.
     */
    private long checkupdate = 0;
    /**
     * Loop flag, volatile so the loop sees a stopPush made on another thread. It starts true, but
     * the loop runs only once startPush starts the thread.
     */
    private volatile boolean isRunning = true;

    private PushListener pushlistener = null;

    private PushService(){
        checkupdate = System.currentTimeMillis()+CHECKUPDATE;
    }
    /**
     * Creates the one shared instance on first use; later calls return it.
     */
    public static PushService getInstance(){
        if(instance == null){
            instance = new PushService();
        }

        return  instance;
    }
    public  void setPushInterface(PushListener plis){
        pushlistener = plis;

    }
    /**
     * Keeps only the application context, so this long-lived instance does not hold an Activity.
     * The isAlive test avoids starting a running thread a second time, which Thread.start rejects
     * with IllegalThreadStateException; calling this while the loop runs just keeps it going.
     */
    public synchronized void startPush(Context context) {
        this.context = context.getApplicationContext();
        isRunning = true;
        if (pushthread == null){
             pushthread = new Thread(this);

        }
        if(!pushthread.isAlive()) {
            pushthread.start();
        }
        startTime = System.currentTimeMillis();
    }
    /**
     * Only clears the flag. The loop ends after its current sleep, up to 5 s later, and requests
     * already sent can still call the listener.
     */
    public void stopPush(){
        isRunning = false;
    }

    @Override
    public void run() {
        // Each pass runs every task whose interval has passed, then sleeps. All tasks run on this
        // thread, so a slow listener call delays the tasks after it.
        while(isRunning){
           long curtime = System.currentTimeMillis();
           Log.d("PushService", "push loop time:"+curtime);
           if(curtime - updateTime > UPDATETIME){
               update();
               updateTime = curtime;
           }
           if(curtime - heartTime > HEARTTIME){
               sendHeart();
               heartTime = curtime;
           }
           if(curtime - roundTime > ROUNDTIME){
               requestRound();
               roundTime = curtime;
           }
           if(curtime - checkupdate > CHECKUPDATE){
               UpdateUtil.getInstance().checkUpdate(context,false, false);
               checkupdate = curtime;
           }

           try {
               Thread.sleep(SLEEPTIME);
           } catch (InterruptedException e) {
               e.printStackTrace();
           }
        }

        // Holding the lock means no startPush can slip in between clearing the field and reading
        // the flag.
        synchronized (this) {
            pushthread = null;
            if (isRunning) startPush(context);
        }

    }

    /**
     * Runs on every tick. The listener gets statusUpdate and then a connection state on each call,
     * not only when the state changes.
     */
    public void update(){
        if(pushlistener != null){
            pushlistener.statusUpdate();
        }
        long curtime = System.currentTimeMillis();
        if(responseHeartTime > curtime){//防止手机重置，出现时间问题
            responseHeartTime = curtime;
        }
        // Example: with the last good reply at t, a tick at t+179000 reports connected and a tick
        // at t+181000 reports offline.
        if(curtime-responseHeartTime > OFFLINETIME ){
            Log.d("PushService", "app is offline!");
            if(pushlistener != null) {
                pushlistener.updateConnectStatus(false);
            }

        }else{
            if(pushlistener != null){
                pushlistener.updateConnectStatus(true);
            }

        }
    }

    //向服务器发出心跳, 如果回调没有返回，则发生断网拔电源的事情，会产生影响
    public void sendHeart(){

        // Sends screenId, state NORMAL and the current time, then returns at once; onFinished
        // handles the reply later.
        String screenId = DataUtil.getScreenId(context);


        String api = "mtop.1688.ymarket.TVHeartBeatService.sendHeartBeat";
        String version = "1.0";

        JSONObject req = new JSONObject();
        req.put("screenId", screenId);
        req.put("state", "NORMAL");
        req.put("time", System.currentTimeMillis());
        NetUtil.getInstance().asyncMtopRequest(context, api, version, false, req.toString(), new MtopCallback.MtopFinishListener() {
            @Override
            public void onFinished(MtopFinishEvent event, Object context) {
                MtopResponse res = event.getMtopResponse();
                if (res.isNetworkError()) {
                    Log.e("CommandManager", "sendHeart:" + res.getRetCode() + ",msg:" + res.getRetMsg());
                } else {
                    JSONObject jobj = NetUtil.getMtopData(res);
                    if (jobj != null) {
                        String success = jobj.getString("code");
                        // Only a reply with code "0" counts. Other codes, null data and network
                        // errors leave responseHeartTime alone, so update turns offline once 180 s
                        // have passed.
                        if("0".equals(success)) {

                            // The assignment is skipped only when the stored time is ahead of the
                            // clock, as after a clock change.
                            if(responseHeartTime < System.currentTimeMillis()){
                                responseHeartTime = System.currentTimeMillis();
                            }
                            if(pushlistener != null){
                                pushlistener.updateConnectStatus(true);
                            }
                        }
                    }
                }
            }
        });

    }
    /**
     * Polls screen status. The listener receives the response data as a JSON string, or null when
     * the reply carries no data. Network errors are only logged, so the listener hears nothing for
     * that round.
     */
    public void requestRound(){ //定时请求推送数据
        String screenId = DataUtil.getScreenId(context);


        String api = "mtop.1688.ymarket.ScreenInfoService.getScreenStatus";
        String version = "1.0";

        JSONObject req = new JSONObject();
        req.put("screenId", screenId);
        NetUtil.getInstance().asyncMtopRequest(context, api, version, false, req.toString(), new MtopCallback.MtopFinishListener(){

            @Override
            public void onFinished(MtopFinishEvent event, Object context) {
                MtopResponse res = event.getMtopResponse();
                if(res.isNetworkError()){
                    Log.e("CommandManager", "requestRound:" + res.getRetCode()+",msg:"+res.getRetMsg());
                }else{
                    JSONObject jobj = NetUtil.getMtopData(res);
                    if(pushlistener != null){
                        pushlistener.receivePushData(jobj!=null?jobj.toString():null);
                    }
                }
            }
        });

    }

}
