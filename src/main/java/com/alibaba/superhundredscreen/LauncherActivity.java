/*
 * Acts as the entry activity, but onCreate only opens MainActivity and closes itself with no
 * transition, so the screen of this activity is never shown in normal use. initTest builds a
 * separate debug panel: a vertical layout with a web view and a column of buttons added through
 * addButton. Each button runs one manual check: mtop requests for screen info, app version and
 * server time; writing a two-entry test schedule into ConfigData; showing the loading layout; a
 * silent update run; or opening MainActivity. initTest must create testlayout before any addButton
 * call, since addButton appends to it.
 */
package com.alibaba.superhundredscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.taobao.windvane.extra.uc.WVUCWebView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alibaba.android.update4mtl.Update4MTL;
import com.alibaba.dfbrowser.DFWebView;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.superhundredscreen.common.data.JsonUtil;
import com.alibaba.superhundredscreen.common.net.NetUtil;
import com.alibaba.superhundredscreen.common.update.DefaultSilentUpdateCallback;
import com.alibaba.superhundredscreen.shswork.MainActivity;
import com.alibaba.superhundredscreen.shswork.R;
import com.alibaba.superhundredscreen.shswork.data.ConfigData;
import com.alibaba.superhundredscreen.shswork.data.DataUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import mtopsdk.mtop.common.MtopCallback;
import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.domain.MtopResponse;

public class LauncherActivity extends Activity {
    /**
     * Set to this activity by initTest and read by the button listeners; it stays null while only
     * onCreate has run.
     */
    Context context;
    /**
     * Vertical container that initTest installs as the content view; addButton appends each new
     * button to it in call order.
     */
    private LinearLayout testlayout;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishing right after the start takes this activity off the back stack, so pressing back
        // in MainActivity does not land on an empty launcher.
        Intent myintent = new Intent(this, MainActivity.class);
        startActivity(myintent);
        // 去除动画效果
        overridePendingTransition(-1, -1);
        this.finish();
    }

    /**
     * Order matters here: the layout is created and set as content view first, then the web view
     * is added, then the buttons, which appear top to bottom in the order below.
     */
    private void initTest(){
        context = this;
        testlayout = new LinearLayout(this);
        testlayout.setOrientation(LinearLayout.VERTICAL);
        setContentView(testlayout);

        // The web view gets a fixed 800 by 1600 pixel size rather than filling the layout, so the
        // buttons sit below it.
        WVUCWebView webview = new DFWebView(context);
        testlayout.addView(webview,new ViewGroup.LayoutParams(
                800,
                1600));
        webview.loadUrl("http://screen-pages.example/page/page_1521425127202_808509467.shtml?source=baiping&pure="+ "true" +"&scheduleArea=self4");

        addButton("test Mtop",new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts getScreenStaticInfo with this device's screen id in a JSON body; the
                // callback only logs the return code, message and raw body text.
                String screenId = DataUtil.getScreenId(context);
                String api = "mtop.1688.ymarket.ScreenInfoService.getScreenStaticInfo";
                String version = "1.0";
                JSONObject req = new JSONObject();
                req.put("screenId",screenId);

                NetUtil.getInstance().asyncMtopRequest(context, api, version, false,
                        req.toString(), new MtopCallback.MtopFinishListener() {
                            @Override
                            public void onFinished(MtopFinishEvent mtopFinishEvent, Object o) {
                                MtopResponse response = mtopFinishEvent.getMtopResponse();
                                Log.d("MTOP TEST",
                                        "code:"+
                                        response.getRetCode()
                                                +",msg"+response.getRetMsg()+",data:"
                                                + new String(response.getBytedata()));
                            }
                        });
            }
        });

        addButton("to main",new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myintent = new Intent(LauncherActivity.this, MainActivity.class);
                startActivity(myintent);

            }
        });

        addButton("resetConfig",new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current server time is estimated as the last saved server time plus the
                // client time elapsed since it was saved; if neither key exists both default to 0
                // and the estimate is simply the client clock.
                long lastservicetime = ConfigData.getInstance().getConfigLong("serviceTime",0);
                long lastclienttime = ConfigData.getInstance().getConfigLong("clientTime",0);
                long clienttime = System.currentTimeMillis();
                long servicetime = lastservicetime + (clienttime - lastclienttime);
                Date date = new Date(servicetime);
                GregorianCalendar gc = new GregorianCalendar();
                gc.setTime(date);
                // 当天零点的时间戳，排期时间以当天分钟数表示
                long zero = servicetime - ((gc.get(Calendar.HOUR_OF_DAY))*60*60*1000 +
                            gc.get(Calendar.MINUTE)*60*1000 +
                            gc.get(Calendar.SECOND)*1000);
                // Both entries are measured in minutes since midnight of the estimated server day,
                // by the default time zone. Because zero keeps the millisecond part of
                // servicetime, that part cancels in each difference below.
                JSONArray scheduledata = new JSONArray();
                JSONObject node1 = new JSONObject();
                // Worked example at 10:30:45.500: start1 = 37785 s / 60 = 629, end1 = 37906 s / 60
                // = 631, start2 = 37905 s / 60 = 631, end2 = 37965 s / 60 = 632. The first entry
                // covers the current minute and the second follows at once, both floored by
                // integer division.
                long starttime1 = (servicetime-60*1000-zero)/(60*1000);
                long endtime1 = (servicetime+61*1000-zero)/(60*1000);
                node1.put("url","http://www.163.com");
                node1.put("beginTime",starttime1);
                node1.put("endTime",endtime1);
                JSONObject node2 = new JSONObject();
                long starttime2 = (servicetime+60*1000-zero)/(60*1000);
                long endtime2 = (servicetime+120*1000-zero)/(60*1000);
                node2.put("url","http://www.ifeng.com");
                node2.put("beginTime",starttime2);
                node2.put("endTime",endtime2);
                scheduledata.add(node1);
                scheduledata.add(node2);
                // saveConfig runs only after both keys are set, so the persisted config holds the
                // URL and the schedule together.
                ConfigData.getInstance().setConfig("scheduleUrl","http://www.baidu.com");
                ConfigData.getInstance().setConfig("schedulesData",scheduledata.toString());
                ConfigData.getInstance().saveConfig(context);
            }
        });


        addButton("test screenId Create",new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String screenId = DataUtil.getScreenId(context);
            }
        });

        addButton("test loading view",new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the whole debug panel with the loading layout; the buttons stay gone
                // until initTest builds the panel again.
                setContentView(R.layout.loadingview);
            }
        });

        addButton("requestServiceTime",new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestServiceTime(LauncherActivity.this);
            }
        });

        addButton("测试更新及下载包",new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DefaultSilentUpdateCallback updatecallback = new DefaultSilentUpdateCallback(true,true);
                Update4MTL.getInstance().execute(context,null,updatecallback);
            }
        });

        addButton("测试发送版本信息",new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity context = LauncherActivity.this;

                // If the package info can't be read the handler returns early, so no version
                // request is sent without a version name and code.
                PackageInfo info = null;
                try {
                    info = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    return;
                }
                String appname = info.versionName;
                int versioncode = info.versionCode;

                String screenId = DataUtil.getScreenId(context);
                String api = "mtop.1688.ymarket.TVInfoService.sendBPAppVersion";
                String version = "1.0";
                JSONObject req = new JSONObject();
                req.put("screenId",screenId);
                req.put("version",appname);
                req.put("versionCode",versioncode);


                // Only network errors take the error branch; any other reply, including a
                // server-side error code, is logged with its body in the debug branch.
                NetUtil.getInstance().asyncMtopRequest(context, api,version, false, req.toString(), new MtopCallback.MtopFinishListener() {
                    @Override
                    public void onFinished(MtopFinishEvent mtopEvent, Object object) {
                        MtopResponse mtopResponse = mtopEvent.getMtopResponse();
                        if(mtopResponse.isNetworkError()) {
                            Log.e("LauncherActivity", "requestScheduleTime fail!"+"code:"
                                    + mtopResponse.getRetCode()+",msg:"+mtopResponse.getRetMsg());
                            return;
                        } else {
                            Log.d("LauncherActivity","code:"+ mtopResponse.getRetCode() +",msg" + mtopResponse.getRetMsg()+",data:"
                                    + new String(mtopResponse.getBytedata()));
                        }
                    }
                });

            }
        });
        addButton("开启主页",new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myintent = new Intent(LauncherActivity.this, MainActivity.class);
                startActivity(myintent);
                // 去除动画效果
                overridePendingTransition(-1, -1);
                LauncherActivity.this.finish();
            }
        });
    }

    /**
     * Each button fills the layout width and wraps its height; testlayout must already exist, so
     * this only works after initTest has created it.
     */
    private void addButton(String text, View.OnClickListener lis) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setOnClickListener(lis);
        testlayout.addView(btn,new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }


    /**
     * Asynchronous: this returns before the reply arrives. The callback validates the reply in
     * three steps (network error, missing data object, negative time) and only logs the server
     * time; nothing is stored.
     */
    public void requestServiceTime(final Activity context) {
        String screenId = DataUtil.getScreenId(context);
        String api = "mtop.1688.ymarket.ScreenInfoService.getServerTime";
        String version = "1.0";
        JSONObject req = new JSONObject();
        req.put("screenId",screenId);

        NetUtil.getInstance().asyncMtopRequest(context, api, version, false, req.toString(), new MtopCallback.MtopFinishListener() {
            @Override
            public void onFinished(MtopFinishEvent mtopEvent, Object object) {
                MtopResponse mtopResponse = mtopEvent.getMtopResponse();
                if(mtopResponse.isNetworkError()) {
                    Log.e("CommandManager", "requestServiceTime fail!"+"code:"
                            + mtopResponse.getRetCode()+",msg:"+mtopResponse.getRetMsg());
                    return;
                } else {
                    // getMtopData yields null when the reply holds no usable data object, and that
                    // case stops here before any field is read.
                    JSONObject jobj = NetUtil.getMtopData(mtopResponse);
                    if(jobj == null){
                        Log.e("CommandManager", "response not format data");
                        return;
                    }
                    // JsonUtil.getLong returns -1 when the key is missing or not readable as a
                    // long, so the negative check rejects both an absent field and a negative
                    // value.
                    long serviceTime = JsonUtil.getLong(jobj, "serviceTime");
                    if(serviceTime < 0) {
                        Log.e("getServiceTime", "getServiceTime value error");
                        return;
                    }
                    Log.e("getServiceTime", "serviceTime:"+serviceTime);
                }
            }
        });
    }

}
