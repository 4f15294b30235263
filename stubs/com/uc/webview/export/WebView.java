/*
 * Plain stand-in for the UC web view (a renderer, not rebuilt here): a view that holds the platform
 * android.webkit.WebView and hands loads, stopLoading and the settings on to it. The platform
 * view's page start, page finish and main-frame error reach the WebViewClient that is set, its
 * main-frame http error status reaches the UCClient under "httpcode", and its console messages and
 * alerts reach the WebChromeClient. loadUrl and stopLoading may come from any thread, as the app's
 * polling thread calls them: off the platform view's thread (the main looper) they are posted to it,
 * on it they run at once.
 */
package com.uc.webview.export;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import com.uc.webview.export.extension.UCExtension;

import java.util.HashMap;
import java.util.Map;

public class WebView extends FrameLayout {
    private final android.webkit.WebView platform;
    private final WebSettings settings;
    private final UCExtension extension = new UCExtension();
    private final Handler viewThread = new Handler(Looper.getMainLooper());
    private WebViewClient client = new WebViewClient();
    private WebChromeClient chromeClient = new WebChromeClient();

    public WebView(Context context) {
        this(context, null);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        platform = new android.webkit.WebView(context);
        settings = new WebSettings(platform.getSettings());
        addView(platform, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        platform.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
                client.onPageStarted(WebView.this, url, favicon);
            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                client.onPageFinished(WebView.this, url);
            }

            @Override
            public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
                client.onReceivedError(WebView.this, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedHttpError(android.webkit.WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame() && extension.client != null) {
                    HashMap<String, String> dispatch = new HashMap<String, String>();
                    dispatch.put("httpcode", String.valueOf(response.getStatusCode()));
                    extension.client.onReceivedDispatchResponse(dispatch);
                }
            }
        });
        platform.setWebChromeClient(new android.webkit.WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return chromeClient.onConsoleMessage(consoleMessage);
            }

            @Override
            public boolean onJsAlert(android.webkit.WebView view, String url, String message, android.webkit.JsResult result) {
                return chromeClient.onJsAlert(WebView.this, url, message, new JsResult(result));
            }
        });
    }

    private void onViewThread(Runnable action) {
        if (Looper.myLooper() == viewThread.getLooper()) {
            action.run();
        } else {
            viewThread.post(action);
        }
    }

    public void loadUrl(final String url) {
        onViewThread(() -> platform.loadUrl(url));
    }

    public void loadUrl(final String url, final Map<String, String> additionalHttpHeaders) {
        onViewThread(() -> platform.loadUrl(url, additionalHttpHeaders));
    }

    public void stopLoading() {
        onViewThread(platform::stopLoading);
    }

    public WebSettings getSettings() {
        return settings;
    }

    public void setWebViewClient(WebViewClient client) {
        this.client = client;
    }

    public void setWebChromeClient(WebChromeClient chromeClient) {
        this.chromeClient = chromeClient;
    }

    public UCExtension getUCExtension() {
        return extension;
    }
}
