/*
 * Dispatches JavaScript bridge calls by function name: "Toast" shows params as a long toast,
 * "testCallback" waits three seconds on a new thread and then hands params back through the
 * callback, "testFireEvent" fires a JS event named "testEventName" carrying params, and
 * "loadPageDone" marks the web view as ready for JS communication. Unrecognised names do nothing,
 * but callPlugin still returns true on every path.
 */
package com.alibaba.dfbrowser.systemplugins;

import android.widget.Toast;

import com.alibaba.dfbrowser.DFJsPlugin;
import com.alibaba.dfbrowser.DFPluginCallback;
import com.alibaba.dfbrowser.DFWebView;

/**
 * 用来测试的插件
 *
 */
public class SystemPlugin extends DFJsPlugin {

    public SystemPlugin(DFWebView dfwebview) {
        super(dfwebview);
    }

    @Override
    public String getPluginName() {

        return "SystemPlugin";
    }

    @Override
    public boolean callPlugin(final DFPluginCallback callback,
                              String functionName, final String params) {
        // The constant is compared first, so a null functionName matches no branch instead of
        // throwing.
        if ("Toast".equals(functionName)) {
            Toast.makeText(dfwebview.getContext(), params, Toast.LENGTH_LONG)
                    .show();
        }

        else if ("testCallback".equals(functionName)) {
            // The callback is invoked on this background thread, not the thread that called the
            // plugin.
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged, so the callback still fires, just earlier
                        // than three seconds.
                        e.printStackTrace();
                    }
                    callback.callback(false, params);
                }
            });
            thread.start();
        } else if ("testFireEvent".equals(functionName)) {
            dfjsbridge.fireJs("testEventName", params);
        }

        // 表示页面已经加载完毕，可以开始和页面通信。
        else if ("loadPageDone".equals(functionName)) {
            dfwebview.setDoneWithJs(true);
        }
        return true;
    }

}
