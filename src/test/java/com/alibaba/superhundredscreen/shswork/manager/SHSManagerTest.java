/*
 * Tests SHSManager as MainActivity runs it: which page it shows for each mix of connection state,
 * initialization, server time and schedule, how pushed status JSON triggers config fetches,
 * refreshes and page opens, the polling loop's recovery from a failed page, and the debug panel.
 * Most tests launch with the push loop quieted, then call receivePushData, updateConnectStatus and
 * statusUpdate themselves to act one pass at a time. Pages the manager opens are only recorded as
 * started intents; openStartedPage builds the WebViewActivity from that intent so its lifecycle
 * runs.
 */
package com.alibaba.superhundredscreen.shswork.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.superhundredscreen.shswork.R;
import com.alibaba.superhundredscreen.shswork.ScreenTestBase;
import com.alibaba.superhundredscreen.shswork.data.ConfigData;
import com.alibaba.superhundredscreen.shswork.data.DataUtil;
import com.alibaba.superhundredscreen.shswork.net.PushService;
import com.alibaba.superhundredscreen.shswork.view.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;

import mtopsdk.mtop.intf.Mtop;

import standin.Pump;
import standin.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class SHSManagerTest extends ScreenTestBase {
    /**
     * Screen info the backend serves for the offline page; each field is checked against a view in
     * screenInfoCommandFillsTheOfflinePage.
     */
    private static final String INFO = "\"screenInfo\":{\"siteName\":\"Hall C\",\"siteUrl\":\"https://venue.example/c\","
            + "\"floorName\":\"2F\",\"screenNo\":\"C-7\",\"screenArea\":\"East\"}";

    private TextView text(View page, int id) {
        return (TextView) page.findViewById(id);
    }

    /**
     * Waits for the manager to start an activity, checks it is WebViewActivity with the expected
     * URL extra, then creates it from that intent; the one-element array lets the lambda keep the
     * intent it polled.
     */
    private ActivityController<WebViewActivity> openStartedPage(String expectedUrl) {
        Intent[] next = new Intent[1];
        Pump.until("a page", () -> (next[0] = nextStarted()) != null);
        assertEquals(WebViewActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(expectedUrl, next[0].getStringExtra(WebViewActivity.URL));
        return Robolectric.buildActivity(WebViewActivity.class, next[0]).setup();
    }

    /**
     * Opens a page directly, without the manager, for tests that act on the current page.
     */
    private WebViewActivity openPage(String url) {
        Intent intent = new Intent(app, WebViewActivity.class).putExtra(WebViewActivity.URL, url);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void homePageQrCodeCarriesTheScreenId() throws Exception {
        launchMain(true);
        // With nothing initialized the pass shows the home page, whose QR holds the login url with
        // this device's screen id followed by the screen width.
        manager.statusUpdate();
        String url = decodeQr((ImageView) shownPage().findViewById(R.id.iv_qr));
        assertTrue(url, url.startsWith("http://mp.example/baiping-login/view.html?screenId="
                + DataUtil.getScreenId(app) + "&screenWidth="));
    }

    @Test
    public void noNetworkNoticeShowsWhileDisconnectedAndChangesAfterTenSeconds() throws Exception {
        launchMain(true);
        // While disconnected the notice's parent is shown with a loading text; ten seconds later
        // the text turns to a network-error message, and reconnecting hides it.
        manager.updateConnectStatus(false);
        manager.statusUpdate();
        idle();
        TextView notice = (TextView) main.get().findViewById(R.id.tv);
        assertEquals(View.VISIBLE, ((View) notice.getParent()).getVisibility());
        assertEquals("正在拼命加载中\n请稍候...", notice.getText().toString());
        // idleFor advances the main looper's clock, running the delayed task that switches the
        // text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("当前网络异常\n请检查网络", notice.getText().toString());

        manager.updateConnectStatus(true);
        manager.statusUpdate();
        idle();
        assertEquals(View.GONE, ((View) notice.getParent()).getVisibility());
    }

    @Test
    public void initializeThenUninitializeWipesTheConfigAndShowsHomeAgain() throws Exception {
        launchMain(true);
        manager.updateConnectStatus(true);
        // Initialized with nothing scheduled shows the offline page.
        manager.receivePushData("{\"isInitialize\":true}");
        ConfigData.getInstance().setConfig(DataUtil.SITENAME, "Hall C");
        manager.statusUpdate();
        View page = shownPage();
        assertSame(manager.offlinefragment.getView(), page);

        // Turning initialization off returns to the home page and wipes the saved config: after
        // reload the site name is gone and the stored flag reads false against a default of true.
        manager.receivePushData("{\"isInitialize\":false}");
        manager.statusUpdate();
        page = shownPage();
        assertSame(manager.homefragment.getView(), page);
        ConfigData.getInstance().loadConfig(app);
        assertNull(ConfigData.getInstance().getConfigString(DataUtil.SITENAME, null));
        assertEquals(false, ConfigData.getInstance().getConfigBoolean(DataUtil.ISINITALIZE, true));
    }

    @Test
    public void screenInfoCommandFillsTheOfflinePage() throws Exception {
        launchMain(true);
        backend = StandInBackend.start("{" + INFO + "}");
        manager.updateConnectStatus(true);
        // A screenModifiedTime of 3 triggers the screen-info fetch and is itself stored once the
        // fetch is applied, as the last assertion checks.
        manager.receivePushData("{\"isInitialize\":true,\"screenModifiedTime\":3}");
        manager.statusUpdate();
        View page = shownPage();
        // The title is the site name followed by a welcome suffix; the status reads 待排期 and the QR
        // holds siteUrl.
        Pump.until("screen info", () -> "Hall C欢迎您".contentEquals(text(page, R.id.tv_top).getText()));
        assertEquals("C-7", text(page, R.id.tv_screennote).getText().toString());
        assertEquals("East", text(page, R.id.tv_screenarea).getText().toString());
        assertEquals("待排期", text(page, R.id.tv_status).getText().toString());
        assertEquals("https://venue.example/c", decodeQr((ImageView) page.findViewById(R.id.iv_qr)));
        assertEquals(3, ConfigData.getInstance().getConfigLong(DataUtil.SCREENMODIFIEDTIME, 0));
    }

    @Test
    public void scheduleCommandOpensThePageCoveringNowElseTheScheduleUrl() throws Exception {
        // Minutes since midnight and a window from one minute before to two after now, clamped to
        // 0..1440, so now falls inside it. At 10:00, minute 600, the window is 599..602 and the
        // later entry runs 602..1440.
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int begin = Math.max(minute - 1, 0);
        int end = Math.min(minute + 2, 1440);
        // initialized in the state too, so that the status poll made at launch agrees with the pushes below
        backend = StandInBackend.start("{\"isInitialize\":true,\"schedule\":{\"url\":\"https://venue.example/default\",\"schedules\":["
                + "{\"url\":\"https://venue.example/later\",\"beginTime\":" + end + ",\"endTime\":1440},"
                + "{\"url\":\"https://venue.example/now\",\"beginTime\":" + begin + ",\"endTime\":" + end + "}]}}");
        launchMain(true);
        manager.updateConnectStatus(true);
        // A new scheduleModifiedTime makes the manager fetch the schedule; polling the stored time
        // tells when the fetch has been applied.
        manager.receivePushData("{\"isInitialize\":true,\"scheduleModifiedTime\":5}");
        Pump.until("schedule", () -> ConfigData.getInstance().getConfigLong(DataUtil.SECHEDULEMODIFIEDTIME, 0) == 5);
        // The test waits for server time too; the unsynced-time test shows no page opens while it
        // is 0.
        Pump.until("server time", () -> ConfigData.getInstance().getConfigLong(DataUtil.SERVICETIME, 0) != 0);
        manager.statusUpdate();
        idle();
        // The entry covering now wins over the later entry and the default url, though it is
        // listed second.
        openStartedPage("https://venue.example/now");

        // With no schedules left, the new modified time 6 makes the default url the page to open.
        backend.write("{\"isInitialize\":true,\"schedule\":{\"url\":\"https://venue.example/default\",\"schedules\":[]}}");
        manager.receivePushData("{\"isInitialize\":true,\"scheduleModifiedTime\":6}");
        Pump.until("schedule", () -> ConfigData.getInstance().getConfigLong(DataUtil.SECHEDULEMODIFIEDTIME, 0) == 6);
        manager.statusUpdate();
        idle();
        openStartedPage("https://venue.example/default");
    }

    @Test
    public void unsyncedServerTimeShowsTheOfflinePageUntilTheTimeIsFetched() throws Exception {
        // No server at the gateway, so server time cannot be fetched while SERVICETIME is 0.
        System.setProperty(Mtop.GATEWAY_SETTING, "http://localhost:" + StandInBackend.freePort());
        launchMain(true);
        ConfigData.getInstance().setConfig(DataUtil.SERVICETIME, 0L);
        ConfigData.getInstance().setConfig(DataUtil.SECHEDULEURL, "https://venue.example/p");
        manager.receivePushData("{\"isInitialize\":true}");
        manager.updateConnectStatus(true);
        // With server time 0 the manager shows the offline page and opens nothing, though a
        // schedule url is set.
        manager.statusUpdate();
        View page = shownPage();
        assertSame(manager.offlinefragment.getView(), page);
        assertNull(nextStarted());

        // Once a backend answers, one pass fetches the time and the next opens the schedule url.
        backend = StandInBackend.start("{}");
        manager.statusUpdate();
        Pump.until("server time", () -> ConfigData.getInstance().getConfigLong(DataUtil.SERVICETIME, 0) != 0);
        manager.statusUpdate();
        idle();
        openStartedPage("https://venue.example/p");
    }

    @Test
    public void refreshCommandToastsAndReloadsThePage() throws Exception {
        launchMain(true);
        WebViewActivity page = openPage("https://venue.example/p");
        // The platform view is moved to another url so that the reload back to the page's own url
        // can be seen.
        WebView platform = (WebView) page.webview.getChildAt(0);
        platform.loadUrl("about:other");
        // A screenRefreshTime in push data shows a reset toast and reloads the current page's url.
        manager.receivePushData("{\"isInitialize\":true,\"screenRefreshTime\":9}");
        idle();
        assertEquals("页面重置中", ShadowToast.getTextOfLatestToast());
        assertEquals("https://venue.example/p", shadowOf(platform).getLastLoadedUrl());
    }

    @Test
    public void withNothingToPlayTheOfflinePageTellsTheConnectionState() throws Exception {
        launchMain(true);
        // Initialized but unscheduled: on the same offline view the status reads 待排期 while
        // connected and 已断连 after disconnecting.
        manager.receivePushData("{\"isInitialize\":true}");
        manager.updateConnectStatus(true);
        manager.statusUpdate();
        View page = shownPage();
        assertSame(manager.offlinefragment.getView(), page);
        assertEquals("待排期", text(page, R.id.tv_status).getText().toString());

        manager.updateConnectStatus(false);
        manager.statusUpdate();
        idle();
        assertEquals("已断连", text(page, R.id.tv_status).getText().toString());
    }

    /**
     * Counts the manager's log lines saying the schedule is playing; a rise means the loop has
     * finished another pass.
     */
    private static long playingLogs() {
        return ShadowLog.getLogsForTag("SHSManager").stream().filter(l -> l.msg.equals("当前排期播放中")).count();
    }

    @Test
    public void pollingLoopReopensAFailedPageThenGivesWayToTheOfflinePage() throws Exception {
        // Launched without quieting, so the real polling loop opens the schedule's default url
        // itself.
        backend = StandInBackend.start("{\"isInitialize\":true,\"scheduleModifiedTime\":1,"
                + "\"schedule\":{\"url\":\"https://venue.example/p\",\"schedules\":[]}}");
        launchMain(false);
        ActivityController<WebViewActivity> first = openStartedPage("https://venue.example/p");
        WebView platform = (WebView) first.get().webview.getChildAt(0);
        // Error code -2 fails the load; the activity marks itself FAIL, which the loop answers by
        // opening the page again.
        shadowOf(platform).getWebViewClient().onReceivedError(platform, -2, "unreachable", "https://venue.example/p");
        assertEquals(WebViewActivity.LOAD_STATUS.FAIL, first.get().getLoadStatus());

        // A device creates the new page before it destroys the one that finished.
        ActivityController<WebViewActivity> second = openStartedPage("https://venue.example/p");
        // The failed page is finishing when the second opens; destroying it afterwards must not
        // clear the manager's reference to the new page.
        assertTrue(first.get().isFinishing());
        first.pause().stop().destroy();
        assertSame(second.get(), SHSManager.webViewActivity);
        long playing = playingLogs();
        // After one further pass with the new page current, nothing else is started, so a page
        // that loaded is not reopened.
        Pump.until("next pass", () -> playingLogs() > playing);
        idle();
        assertNull(nextStarted());

        // An empty schedule url with a new modified time makes the loop close the page and show
        // the offline page, and the loop thread stays alive afterwards.
        backend.write("{\"schedule\":{\"url\":\"\",\"schedules\":[]}}");
        manager.receivePushData("{\"isInitialize\":true,\"scheduleModifiedTime\":2}");
        Pump.until("offline page", () -> second.get().isFinishing() && shownPage() == manager.offlinefragment.getView());
        Thread loop = ReflectionHelpers.getField(PushService.getInstance(), "pushthread");
        assertTrue(loop.isAlive());
    }

    @Test
    public void tenQuickTapsOpenTheDebugPanelWhoseButtonsWork() throws Exception {
        launchMain(true);
        ViewGroup pop = (ViewGroup) main.get().findViewById(R.id.poplayout);
        View corner = pop.getChildAt(pop.getChildCount() - 1);
        // Six taps on the last child of poplayout show a keep-tapping hint without creating the
        // panel; four more, ten in all, open it.
        for (int i = 0; i < 6; i++) corner.performClick();
        assertEquals("继续连点将进入调试模式", ShadowToast.getTextOfLatestToast());
        assertNull(manager.testview);
        for (int i = 0; i < 4; i++) corner.performClick();
        assertEquals(View.VISIBLE, manager.testview.testview.getVisibility());

        ViewGroup buttons = (ViewGroup) manager.testview.testview.findViewById(R.id.itemlayout);
        ConfigData.getInstance().setConfig(DataUtil.SITENAME, "Hall D");
        // The list button writes config entries as key:value lines into tv_log.
        button(buttons, "列出本地信息").performClick();
        idle();
        String log = ((TextView) manager.testview.testview.findViewById(R.id.tv_log)).getText().toString();
        assertTrue(log, log.contains("siteName:Hall D"));

        ((TextView) manager.testview.testview.findViewById(R.id.et_input)).setText("https://venue.example/typed");
        // The load button opens the text typed in et_input as a page.
        button(buttons, "加载输入框url").performClick();
        idle();
        openStartedPage("https://venue.example/typed");

        // The exit button hides the panel again.
        button(buttons, "退出调试模式").performClick();
        assertEquals(View.GONE, manager.testview.testview.getVisibility());
    }

    @Test
    public void pageAlertThroughTheDebugPluginShowsADialog() throws Exception {
        launchMain(true);
        WebViewActivity page = openPage("https://venue.example/p");
        // The panel is opened first; the alert call then reaches ShsDebugPlugin from the page's
        // console.
        manager.showTestView();
        WebView platform = (WebView) page.webview.getChildAt(0);
        shadowOf(platform).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                "wing:{\"callbackId\":\"3\",\"className\":\"ShsDebugPlugin\",\"mothedName\":\"alert\",\"params\":\"hello\"}",
                "p", 1, ConsoleMessage.MessageLevel.LOG));
        idle();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The alert's reply is a callback to id 3 with 'true' and the data written as the string
        // null.
        assertEquals("javascript:window.HB.fireCallback(\"3\",'true',\"null\")", shadowOf(platform).getLastLoadedUrl());
    }
}
