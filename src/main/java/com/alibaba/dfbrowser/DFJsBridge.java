/*
 * Carries messages from page script to native plugins and sends script back into the web view, all
 * on the main thread. jsExecuteEvent, fireJs and callBackJs each wrap their work in an event and
 * place it on a queue that holds at most 20. Each offer also posts a message to a main-looper
 * handler, which drains the queue in order. A plugin event parses its JSON, finds the plugin by
 * name and calls it with a DFPluginCallback, whose answer comes back through callBackJs. After
 * finish, startEvent returns false and nothing more is queued.
 */
package com.alibaba.dfbrowser;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class DFJsBridge {
    /**
     * Plugins are keyed by getPluginName(), so registering a second plugin with the same name
     * replaces the first.
     */
    private Map<String, DFJsPlugin> pluginmap;
    private DFWebView wingwebview;
    private Handler handler;
    private Queue<QueueEvent> eventQueue;
    public DFJsBridge(DFWebView wingwebview) {
        this.wingwebview = wingwebview;
        pluginmap = new HashMap<String, DFJsPlugin>();
        // The main looper makes events run on the UI thread, whatever thread queued them. One
        // message drains every queued event, so a later message may find the queue already empty.
        handler = new Handler(wingwebview.getContext().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The null check covers messages still pending when finish nulls the queue: they
                // then run nothing.
                while (eventQueue != null && !eventQueue.isEmpty()) {
                    QueueEvent event = eventQueue.poll();
                    event.runEvent();
                }

            }
        };
        // With 20 events waiting, further offers fail until the handler drains the queue.
        eventQueue = new ArrayBlockingQueue<QueueEvent>(20);
    }

    /**
     * After this, setWingPlugin and removeWingPlugin must not be called, since pluginmap is null.
     */
    public void finish() {
        handler = null;
        wingwebview = null;
        pluginmap.clear();
        pluginmap = null;
        eventQueue.clear();
        eventQueue = null;
    }

    public void setWingPlugin(DFJsPlugin wingPlugin) {
        pluginmap.put(wingPlugin.getPluginName(), wingPlugin);
    }

    public void removeWingPlugin(String wingPluginName) {
        pluginmap.remove(wingPluginName);
    }

    private abstract class QueueEvent{
        public abstract void runEvent();
    }
    /**
     * The message is sent even when the offer fails, so events already queued still drain. Returns
     * false when the queue is full or the bridge is finished.
     */
    private boolean startEvent(QueueEvent event) {
        if (eventQueue == null) return false; // finished: nothing is delivered any more
        boolean ret = eventQueue.offer(event);
        handler.sendEmptyMessage(0);
        if(!ret) {
            Log.e("DFJsBridge","too many plugin is running,excute fail");
        }
        return ret;
    }

    public boolean jsExecuteEvent(String msg) {
        PluginEvent event = new PluginEvent(msg);
        return startEvent(event);
    }
    private class PluginEvent extends QueueEvent{
        String msg;
        PluginEvent(String msg) {
            this.msg = msg;
        }

        @Override
        public void runEvent() {
            String callbackid;
            String pluginName;
            String mothedName;
            String params;
            try{
                // A malformed message or any missing key drops the call silently, and no callback
                // reaches the page.
                JSONObject jobj = new JSONObject(msg);
                callbackid = jobj.getString("callbackId");
                pluginName = jobj.getString("className");
                mothedName = jobj.getString("mothedName");
                params = jobj.getString("params");
            }catch (JSONException e ) {
                return;
            }
            runPlugin(callbackid, pluginName,mothedName,params);
        }
    }


    /**
     * A missing or "undefined" name is only logged; the lookup still runs, and with no match the
     * result is "false". Otherwise the result is the plugin's boolean as text.
     */
    private String runPlugin(String callbackid,String pluginName, String funname, String params) {

        if (pluginName == null || pluginName.length() == 0||"undefined".equals(pluginName)) {
            Log.e("WingBrowse","call native plugin err:no plugin name");
        }
        String ret;
        DFJsPlugin plugin = pluginmap.get(pluginName);
        if (plugin != null) {
            // Each call gets its own callback object holding the callback id, so the plugin can
            // answer later.
            ret = "" + plugin.callPlugin(new DFPluginCallback(this, callbackid), funname, params);
        } else {
            Log.e("WingBrowse", "call native plugin err:no plugin "+pluginName+ "found!");
            ret = "false";
        }
        return ret;
    }

    public boolean fireJs(String eventName, String params) {
        // For example, fireJs("ready", "{}") queues javascript:HB.fireEvent("ready","{}").
        String js = "javascript:HB.fireEvent(" + jsString(eventName) + "," + jsString(params) + ")";
        QueueEvent qe = new JSFireEvent(js);
        return startEvent(qe);
    }

    public boolean callBackJs(String callbackId, boolean success, String result) {
        boolean ret = true;
        // A callback id of "0" means no answer is expected; the method then returns true without
        // queueing anything. For example, callBackJs("7", true, "ok") queues
        // javascript:window.HB.fireCallback("7",'true',"ok"), where success goes in as a quoted
        // string.
        if(!"0".equals(callbackId)) {
            String js = "javascript:window.HB.fireCallback(" + jsString(callbackId) + ",'" + success + "'," + jsString(result) + ")";
            QueueEvent qe = new JSFireEvent(js);
            ret = startEvent(qe);
        }
        return ret;
    }
    /**
     * The value as a script string literal. '%' is written as an escape too, since a javascript:
     * url may be percent-decoded before it runs.
     */
    private static String jsString(String value) {
        // String.valueOf turns null into the text "null". JSONObject.quote escapes quotes,
        // backslashes and control characters.
        return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
    }

    private class JSFireEvent extends QueueEvent{
        String js;
        public JSFireEvent(String js) {
            this.js = js;
        }
        @Override
        public void runEvent() {
            wingwebview.loadUrl(js);
        }
    }
}
