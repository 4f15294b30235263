/*
 * Drives WebViewActivity's load status by calling the WebViewClient installed on its platform
 * WebView directly. setUp plants a file in the cache directory and builds the activity with a URL
 * extra. The tests check the URL actually loaded, that the cache was cleared, and which callbacks
 * move the status from LOADING to DONE or FAIL.
 */
package com.alibaba.superhundredscreen.shswork.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.superhundredscreen.shswork.manager.SHSManager;
import com.alibaba.superhundredscreen.shswork.view.WebViewActivity.LOAD_STATUS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

import standin.MainFrameRequest;
import standin.Pump;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private static final String URL = "https://venue.example/page?shop=d081d94ce2ee4e87bc2998fda7e771f1";
    private static final String LOADED = "https://venue.example/page?shop=daxiangcheng";

    private File cached;
    private WebViewActivity page;
    private WebView platform;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        SHSManager.webViewActivity = null;
        cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "old-page.cache");
        // The first test expects this file to be gone, which shows the activity cleared the cache
        // on start.
        cached.createNewFile();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra(WebViewActivity.URL, URL);
        page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The platform WebView is the first child of the activity's webview container, and its
        // shadow exposes the client the activity set.
        platform = (WebView) page.webview.getChildAt(0);
        client = shadowOf(platform).getWebViewClient();
    }

    @Test
    public void loadsTheConvertedUrlOnAClearedCacheAndIsDoneWhenItFinishes() {
        assertFalse(cached.exists());
        assertEquals(LOADED, shadowOf(platform).getLastLoadedUrl());
        assertEquals(URL, page.getLasturl());
        assertEquals(LOAD_STATUS.LOADING, page.getLoadStatus());
        // Finishing on the http form of the loaded URL still counts as done.
        client.onPageFinished(platform, LOADED.replace("https:", "http:"));
        assertEquals(LOAD_STATUS.DONE, page.getLoadStatus());
    }

    @Test
    public void errorsBadStatusAndRedirectsFail() {
        client.onReceivedError(platform, -6, "refused", LOADED);
        client.onPageFinished(platform, LOADED);
        assertEquals(LOAD_STATUS.FAIL, page.getLoadStatus());

        // Each later block calls loadUrl first, so a fresh load starts before the next kind of
        // failure is tried.
        page.loadUrl(URL);
        client.onReceivedHttpError(platform, new MainFrameRequest(LOADED),
                new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", Collections.emptyMap(), null));
        client.onPageFinished(platform, LOADED);
        assertEquals(LOAD_STATUS.FAIL, page.getLoadStatus());

        page.loadUrl(URL);
        // Finishing on a URL other than the one loaded counts as a failure.
        client.onPageFinished(platform, "https://venue.example/login");
        assertEquals(LOAD_STATUS.FAIL, page.getLoadStatus());
    }

    @Test
    public void aLoadThatDoesNotFinishInSixtySecondsFails() {
        // No finish callback is sent, and Pump allows 70 s of real time, ten beyond the
        // sixty-second limit, for the status to turn FAIL.
        Pump.until("time-out", 70000, () -> page.getLoadStatus() == LOAD_STATUS.FAIL);
    }
}
