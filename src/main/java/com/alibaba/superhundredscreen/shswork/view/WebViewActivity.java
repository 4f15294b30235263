/*
 * Shows one full-screen DFWebView page for the URL passed in the launching Intent and tracks
 * whether that load succeeded. loadUrl clears the cache, rewrites the URL, starts the load, sets
 * LOADING, shows the loading view and arms a 60-second timer. The inner browse listener then
 * settles the status to DONE or FAIL from the page-finished, error and HTTP-code callbacks, and
 * the timer forces FAIL if the page has not finished in time. The status, error flag and timer are
 * shared by loadUrl, the listener and the timer thread, and view changes are posted to a
 * main-thread handler.
 */
package com.alibaba.superhundredscreen.shswork.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.dfbrowser.DFBrowseListener;
import com.alibaba.dfbrowser.DFWebView;
import com.alibaba.superhundredscreen.shswork.data.DataCleanManager;
import com.alibaba.superhundredscreen.shswork.manager.SHSManager;
import com.uc.webview.export.WebSettings;
import com.uc.webview.export.WebView;

import java.util.Timer;
import java.util.TimerTask;

public class WebViewActivity extends Activity {
    private Context context;

    public DFWebView webview;
    public ViewGroup rootlayout;

    /**
     * The rewritten URL that was actually sent to the webview; refresh reloads it and
     * onPageFinished compares the finished URL against it.
     */
    private String lastLoadUrl = "";
    private String lastConfigUrl = ""; // 最近一次调用方传入的url

    private WorkBrowserListener listener;


    /**
     * 60 * 1000 = 60000 ms before a load that has not finished is marked FAIL.
     */
    private static final int TIMEOUTTIME = 60 * 1000; //超时时间

    public enum LOAD_STATUS {
        LOADING,
        DONE,
        FAIL
    }

    /**
     * Starts as FAIL, so a status query before any load reports failure rather than DONE.
     */
    private LOAD_STATUS load_status = LOAD_STATUS.FAIL;

    /**
     * Set by an error callback, a non-200 HTTP code or the timeout, and cleared by each loadUrl;
     * onPageFinished reads it so that a page that finishes after an error still ends as FAIL.
     */
    private boolean loadhaserror = false;

    /**
     * Built on the main looper so that work started from the Timer's background thread reaches the
     * views on the UI thread.
     */
    private Handler handler;

    private View loadingView;
    ImageView iv_loading;
    /**
     * One Timer per load: loadUrl replaces it, and finish, page-finish and errors cancel it.
     */
    private Timer timer = null;


    public static final String URL = "url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // Static reference other code uses to reach this page; onDestroy clears it only while it
        // still points here.
        SHSManager.webViewActivity = this;

        rootlayout = new LinearLayout(context);
        setContentView(rootlayout);

        handler = new Handler(context.getMainLooper());
        webview = new DFWebView(context);

        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // 不使用缓存
        webview.init(); // 注意，这里要调用init

        listener = new WorkBrowserListener(webview);
        webview.addBrowseListener(listener);

        rootlayout.addView(webview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // If the extra is absent this is null; convertUrl returns null unchanged and it is passed
        // on to the webview as is.
        String url=getIntent().getStringExtra(URL);

        loadUrl(url);
    }

    @Override
    public void finish() {
        // The timer is cancelled so a pending timeout does not fire after teardown, and nulling
        // webview makes the already posted runnables, which check webview != null, do nothing.
        webview.finish();
        if (timer!=null) timer.cancel();
        webview=null;
        rootlayout=null;
        loadingView=null;
        super.finish();
    }

    // 清理 webview 缓存
    private void cleanCache(Context context) {
        DataCleanManager.defaultClearCache(context);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drop the static reference only while it is still this activity: a page that replaced it
        // was created before this one is destroyed and stays reachable through SHSManager.
        if (SHSManager.webViewActivity == this) SHSManager.webViewActivity =null;
    }


    /**
     * Returns null or empty input unchanged; otherwise String.replace swaps every occurrence of
     * the fixed token for the fixed replacement, so a URL holding the token twice has both
     * replaced.
     */
    private String convertUrl(String url) {
        String realUrl = url;
        if (!TextUtils.isEmpty(url)) {
            if (realUrl.contains("d081d94ce2ee4e87bc2998fda7e771f1")) {
                realUrl = realUrl.replace("d081d94ce2ee4e87bc2998fda7e771f1", "daxiangcheng");
            }
        }
        return realUrl;
    }


    public void loadUrl(String url) {

        // 清理 cache
        lastConfigUrl = url;
        // The cache is wiped before every load, on top of the LOAD_NO_CACHE setting made in
        // onCreate.
        if (webview != null) cleanCache(webview.getContext());
        Log.d("WebViewFragment", "loadUrl:" + url);

        if (webview != null) {
            webview.stopLoading();
            // The caller's URL stays in lastConfigUrl and the rewritten one goes here, so
            // getLasturl and the finish comparison see different strings when the token was
            // present.
            lastLoadUrl = convertUrl(url);
            webview.loadUrl(lastLoadUrl);
            load_status = LOAD_STATUS.LOADING; //处于加载状态
            loadhaserror = false;

            // Posted rather than called directly so that the view change runs on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    showLoading();
                }
            });

            // Cancelling the previous timer keeps a timeout armed by an earlier load from marking
            // this new one as FAIL.
            if (timer!=null) timer.cancel();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The timeout runs after a 60000 ms delay; the null check skips it
                            // when finish has already torn the page down.
                            if (webview!=null) {
                                Log.d("Webview timer", "loading time out");
                                webview.stopLoading();
                                load_status = LOAD_STATUS.FAIL;
                                dismissLoading();
                                loadhaserror = true;
                                timer.cancel();
                            }
                        }
                    });
                }
            },TIMEOUTTIME);

        }
    }

    /**
     * Reloads without resetting the status, error flag, timer or loading view, so getLoadStatus
     * keeps whatever the previous load left.
     */
    public void refresh() {
        if (webview != null) {
            webview.loadUrl(lastLoadUrl);
        }
    }

    /**
     * Returns the URL as the caller passed it, not the rewritten one.
     */
    public String getLasturl() {
        return lastConfigUrl;
    }

    public LOAD_STATUS getLoadStatus() {
        return load_status;
    }

    /**
     * Does nothing when loadingView is null; otherwise iv_loading must hold an AnimationDrawable
     * or the cast throws.
     */
    public void showLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            AnimationDrawable anidr = (AnimationDrawable) iv_loading.getDrawable();
            anidr.start();
        }
    }


    public void dismissLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the full loadUrl path, so it also clears the cache, resets the status and arms a new
     * timeout.
     */
    public void loadEmpty() {
        loadUrl("about:blank");
    }

    public boolean isDoneWithJs() {
        // Needs a live webview; after finish the field is null.
        return webview.isDoneWithJs();
    }

    private class WorkBrowserListener extends DFBrowseListener {
        public WorkBrowserListener(DFWebView wingwebview) {
            super(wingwebview);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("WebViewFragment", "onPageStarted:" + url);
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("WebViewFragment", "onPageFinished url:" + url);

            if (timer!=null) timer.cancel();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (webview != null) {
                        dismissLoading();
                    }
                }
            });

            String requestedUrl = lastLoadUrl;
            String finishedUrl = url;

            // 比较前统一为 https:，忽略 http/https 的差别
            if(requestedUrl!=null){
                requestedUrl=requestedUrl.replace("http:","https:");
            }

            if(finishedUrl!=null){
                finishedUrl=finishedUrl.replace("http:","https:");
            }

            if (requestedUrl!=null && !requestedUrl.equals(finishedUrl)) { // 重定向时，这里就会不一样
                load_status = LOAD_STATUS.FAIL;
            } else {
                if (loadhaserror) {
                    load_status = LOAD_STATUS.FAIL; // 注意，onReceivedError 已标记出错时仍为失败
                } else {

                    load_status = LOAD_STATUS.DONE;
                }
            }
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            Log.d("WebViewFragment", "onReceivedError,errorCode:" + errorCode + ",failUrl:" + failingUrl);
            // Stops loading through both the callback's view and the webview field.
            webView.stopLoading();
            timer.cancel();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (webview != null) {
                        dismissLoading();
                    }
                }
            });
            loadhaserror = true; // 抓取到 加载出错
            load_status = LOAD_STATUS.FAIL;
            webview.stopLoading(); // 当有加载错误时，坚决主动放弃加载
        }

        @Override
        public void onReceivedHttpCode(String code) {
            Log.d("WebViewFragment", "onReceivedHttpCode,httpcode:" + code);
            // A null code also fails this check and counts as an error.
            if (!"200".equals(code)) {
                loadhaserror = true;
                load_status = LOAD_STATUS.FAIL;
                webview.stopLoading(); // 当 加载 http code有错误时，坚决主动放弃加载
            }

        }
    }
}
