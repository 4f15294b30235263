/*
 * Robolectric tests of DFWebView against the platform WebView it holds as its first child. setUp
 * builds the view in a live Activity, counts stopLoading calls through an override, and records
 * onPageFinished and onReceivedHttpCode in events. Tests drive the page side through the shadow's
 * clients: console lines prefixed wing: carry bridge calls into plugins, and results come back as
 * javascript: urls loaded into the platform view. The main looper is drained after each console
 * line because the bridge's handling is posted rather than run inline.
 */
package com.alibaba.dfbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.MainFrameRequest;
import standin.Pump;

@RunWith(RobolectricTestRunner.class)
public class DFWebViewTest {
    private DFWebView webview;
    private WebView platform;
    private final List<String> events = new ArrayList<>();
    private int stops;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Anonymous subclass so a test can check that stopLoading is never called while bridge
        // javascript is loaded; stops is reset just before that check.
        webview = new DFWebView(activity) {
            @Override
            public void stopLoading() {
                stops++;
                super.stopLoading();
            }
        };
        webview.init();
        // Read after init, which the tests rely on to have added the platform WebView as child 0;
        // every shadow lookup below goes through it.
        platform = (WebView) webview.getChildAt(0);
        webview.addBrowseListener(new DFBrowseListener(webview) {
            @Override
            public void onPageFinished(com.uc.webview.export.WebView view, String url) {
                events.add("finished " + url);
            }

            @Override
            public void onReceivedHttpCode(String code) {
                events.add("http " + code);
            }
        });
    }

    private ShadowWebView platformShadow() {
        return shadowOf(platform);
    }

    /**
     * Feeds a console line through the chrome client, the route the page's bridge messages take,
     * then drains main-looper tasks so posted handling has run before any assertion.
     */
    private void console(String message) {
        platformShadow().getWebChromeClient().onConsoleMessage(
                new ConsoleMessage(message, "page.html", 1, ConsoleMessage.MessageLevel.LOG));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a bridge message as the page sends it: wing:, then JSON with callback id 7, the
     * plugin in className and the method in the field spelled mothedName. The params value p1 it's
     * "100%25" holds a quote, an apostrophe and a percent escape, so the assertions show how each
     * is escaped in the javascript sent back.
     */
    private static String wing(String method, String plugin) {
        return "wing:{\"callbackId\":\"7\",\"className\":\"" + plugin + "\",\"mothedName\":\"" + method
                + "\",\"params\":\"p1 it's \\\"100%25\\\"\"}";
    }

    @Test
    public void loadReachesThePlatformAndPageFinishedReachesTheListener() {
        // Set before loadUrl so the shadow fires the client's page callbacks for this load.
        platformShadow().performSuccessfulPageLoadClientCallbacks();
        webview.loadUrl("https://venue.example/a.html");
        assertEquals("https://venue.example/a.html", platformShadow().getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("finished https://venue.example/a.html"), events);
    }

    @Test
    public void loadPageDoneMarksThePageDoneWithJs() {
        webview.loadUrl("https://venue.example/a.html");
        assertFalse(webview.isDoneWithJs());
        console(wing("loadPageDone", "SystemPlugin"));
        assertTrue(webview.isDoneWithJs());
    }

    @Test
    public void firedEventsAndCallbacksAreLoadedAsJavascriptWithoutStoppingThePage() {
        webview.loadUrl("https://venue.example/a.html");
        stops = 0;
        console(wing("testFireEvent", "SystemPlugin"));
        assertEquals("javascript:HB.fireEvent(\"testEventName\",\"p1 it's \\\"100\\u002525\\\"\")",
                platformShadow().getLastLoadedUrl());
        console(wing("testCallback", "SystemPlugin"));
        // The callback reply arrives asynchronously, so the test polls; the second argument is the
        // boolean result, single-quoted.
        Pump.until("callback", () -> "javascript:window.HB.fireCallback(\"7\",'false',\"p1 it's \\\"100\\u002525\\\"\")"
                .equals(platformShadow().getLastLoadedUrl()));
        assertEquals(0, stops);
    }

    @Test
    public void messagesAndCallbacksAfterFinishAreDropped() {
        DFJsBridge bridge = webview.getJsbridge();
        // substring(5) strips the five characters of wing:, handing the JSON straight to the
        // bridge without the console route.
        bridge.jsExecuteEvent(wing("testFireEvent", "SystemPlugin").substring(5));
        webview.finish();
        shadowOf(Looper.getMainLooper()).idle();
        // After finish, callBackJs returns false and the view was blanked to about:blank, so the
        // event posted before finish did not load after it.
        assertFalse(bridge.callBackJs("7", true, "late"));
        assertEquals("about:blank", platformShadow().getLastLoadedUrl());
    }

    @Test
    public void unknownPluginsAndPlainConsoleLinesChangeNothing() {
        webview.loadUrl("https://venue.example/a.html");
        // An unknown plugin and a line without the wing: prefix both leave the page state and the
        // last loaded url unchanged.
        console(wing("loadPageDone", "NoSuchPlugin"));
        console("{\"callbackId\":\"7\",\"className\":\"SystemPlugin\",\"mothedName\":\"loadPageDone\"}");
        assertFalse(webview.isDoneWithJs());
        assertEquals("https://venue.example/a.html", platformShadow().getLastLoadedUrl());
    }

    @Test
    public void mainFrameHttpStatusReachesTheListener() {
        // The request is for the main frame; the listener gets its status 404 as the string code.
        platformShadow().getWebViewClient().onReceivedHttpError(platform, new MainFrameRequest("https://venue.example/a.html"),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Collections.emptyMap(), null));
        assertEquals(List.of("http 404"), events);
    }
}
