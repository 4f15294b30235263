/*
 * Builds a debug panel whose buttons drive the SHSManager, fill the input box with preset
 * addresses, dump stored configuration, call mtop screen APIs, inspect the WebView and run
 * UpdateUtil's update steps. Button handlers and network callbacks write text into the shared
 * logstr buffer through log(), which either replaces or appends. Text only reaches the tv_log view
 * when resetLog() posts a copy to the UI thread, so nearly every handler ends with resetLog().
 * Between onShow() and onDismiss() the panel is UpdateUtil's LogViewListener, and update messages
 * arrive through logv().
 */
package com.alibaba.superhundredscreen.shswork.view;

import android.app.Activity;
import android.graphics.Point;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.update.UpdateUtils;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.superhundredscreen.common.data.JsonUtil;
import com.alibaba.superhundredscreen.common.data.LogViewListener;
import com.alibaba.superhundredscreen.common.net.NetUtil;
import com.alibaba.superhundredscreen.common.update.UpdateUtil;
import com.alibaba.superhundredscreen.shswork.R;
import com.alibaba.superhundredscreen.shswork.data.ConfigData;
import com.alibaba.superhundredscreen.shswork.data.DataUtil;
import com.alibaba.superhundredscreen.shswork.manager.SHSManager;

import java.io.File;

import mtopsdk.mtop.common.MtopCallback;
import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.domain.MtopResponse;

public class TestView implements LogViewListener {

    private Activity context;

    private SHSManager manager;

    /**
     * Root view of the panel, public so the owner can attach or remove it; it is inflated without
     * a parent and shows nothing until added to a hierarchy.
     */
    public LinearLayout testview;

    private TextView tvlog;

    private EditText etinput;

    /**
     * Written only inside the synchronized log() but read on the UI thread by resetLog's Runnable
     * without the lock; volatile makes that thread see the latest assigned string.
     */
    private volatile String logstr = "";

    private LinearLayout itemlayout;

    public TestView(Activity context, SHSManager manager) {
        this.context = context;
        this.manager = manager;
        LayoutInflater inflater = LayoutInflater.from(context);
        // With a null parent the XML root's layout attributes are not applied until testview is
        // added to a container.
        testview = (LinearLayout) inflater.inflate(R.layout.testlayout, null);
        itemlayout = (LinearLayout) testview.findViewById(R.id.itemlayout);
        tvlog = (TextView) testview.findViewById(R.id.tv_log);

        etinput = (EditText) testview.findViewById(R.id.et_input);
        // Must run after itemlayout and etinput are looked up, because addButton and the default
        // text below write to them.
        initTest();
    }

    public void onShow() {
        // From here on, UpdateUtil's messages reach logv and are shown in this panel.
        UpdateUtil.getInstance().setLogViewListener(this);
    }

    public void onDismiss() {
        // Clears the listener so UpdateUtil stops feeding a hidden panel.
        UpdateUtil.getInstance().setLogViewListener(null);
    }

    /**
     * Buttons appear in itemlayout in the order addButton is called, each as wide and high as its
     * text.
     */
    private void addButton(String text, View.OnClickListener lis) {
        Button btn = new Button(context);
        btn.setText(text);
        btn.setOnClickListener(lis);
        itemlayout.addView(btn, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void initTest() {
        // Default address for the "load input URL" button until the user or a preset button
        // replaces it.
        etinput.setText("http://baidu.com/");
        addButton("退出调试模式", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manager.dismissTestView();
            }
        });
        addButton("关闭轮循", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manager.stop();
            }
        });
        addButton("开启轮循", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manager.start();
            }
        });
        addButton("显示断连提示框", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manager.showNoNetNotice();
            }
        });
        addButton("关闭断连提示框", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manager.dismissNoNetNotice();
            }
        });
        addButton("显示初始化页面", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manager.showPageHome();
            }
        });
        addButton("显示断联页面", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manager.showPageOffLine();
            }
        });
        addButton("显示webview页面", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manager.refreshPageMain();
            }
        });
        addButton("刷新webview", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the static SHSManager.webViewActivity rather than the manager
                // instance, so that static must already be set when the button is pressed.
                SHSManager.webViewActivity.refresh();
            }
        });
        addButton("加载about:blank", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "about:blank";
                manager.showPageMain(url, true);
            }
        });
        addButton("加载输入框url", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whatever the box holds is passed on unchanged, with no check that it is a URL.
                String url = etinput.getText().toString();
                manager.showPageMain(url, true);
            }
        });

        // The preset buttons only overwrite the input box; loading the address needs a separate
        // press of the "load input URL" button.
        addButton("输入测试url1", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://shop-one.example/page/baipingindex.shtml?source=baiping&pure=true&area=all";
                etinput.setText(url);
            }
        });
        addButton("输入测试url2", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://portal.example/cms/subsite/407/100.html";
                etinput.setText(url);
            }
        });

        addButton("输入测试url3", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://shop-three.example/page/baipingindex.shtml?source=baiping&pure=true&area=all";
                etinput.setText(url);
            }
        });
        addButton("输入测试url4", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://shop-four.example/page/baipingindex.shtml?source=baiping&pure=true&area=all";
                etinput.setText(url);
            }
        });
        addButton("输入测试url5", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://staging.example/page/baipingindex.shtml?source=baiping&pure=true&area=all";
                etinput.setText(url);
            }
        });
        addButton("清除log", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clearlog empties the buffer but does not touch the view; resetLog is what makes
                // the empty text appear.
                clearlog();
                resetLog();
            }
        });
        addButton("列出本地信息", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearlog();
                log("screenId:" + DataUtil.getScreenId(context), false);

                // Estimate the current server time from the last recorded server/client time pair
                long lastservicetime = ConfigData.getInstance().getConfigLong("serviceTime", 0);
                long lastclienttime = ConfigData.getInstance().getConfigLong("clientTime", 0);
                long clienttime = System.currentTimeMillis();
                // The stored pair gives a server-minus-client offset applied to the current clock.
                // For example, server 10000 and client 9000 at the last sync with the clock now at
                // 9500 gives 10500. With both keys absent (default 0) the result is simply the
                // local clock.
                long servicetime = clienttime + lastservicetime - lastclienttime;
                log("servicetime:" + servicetime, false);

                String siteName = ConfigData.getInstance().getConfigString("siteName", "");
                String screenNo = ConfigData.getInstance().getConfigString("screenNo", "");
                String screenArea = ConfigData.getInstance().getConfigString("screenArea", "");
                String floorName = ConfigData.getInstance().getConfigString("floorName", "");
                String siteUrl = ConfigData.getInstance().getConfigString("siteUrl", "");
                log("siteName:" + siteName, false);
                log("screenNode:" + screenNo, false);
                log("screenArea:" + screenArea, false);
                log("floorName:" + floorName, false);
                log("siteUrl:" + siteUrl, false);

                String secheduledata = ConfigData.getInstance().getConfigString("schedulesData", "");
                String secheduleurl = ConfigData.getInstance().getConfigString("scheduleUrl", "");
                log("secheduledata:" + secheduledata, false);
                log("secheduleurl:" + secheduleurl, false);
                resetLog();
            }
        });

        addButton("打印当前排期", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the buffer, then builds the report line by line; each branch below ends
                // with resetLog so the text is shown either way.
                clearlog();
                long lastservicetime = ConfigData.getInstance().getConfigLong("serviceTime", 0);
                long lastclienttime = ConfigData.getInstance().getConfigLong("clientTime", 0);
                // The schedule JSON, logged under the label secheduleurl; the same key is read again
                // below with a null default.
                String schedulesText = ConfigData.getInstance().getConfigString("schedulesData", "");
                long clienttime = System.currentTimeMillis();
                long servicetime = clienttime + lastservicetime - lastclienttime;
                log("servicetime:" + servicetime, false);
                log("secheduleurl:" + schedulesText, false);

                // The null default tells a missing key apart from a stored empty string; only a
                // missing key takes the short branch.
                String secheduledata = ConfigData.getInstance().getConfigString("schedulesData", null);
                if (secheduledata == null) {
                    log("secheduledata:" + null, false);
                    resetLog();
                } else {
                    // For each schedule entry, beginTime and endTime are passed through
                    // DataUtil.conVersionSecheduleTime together with the estimated server time,
                    // then formatted with getTimeDate, one log line per entry.
                    JSONArray schedules = JsonUtil.parseJsonArray(secheduledata);
                    for (int i = 0; i < schedules.size(); i++) {
                        JSONObject item = schedules.getJSONObject(i);
                        long btime = JsonUtil.getLong(item, "beginTime");
                        long etime = JsonUtil.getLong(item, "endTime");
                        String itemurl = JsonUtil.getString(item, "url");
                        btime = DataUtil.conVersionSecheduleTime(servicetime, btime);
                        etime = DataUtil.conVersionSecheduleTime(servicetime, etime);
                        String sbtime = DataUtil.getTimeDate(btime);
                        String setime = DataUtil.getTimeDate(etime);
                        log("begin:" + sbtime + "+,end:" + setime + ",url:" + itemurl, false);
                    }
                    resetLog();
                }
            }
        });
        addButton("测试轮循", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the buffer before the request; the callback appends to this header when
                // the response comes back.
                log("获取轮循:", true);
                String screenId = DataUtil.getScreenId(context);
                String api = "mtop.1688.ymarket.ScreenInfoService.getScreenStatus";
                String version = "1.0";
                JSONObject req = new JSONObject();
                req.put("screenId", screenId);
                // The listener runs later, on whatever thread the mtop layer uses for callbacks,
                // so the handler returns at once and the display is refreshed only from inside
                // onFinished.
                NetUtil.getInstance().asyncMtopRequest(context, api, version, false, req.toString(), new MtopCallback.MtopFinishListener() {
                    @Override
                    public void onFinished(MtopFinishEvent event, Object context) {
                        MtopResponse res = event.getMtopResponse();
                        // On a network error only logcat gets the code and message; the panel
                        // keeps showing the header without a refresh.
                        if (res.isNetworkError()) {
                            Log.e("CommandManager", "requestRound:" + res.getRetCode() + ",msg:" + res.getRetMsg());
                        } else {
                            JSONObject jobj = NetUtil.getMtopData(res);
                            log(jobj != null ? jobj.toString() : "error", true);

                            // These modification stamps come from ConfigData, not from the
                            // response just received, and show what the device last stored.
                            String secheduleTime = ConfigData.getInstance().getConfigString("scheduleModifiedTime", "");
                            String screenInfoTime = ConfigData.getInstance().getConfigString("screenModifiedTime", "");
                            log("secheduleTime:" + secheduleTime, false);
                            log("screenInfoTime:" + screenInfoTime, false);
                            resetLog();
                        }
                    }
                });
            }
        });
        addButton("获取静态信息测试", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String screenId = DataUtil.getScreenId(context);
                String api = "mtop.1688.ymarket.ScreenInfoService.getScreenStaticInfo";
                String version = "1.0";
                JSONObject req = new JSONObject();
                req.put("screenId", screenId);
                NetUtil.getInstance().asyncMtopRequest(context, api, version, false, req.toString(), new MtopCallback.MtopFinishListener() {
                    @Override
                    public void onFinished(MtopFinishEvent event, Object context) {
                        // Appends rather than replaces; the header lands after any text already in
                        // the buffer.
                        log("获取静态信息结果:", true);
                        MtopResponse res = event.getMtopResponse();
                        // There is no early return here, so after the failure line the data is
                        // still extracted and either printed or replaced by "error".
                        if (res.isNetworkError()) {
                            log("requestInformation fail!code:" + res.getRetCode() + ",msg:" + res.getRetMsg(), false);
                        }
                        JSONObject jobj = NetUtil.getMtopData(res);
                        if (jobj != null) log(jobj.toString(), false);
                        else log("error", false);
                        resetLog();
                    }
                });
            }
        });
        addButton("获取排期信息测试", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String screenId = DataUtil.getScreenId(context);
                String api = "mtop.1688.ymarket.ScreenInfoService.getScheduleDetailByScreenId";
                String version = "1.0";
                JSONObject req = new JSONObject();
                req.put("screenId", screenId);
                NetUtil.getInstance().asyncMtopRequest(context, api, version, false, req.toString(), new MtopCallback.MtopFinishListener() {
                    @Override
                    public void onFinished(MtopFinishEvent event, Object context) {
                        log("获取排期信息结果:", true);
                        MtopResponse res = event.getMtopResponse();
                        if (res.isNetworkError()) {
                            log("requestScheduleTime fail!code:" + res.getRetCode() + ",msg:" + res.getRetMsg(), false);
                            resetLog();
                        } else {
                            // Writes the raw response body to logcat, decoded as a String with the
                            // platform default charset, in addition to the parsed form logged
                            // below.
                            Log.d("MTOP TEST", "code:" + res.getRetCode() + ",msg" + res.getRetMsg() + ",data:" + new String(res.getBytedata()));
                            JSONObject jobj = NetUtil.getMtopData(res);
                            if (jobj == null) {
                                log("出错", false);
                                resetLog();
                            } else {
                                log("response:" + jobj.toString(), false);
                                JSONArray schedules = JsonUtil.getJSONArray(jobj, "schedules");
                                // A response without a schedules array is treated as empty, so
                                // only the response and servicetime lines are printed.
                                if (schedules == null) schedules = new JSONArray();
                                long lastservicetime = ConfigData.getInstance().getConfigLong("serviceTime", 0);
                                long lastclienttime = ConfigData.getInstance().getConfigLong("clientTime", 0);
                                long clienttime = System.currentTimeMillis();
                                // Same estimate as the "list local info" button, recomputed at
                                // response time rather than at click time.
                                long servicetime = clienttime + lastservicetime - lastclienttime;
                                log("servicetime:" + servicetime, false);
                                for (int i = 0; i < schedules.size(); i++) {
                                    JSONObject item = schedules.getJSONObject(i);
                                    long btime = JsonUtil.getLong(item, "beginTime");
                                    long etime = JsonUtil.getLong(item, "endTime");
                                    String itemurl = JsonUtil.getString(item, "url");
                                    btime = DataUtil.conVersionSecheduleTime(servicetime, btime);
                                    etime = DataUtil.conVersionSecheduleTime(servicetime, etime);
                                    String sbtime = DataUtil.getTimeDate(btime);
                                    String setime = DataUtil.getTimeDate(etime);
                                    log("begin:" + sbtime + "+,end:" + setime + ",url:" + itemurl, false);
                                }
                                resetLog();
                            }
                        }
                    }
                });
            }
        });
        addButton("打出屏幕信息", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Point point = new Point();
                // getRealSize reports the full display size without subtracting system
                // decorations, so it can exceed the app's usable area.
                context.getWindowManager().getDefaultDisplay().getRealSize(point);
                DisplayMetrics dm = context.getResources().getDisplayMetrics();

                log("getRealSize x:" + point.x + ",y:" + point.y, false);
                log("getDisplayMetrics x:" + dm.xdpi + ",y:" + dm.ydpi, false);
                float[] size = new float[]{0, 0};
                // Pixels divided by dots per inch gives physical size in inches; for example, 1920
                // px at 160 dpi is 12.0. Each axis divides by its own dpi.
                size[0] = point.x / dm.xdpi;
                size[1] = point.y / dm.ydpi;
                // Nothing in this handler clears the buffer first, so these lines are appended
                // under earlier output.
                log("计算值 x:" + size[0] + ",y:" + size[1], false);
                resetLog();
            }
        });
        addButton("打出webview状态", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearlog();
                log("当前url:" + SHSManager.webViewActivity.getLasturl(), false);
                // A status other than DONE, FAIL or LOADING logs nothing after the URL line.
                WebViewActivity.LOAD_STATUS status = SHSManager.webViewActivity.getLoadStatus();
                if (status == WebViewActivity.LOAD_STATUS.DONE) {
                    log("DONE", false);
                } else if (status == WebViewActivity.LOAD_STATUS.FAIL) {
                    log("FAIL", false);
                } else if (status == WebViewActivity.LOAD_STATUS.LOADING) {
                    log("LOADING", false);
                }
                resetLog();
            }
        });

        addButton("触发当前页面事件", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a JS event named ShsDebugEvent with an empty payload through the page's
                // jsbridge; there is no result to show, so nothing is logged.
                SHSManager.webViewActivity.webview.getJsbridge().fireJs("ShsDebugEvent", "");
            }
        });

        addButton("检测版本是否已下载好", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearlog();
                String filePath = UpdateUtil.getInstance().getPath(context);
                filePath = UpdateUtils.decode(filePath);
                Uri uri = Uri.parse(filePath);
                String path = uri.getPath();
                File file = new File(path);
                if (file != null && file.exists()) {
                    log("file exist", false);
                    log("filesize:" + file.length(), false);
                } else {
                    log("file not exist", false);
                }
                // The decoded path is logged in both branches so a "not exist" result can be
                // checked against the expected location.
                log("filePath:" + filePath, false);

                resetLog();
            }
        });
        addButton("删除已下载", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path is taken as UpdateUtil returns it and parsed directly as a Uri;
                // delete()'s boolean result is ignored and nothing is logged.
                String filePath = UpdateUtil.getInstance().getPath(context);
                Uri uri = Uri.parse(filePath);
                String path = uri.getPath();
                File file = new File(path);
                if (file != null && file.exists()) {
                    file.delete();
                }
            }
        });
        addButton("检查更新(如存在则安装)", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three checkUpdate buttons differ only in the two boolean flags: false/false
                // here, true/false and true/true below.
                UpdateUtil.getInstance().checkUpdate(context, false, false);
            }
        });
        addButton("检查更新(不安装)", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateUtil.getInstance().checkUpdate(context, true, false);
            }
        });

        addButton("检查更新(强制重新下载)", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateUtil.getInstance().checkUpdate(context, true, true);
            }
        });

        addButton("检查安装", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the install step to UpdateUtil's default handling; any messages come back
                // through logv while the panel is registered.
                UpdateUtil.getInstance().defaultInstall(context);
            }
        });

    }

    public void clearlog() {
        // Replaces the buffer with an empty string without refreshing the view, so the next log(…,
        // false) call yields text starting with a newline, e.g. "" then "a" gives "\na".
        log("", true);
    }

    /**
     * Synchronized so the UI thread, network callbacks and UpdateUtil can log concurrently without
     * losing appends, since += reads and then writes logstr.
     */
    public synchronized void log(String text, boolean clear) {
        // clear=true discards everything accumulated so far; otherwise each text goes on a new
        // line, e.g. "x" then "y" gives "x\ny".
        if (clear) logstr = text;
        else logstr += "\n" + text;
    }

    public void resetLog() {
        // post() queues the update on the UI thread, so this may be called from callback threads;
        // the Runnable reads logstr when it runs, so log calls made before then are included.
        tvlog.post(new Runnable() {
            @Override
            public void run() {
                tvlog.setText(logstr);
            }
        });
    }

    @Override
    public void logv(String text) {
        // Appends each update message and refreshes at once, so progress is visible without
        // pressing any button.
        log(text, false);
        resetLog();
    }
}
