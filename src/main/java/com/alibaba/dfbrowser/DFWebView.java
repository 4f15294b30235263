/*
 * A UC-based web view that adds a script bridge, URL routers and browse listeners. init must run
 * before the view is used: it sets the page and chrome clients, creates the bridge and lists, and
 * applies settings. Every load passes through the routers first; the first router that claims a
 * url stops the load. finish loads a blank page, clears the listeners and lets the bridge and each
 * client drop their reference to this view.
 */
package com.alibaba.dfbrowser;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.taobao.windvane.extra.uc.WVUCWebView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.alibaba.dfbrowser.systemplugins.SystemPlugin;
import com.uc.webview.export.WebSettings;
import com.uc.webview.export.extension.UCCore;
import com.uc.webview.export.extension.UCExtension;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DFWebView extends WVUCWebView {
    public DFJsBridge jsbridge;
    private List<DFRouter> routerlist;
    private List<DFBrowseListener> listenerlist;
    public DFWebChromeClient jsclient;
    public DFWebViewClient client;
    private Activity context;
    private boolean isLoaded;
    DFUCClient ucclient;


    /**
     * Every load that is not a script url resets this to false; this class never sets it to true
     * itself.
     */
    private boolean doneWithJs = false;

    public boolean isDoneWithJs() {
        return doneWithJs;
    }

    public void setDoneWithJs(boolean doneWithJs) {
        this.doneWithJs = doneWithJs;
    }

    public DFWebView(Context context) {
        super(context);
    }

    public DFWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Uses the default page and chrome clients, each bound to this view.
     */
    public void init() {
        init(new DFWebViewClient(this), new DFWebChromeClient(this));
    }

    public void finish() {
        // about:blank still passes through the routers, which are not cleared here. Once the
        // listeners are cleared and each helper has dropped its view, later page and response
        // callbacks reach no listener.
        context = null;
        loadUrl("about:blank");
        if (listenerlist != null) {
            listenerlist.clear();
        }
        if (jsbridge != null) {
            jsbridge.finish();
        }

        if (client != null) {
            client.finish();
        }
        if (jsclient != null) {
            jsclient.finish();
        }

        if (ucclient != null) {
            ucclient.finish();
        }

    }

    public void init(DFWebViewClient client, DFWebChromeClient jsclient) {
        // The view must have been created with an Activity context, otherwise this cast throws
        // ClassCastException.
        context = (Activity) getContext();
        this.client = client;
        this.jsclient = jsclient;
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        setWebViewClient(client);
        setWebChromeClient(jsclient);
        // The bridge must exist before SystemPlugin is registered at the end, since the plugin
        // constructor reads getJsbridge().
        jsbridge = new DFJsBridge(this);
        routerlist = new ArrayList<DFRouter>();
        listenerlist = new ArrayList<DFBrowseListener>();

        WebSettings settings = this.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(true);
        settings.setSupportZoom(false);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(false);

        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setSavePassword(false);
        }
        // The file-url access setters exist only from API 16, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setAllowFileAccessFromFileURLs(false);
        }

        ucclient = new DFUCClient();
        ucclient.init(this);
        UCExtension ucExtension = getUCExtension();
        // With no UC extension, the UC client is not attached, so listeners receive no HTTP codes.
        if (ucExtension != null) {
            ucExtension.setClient(ucclient);
        }
        jsbridge.setWingPlugin(new SystemPlugin(this));
    }

    public static void ucInstall(Context context,String ucKey,String sopath) {
        // Creates a "UC" folder inside the app's private "lib" directory if it is missing, then
        // turns on UC core logging.
        File dexDir = new File(context.getApplicationContext().getDir("lib", Context.MODE_PRIVATE), "UC");
        if(!dexDir.exists()) {
            dexDir.mkdirs();
            Log.d("OUTPATH","dexPath:" +dexDir.getAbsolutePath());
        }

        UCCore.setPrintLog(true);
        context.getApplicationContext();
    }

    public DFJsBridge getJsbridge() {
        return this.jsbridge;
    }

    public void addRouter(DFRouter wr) {
        routerlist.add(wr);
    }
    public void removeRouter(DFRouter wr) { routerlist.remove(wr);}

    public void addBrowseListener(DFBrowseListener lis) {
        listenerlist.add(lis);
    }

    public void removeBrowseListener(DFBrowseListener lis) {
        listenerlist.remove(lis);
    }

    public List<DFBrowseListener> getBrowseListenerList() {
        return this.listenerlist;
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        setDoneWithJs(false);
        for (DFRouter wr : routerlist) {
            if (wr.onUrlRoute(url)) {
                return;
            }
        }
        // Stopping the current load first means the new url replaces a page still loading.
        stopLoading();
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Override
    public void loadUrl(String url) {
        Log.i("DFWebView", "load " + url);
        Log.i("DFWebView", "load " + toString());
        // A javascript: url only runs script in the page that is loaded: it neither stops that
        // page nor ends its readiness.
        boolean script = url != null && url.startsWith("javascript:");
        if (!script) setDoneWithJs(false);
        // Before init the list is null, and the url then loads directly.
        if (this.routerlist != null) {
            for (DFRouter wr : this.routerlist) {
                if (wr.onUrlRoute(url)) {
                    return;
                }
            }
        }

        if (!script) stopLoading();
        Log.i("DFWebView", "url :" + url);
        super.loadUrl(url);
    }

    public void loadUrlOnMainThread(final String url) {
        // Posting keeps loadUrl on the UI thread. View.getHandler returns null when the view is
        // not attached, so the view must be attached first.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                loadUrl(url);
            }
        });
    }

    public void loadJsDone(){
    }
}
