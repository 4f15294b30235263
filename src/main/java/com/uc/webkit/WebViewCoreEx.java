/*
 * Extends the web core with the work done on its core thread. A static dispatcher handles
 * thread-wide messages: quit, timer pause and resume, and the watchdog. handleCoreMessage unpacks
 * numbered messages from the UI side and calls the matching native methods, answering through a
 * request's replyMessage, the view's private handler or CallbackProxy. Methods marked @Jni work in
 * the other direction, turning engine events into CallbackProxy or private-handler messages,
 * usually only when the relevant client or listener is set; several of them also feed shared
 * statistics singletons and upload batches through StatUploader. Instance state links the two
 * directions: selectionMode is set around native selection calls, pending flags coalesce animation
 * and frame messages, and a scroll-adjust holder carries a native-recorded offset into the next
 * draw.
 */
package com.uc.webkit;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;

import com.uc.webkit.helper.BitmapUtils;
import com.uc.webkit.helper.Tracer;
import com.uc.webkit.plugin.amuse.PluginPackageAmuse;
import com.uc.webview.browser.interfaces.BrowserExtension;
import com.uc.webview.business.stat.EmptyScreenStats;
import com.uc.webview.business.stat.ImageCollectStats;
import com.uc.webview.business.stat.PopupZoomerStats;
import com.uc.webview.business.stat.VideoStats;
import com.uc.webview.business.stat.record.StatRecord;
import com.uc.webview.business.stat.record.StatUploader;
import com.uc.webview.business.stat.record.item.IntRecord;
import com.uc.webview.business.stat.record.item.ListRecord;
import com.uc.webview.business.stat.record.item.MapRecord;
import com.uc.webview.business.stat.record.item.StringRecord;
import com.uc.webview.export.annotations.Jni;
import com.uc.webview.export.extension.UCExtension;
import com.uc.webview.network.CacheManager;
import com.uc.webview.network.HttpConnectionManager;
import com.uc.webview.network.LoadErrorRecorder;
import com.uc.webview.network.NetworkManager;
import com.uc.webview.network.NetworkStatus;
import com.uc.webview.network.prefetch.LinkPrefetcher;
import com.uc.webview.network.prefetch.PrefetchHandler;
import com.uc.webview.network.prefetch.PrefetchScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public final class WebViewCoreEx extends WebViewCore {
    /**
     * Process-wide cache used by createPackageAmuse. It is set on the first successful creation
     * and returned unchanged to every later caller, whatever instance or context asks.
     */
    private static PluginPackageAmuse pluginPackageAmuse;
    private DeviceMotionService deviceMotionService;
    private DeviceOrientationService deviceOrientationService;
    private DeviceBatteryService deviceBatteryService;
    /**
     * Mode stamped into every EditFieldState built by initEditField and updateTextSelection. It
     * stays 0 except while handleCoreMessage runs a native selection call: 2 for word and
     * double-tap selection, and the sender's arg2 for select-all. So only callbacks that arrive
     * before the reset carry a nonzero mode.
     */
    private int selectionMode = 0;
    private DeviceMotionManager deviceMotionManager = new DeviceMotionManager(this);
    private DeviceOrientationManager deviceOrientationManager = new DeviceOrientationManager(this);
    /**
     * Hide reason for the popup zoomer. Message 605 writes it from arg1, onPopupZoomerHidden
     * records it as the hr value, and onPopupZoomerHidden puts it back to 0 afterwards.
     */
    private int popupZoomerStatus = 0;
    /**
     * True while a 915 message is queued. scheduleScriptedAnimations sets it and the 915 handler
     * clears it, both under scriptedAnimationsLock, so at most one such message waits at any time.
     */
    private boolean scriptedAnimationsPending = false;
    private Object scriptedAnimationsLock = new Object();
    /**
     * Same coalescing flag for 918. requestFrameBegin sets it and the 918 handler clears it, both
     * under frameLock.
     */
    private boolean frameBeginPending = false;
    private Object frameLock = new Object();
    /**
     * Holds a scroll adjustment recorded by native code through recoredAdjustScrollOffset until
     * applyRecordedScrollOffset moves it into the next DrawData.
     */
    private ScrollAdjustHolder scrollAdjustState = new ScrollAdjustHolder(this);
    /**
     * Vertical position of the last scroll end passed to prefetchLinksAtScroll. It starts at 0, so
     * a first scroll far down the page only records its position.
     */
    private int lastScrollY = 0;
    /**
     * Divisor for the minimum link-box height in prefetchLinksAtScroll. It is 25 until the first
     * probing pass copies the prefetcher's hitRatio into it.
     */
    private int linkHitRatio = 25;
    /**
     * Context given to DeviceBatteryService and to the document lookups in openFileChooserEx.
     */
    private Context appContext;

    public WebViewCoreEx(Context context, WebView view, CallbackProxy callbackProxy) {
        super(context, view, callbackProxy);
        // When the embedded SDK is enabled, the application context is kept instead of the
        // caller's context. Otherwise the given context is stored as it is.
        if (GlobalSettings.getInstance().isEnableEmbeddedSdk()) {
            appContext = context.getApplicationContext();
        } else {
            appContext = context;
        }
        // Calls PluginVerifier.getInstance with this context before any plugin message is handled.
        // The returned instance is not kept.
        PluginVerifier.getInstance(context);
    }

    /**
     * Handles the process-wide messages of the web core thread, as opposed to handleCoreMessage,
     * which serves one instance. Codes 101 and 105 pause the shared JWebCoreJavaBridge timers
     * together with WebCoreThreadWatchdog, and 102 and 106 resume both. Code 104 fires a pending
     * shared timer at once, 103 forwards a resource change, and 100 tears the thread down.
     */
    protected static void dispatchCoreThreadMessage(Message message) {
        switch (message.what) {
            // Quit path paired with quitCoreThreadAndWait. The native exit and the network,
            // connection and prefetch shutdowns run first, and only then is the waiting caller
            // woken. The caller holds the lock while posting and releases it only inside wait, so
            // this synchronized block cannot run before the caller is waiting, and the notify is
            // not lost.
            case 100:
                {
                    nativeQuitWebCoreThread();
                    NetworkManager.shutdown();
                    HttpConnectionManager.getInstance().shutdown();
                    PrefetchScheduler.getInstance().shutdown();
                    synchronized (message.obj) {
                        message.obj.notify();
                        break;
                    }
                }
            case 101:
                // Background pause is skipped entirely when the BGTimer setting is true, so timers
                // keep running in the background. Pausing an already paused bridge changes
                // nothing. mTimerFiredWhilePaused is reset so that only timers firing after this
                // pause are counted.
                if (!GlobalSettings.getInstance().getBoolValue("BGTimer")) {
                    JWebCoreJavaBridge bridge = JWebCoreJavaBridge.getInstance();
                    if (!bridge.mTimersPaused) {
                        bridge.mTimersPaused = true;
                        bridge.mTimerFiredWhilePaused = false;
                        WebCoreThreadWatchdog.pause();
                    }
                }
                break;
            // Resume. If a timer fired while the bridge was paused, it is delivered right now
            // instead of waiting for its next post. mTimerPosted and the fired flag are cleared
            // before sharedTimerFired runs.
            case 102:
                {
                    JWebCoreJavaBridge bridge = JWebCoreJavaBridge.getInstance();
                    if (bridge.mTimersPaused) {
                        bridge.mTimersPaused = false;
                        WebCoreThreadWatchdog.resume();
                        if (bridge.mTimerFiredWhilePaused) {
                            bridge.mTimerFiredWhilePaused = false;
                            bridge.mTimerPosted = false;
                            bridge.sharedTimerFired(bridge.mNativeBridge);
                        }
                    }
                    break;
                }
            case 103:
                UCMobileWebKit.getInstance().nativeOnResourcesChanged(message.arg1);
                break;
            // Flush. A shared-timer message (what 1) still queued on the bridge is removed and its
            // work is run immediately. Nothing happens when none is pending, so repeated flushes
            // are harmless.
            case 104:
                {
                    JWebCoreJavaBridge bridge = JWebCoreJavaBridge.getInstance();
                    if (bridge.hasMessages(1)) {
                        bridge.removeMessages(1);
                        bridge.mTimerPosted = false;
                        bridge.sharedTimerFired(bridge.mNativeBridge);
                    }
                    break;
                }
            // Posted by startWatchdog. It pauses the same way as 101 but does not check the
            // BGTimer setting.
            case 105:
                {
                    JWebCoreJavaBridge bridge = JWebCoreJavaBridge.getInstance();
                    if (!bridge.mTimersPaused) {
                        bridge.mTimersPaused = true;
                        bridge.mTimerFiredWhilePaused = false;
                        WebCoreThreadWatchdog.pause();
                    }
                    break;
                }
            // Posted by stopWatchdog. It is identical to the 102 resume, including delivery of a
            // timer that fired while paused.
            case 106:
                {
                    JWebCoreJavaBridge bridge = JWebCoreJavaBridge.getInstance();
                    if (bridge.mTimersPaused) {
                        bridge.mTimersPaused = false;
                        WebCoreThreadWatchdog.resume();
                        if (bridge.mTimerFiredWhilePaused) {
                            bridge.mTimerFiredWhilePaused = false;
                            bridge.mTimerPosted = false;
                            bridge.sharedTimerFired(bridge.mNativeBridge);
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Per-instance dispatcher on the core thread. Each numbered code unpacks its arguments from
     * arg1, arg2, obj or the data Bundle and calls the matching native method. A request that
     * needs an answer carries a replyMessage; that message gets the request as obj and is sent
     * only when both callback and replyMessage are set. Other results go to
     * mWebView.mPrivateHandler or to CallbackProxy, and unknown codes are ignored.
     */
    @Override
    protected final void handleCoreMessage(Message message) {
        // Shared by the two find cases. It stays null when the find produced no rectangles, so
        // FindData.rectFlags is null together with rects.
        int[] rectFlags = null;
        switch (message.what) {
            // Posts 141 with the native text for the node in arg1, but only when there is text; a
            // null result sends nothing.
            case 210:
                {
                    String text = nativeGetText(mNativeClass, message.arg1);
                    if (text != null) {
                        mWebView.mPrivateHandler.obtainMessage(141, text).sendToTarget();
                    }
                    break;
                }
            case 211:
                {
                    String text = nativeGetText(mNativeClass, message.arg1);
                    if (text != null) {
                        mWebView.mPrivateHandler.obtainMessage(141, text).sendToTarget();
                    }
                    // Deletion runs even when no text was returned, and always after the text has
                    // been read and posted.
                    nativeDeleteText(mNativeClass, message.arg1);
                    break;
                }
            case 212:
                {
                    String text = (String) message.obj;
                    if (text != null) {
                        nativeInsertText(mNativeClass, text);
                    }
                    break;
                }
            case 213:
                {
                    int intValue = (Integer) message.obj;
                    nativeSelectText(mNativeClass, intValue, message.arg1, message.arg2);
                    break;
                }
            case 214:
                {
                    // selectionMode is 2 only for the span of this native call, so edit-field
                    // state produced by callbacks during the selection carries that mode. A failed
                    // word selection posts 151 to the UI.
                    selectionMode = 2;
                    int x = message.arg1;
                    int y = message.arg2;
                    if (!nativeSelectWordAt(mNativeClass, x, y)) {
                        mWebView.mPrivateHandler.obtainMessage(151).sendToTarget();
                    }
                    selectionMode = 0;
                    break;
                }
            case 215:
                // Select-all takes its mode from arg2 and the native argument from arg1, and the
                // mode goes back to 0 right after the call.
                selectionMode = message.arg2;
                nativeSelectAll(mNativeClass, message.arg1);
                selectionMode = 0;
                break;
            case 221:
                {
                    WebViewCore.FindData findData = (WebViewCore.FindData) message.obj;
                    // Find all. The count comes from nativeFindAll and the first match index from
                    // nativeFindNext(true). Rectangles are fetched in two passes: first with null
                    // arrays to learn how many there are, then into arrays of that size. For
                    // example, 3 highlighted hits give rectCount 3, three Rects and three flags.
                    if (findData != null) {
                        int matchCount = nativeFindAll(mNativeClass, findData.text);
                        int matchIndex = nativeFindNext(mNativeClass, true);
                        int rectCount = nativeGetRectsFromCurrentFindText(null, null);
                        Rect[] rects;
                        if (rectCount > 0) {
                            rects = new Rect[rectCount];
                            rectFlags = new int[rectCount];
                            nativeGetRectsFromCurrentFindText(rects, rectFlags);
                        } else {
                            rects = null;
                        }
                        // The results are published under the FindData monitor, and a thread
                        // waiting on it is woken with notify; the UI also receives 126. A null
                        // FindData clears the find with a null query and still posts 126, carrying
                        // null.
                        synchronized (findData) {
                            findData.matchCount = matchCount;
                            findData.matchIndex = matchIndex;
                            findData.rects = rects;
                            findData.rectFlags = rectFlags;
                            findData.notify();
                        }
                    } else {
                        nativeFindAll(mNativeClass, null);
                    }
                    Message.obtain(mWebView.mPrivateHandler, 126, findData).sendToTarget();
                    break;
                }
            case 222:
                {
                    // Find next. A nonzero arg1 passes true to nativeFindNext. Unlike 221, no
                    // waiting thread is notified and matchCount keeps its earlier value; only the
                    // index and the rectangles change.
                    WebViewCore.FindData findData = (WebViewCore.FindData) message.obj;
                    int matchIndex = nativeFindNext(mNativeClass, message.arg1 != 0);
                    int rectCount = nativeGetRectsFromCurrentFindText(null, null);
                    Rect[] rects;
                    if (rectCount > 0) {
                        rects = new Rect[rectCount];
                        rectFlags = new int[rectCount];
                        nativeGetRectsFromCurrentFindText(rects, rectFlags);
                    } else {
                        rects = null;
                    }
                    synchronized (findData) {
                        findData.matchIndex = matchIndex;
                        findData.rects = rects;
                        findData.rectFlags = rectFlags;
                    }
                    Message.obtain(mWebView.mPrivateHandler, 126, findData).sendToTarget();
                    break;
                }
            case 240:
                nativeNotifyNeedLayersOpt(message.arg1);
                break;
            case 241:
                {
                    // Rewrites one line of a file on the core thread. See insertLineToFile for how
                    // lineNumber is applied.
                    FileWriteArgs args = (FileWriteArgs) message.obj;
                    insertLineToFile(args.path, args.text, args.lineNumber);
                    break;
                }
            case 922:
                nativeMarkForceTempScalable();
                break;
            case 303:
                {
                    // The plugin touch coordinates travel in the data Bundle as x and y. arg1 and
                    // arg2 carry the action and the meta state, in the order of the native
                    // signature.
                    int x = message.getData().getInt("x");
                    int y = message.getData().getInt("y");
                    nativeHandlePluginTouchEvent(message.arg1, x, y, message.arg2);
                    break;
                }
            case 304:
                nativeSendPluginVisibleScreen();
                break;
            case 310:
                {
                    BackForwardPreviewRequest request = (BackForwardPreviewRequest) message.obj;
                    // A preview request whose result object reports cancellation is dropped with
                    // no rendering and no reply. Otherwise native renders into request.bitmap,
                    // using the config type that BitmapUtils derives from it, and the boolean
                    // outcome goes back in request.success.
                    if (!request.requestResult.requestCanceled()) {
                        boolean previewed = nativeRequestBackOrForwardPreview(request.forward, request.bounds,
                                request.bitmap, request.width, request.height,
                                BitmapUtils.getConfigType(request.bitmap));
                        if (request.callback != null && request.replyMessage != null) {
                            request.success = previewed;
                            request.replyMessage.obj = request;
                            request.replyMessage.sendToTarget();
                        }
                    }
                    break;
                }
            case 311:
                nativeUpdateVisitedLink((String) message.obj);
                break;
            case 312:
                nativeSwitchLayoutTo(message.arg1);
                break;
            case 500:
                nativeVisibilityChanged(message.arg1 == 0);
                break;
            case 502:
                nativeOnHighlightVisibilityChanged(mNativeClass, message.arg1, message.arg2);
                break;
            case 504:
                nativeClearFormData();
                break;
            case 511:
                nativeClearXhtmlCache((String) message.obj);
                break;
            case 512:
                nativeClearAllXhtmlCache();
                break;
            case 514:
                nativeClearFavicon();
                break;
            case 515:
                nativeClearCookie();
                break;
            case 530:
                if (getBrowserFrame() != null) {
                    int arg1 = message.arg1;
                    ((BrowserFrameEx) getBrowserFrame()).nativeSaveFormDataCallBack(arg1);
                }
                break;
            case 531:
                if (getBrowserFrame() != null) {
                    SavePictureRequest request = (SavePictureRequest) message.obj;
                    if (request != null) {
                        if (CallbackProxy.sTestLogging) {
                            new StringBuilder("TEST_INTERFACE==WebViewEx==savePagePicture==pathName:")
                                    .append(request.pathName).append(", fileName:").append(request.fileName)
                                    .append(", imageUrl:").append(request.imageUrl);
                        }
                        // The save outcome is written into the request before the reply is sent,
                        // so the receiver of replyMessage reads success from the request. With no
                        // frame or a null request, nothing is saved and no reply is sent.
                        request.success = ((BrowserFrameEx) getBrowserFrame()).nativeSavePagePicture(request.pathName,
                                request.fileName, request.imageUrl);
                        if (request.callback != null && request.replyMessage != null) {
                            request.replyMessage.obj = request;
                            request.replyMessage.sendToTarget();
                        }
                    }
                }
                break;
            case 532:
                if (getBrowserFrame() != null) {
                    SavePageRequest request = (SavePageRequest) message.obj;
                    if (request != null) {
                        if (CallbackProxy.sTestLogging) {
                            new StringBuilder("TEST_INTERFACE==WebViewEx==savePage==pathName:").append(request.pathName)
                                    .append(", fileName:").append(request.fileName).append(", pageStorageType:")
                                    .append(request.pageStorageType);
                        }
                        // Same reply pattern as 531, for saving the whole page with the storage
                        // type from the request.
                        request.success = ((BrowserFrameEx) getBrowserFrame()).nativeSavePage(request.pathName,
                                request.fileName, request.pageStorageType);
                        if (request.callback != null && request.replyMessage != null) {
                            request.replyMessage.obj = request;
                            request.replyMessage.sendToTarget();
                        }
                    }
                }
                break;
            case 533:
                if (getBrowserFrame() != null) {
                    IconsRequest request = (IconsRequest) message.obj;
                    // The frame's icon map is stored in request.icons. It reaches the receiver
                    // only when both a callback and a replyMessage are present.
                    request.icons = ((BrowserFrameEx) getBrowserFrame()).nativeRequestAllIcons();
                    if (request.callback != null && request.replyMessage != null) {
                        request.replyMessage.obj = request;
                        request.replyMessage.sendToTarget();
                    }
                }
                break;
            case 540:
                nativeRequestShowPreviousPicture(message.arg1 == 1);
                break;
            case 541:
                nativeRequestShowNextPicture(message.arg1 == 1);
                break;
            case 542:
                nativeRequestPictureByUrl((String) message.obj);
                break;
            case 543:
                if (getBrowserFrame() != null) {
                    PictureCountRequest request = (PictureCountRequest) message.obj;
                    if (request != null) {
                        Integer count = ((BrowserFrameEx) getBrowserFrame())
                                .nativeSaveAllPictureOfPictureMode(request.savePath);
                        if (request.callback != null && request.replyMessage != null) {
                            request.replyMessage.obj = request;
                            // count is set after obj but before the send, so the receiver sees
                            // both.
                            request.count = count;
                            request.replyMessage.sendToTarget();
                        }
                    }
                }
                break;
            case 544:
                nativeOnExitPictureMode();
                break;
            case 545:
                {
                    int arg1 = message.arg1;
                    int arg2 = message.arg2;
                    nativeSetPictureListenerArguments(message.getData().getBoolean("hasListener"), arg1, arg2);
                    break;
                }
            case 546:
                {
                    int arg1 = message.arg1;
                    int arg2 = message.arg2;
                    int minPictureCount = message.getData().getInt("minPictureCount");
                    nativeSetPictureCountListenerArguments(message.getData().getBoolean("hasListener"), arg1, arg2,
                            minPictureCount);
                    break;
                }
            case 550:
                nativeOnForegroundChanged(message.arg1 == 1);
                break;
            case 551:
                nativeOnFocusChanged(message.arg1 == 1);
                break;
            case 552:
                nativeOnSelectingTextChanged(message.arg1 != 0, message.arg2 != 0);
                break;
            case 553:
                nativePerformClickWhenSelectingText(message.arg1, message.arg2);
                break;
            case 554:
                nativeSuppressCaretPainting(message.arg1 != 0);
                break;
            case 555:
                {
                    selectionMode = 2;
                    Point point = (Point) message.obj;
                    boolean selected = point != null ? nativeSelectTextInTextControlFromDoubleTap(point.x, point.y)
                            : false;
                    Message.obtain(mWebView.mPrivateHandler, 216, selected ? 1 : 0, 0).sendToTarget();
                    selectionMode = 0;
                    break;
                }
            case 556:
                nativeExpandTextSelection();
                break;
            case 560:
                {
                    // Plugin verification answer. An arg1 of 1 means verified, and native is
                    // called back with true. For an unverified answer, result 0 adds the Bundle's
                    // signature to PluginVerifier without calling native back. Any other result is
                    // reported to native as false.
                    boolean verified = message.arg1 == 1;
                    String mimeType = (String) message.obj;
                    int result = message.arg2;
                    if (verified) {
                        nativeVerifyPluginCallback(true, mimeType, result);
                        break;
                    }
                    if (result == 0) {
                        String signature = message.getData().getString("signature");
                        PluginVerifier.getInstance(getContext()).addSignature(signature);
                        break;
                    }
                    nativeVerifyPluginCallback(false, mimeType, result);
                    break;
                }
            case 561:
                nativeDownloadInstallPluginCallback((String) message.obj, message.arg1);
                break;
            case 562:
                nativeEnablePluginCallback((String) message.obj, message.arg1);
                break;
            case 565:
                nativePlayPotentialFlashVideoCallback(message.arg1, message.arg2);
                break;
            case 570:
                if (getBrowserFrame() != null) {
                    if (CallbackProxy.sTestLogging) {
                        new StringBuilder("TEST_INTERFACE==WebViewEx==loadNetErrInfoPage==extUrl:")
                                .append((String) message.obj);
                    }
                    ((BrowserFrameEx) getBrowserFrame()).nativeLoadNetErrInfoPage((String) message.obj);
                }
                break;
            case 600:
                {
                    String settings = (String) message.obj;
                    nativeOnSettingsChange(mNativeClass, settings);
                    break;
                }
            case 601:
                {
                    // Private browsing is switched in the engine and in CacheManager in the same
                    // step, so the two never disagree after this message.
                    boolean privateBrowsing = message.arg1 == 1;
                    nativeSetPrivateBrowsing(privateBrowsing);
                    CacheManager.setPrivateBrowsing(privateBrowsing);
                    break;
                }
            case 602:
                {
                    String url = (String) message.obj;
                    if (url != null) {
                        nativeLoadAndShowPicture(url);
                    }
                    break;
                }
            case 603:
                nativeOnThemeChange();
                onThemeChanged();
                break;
            case 604:
                nativeNotifyPopupZoomerShown(mNativeClass);
                break;
            case 605:
                // Stores arg1 as the hide reason. For statuses other than 1 and 2, the zoomer is
                // recorded as hidden right here with an empty node name and id 0, so sn is 1 only
                // if the shown node id was also 0. Statuses 1 and 2 go to native instead.
                popupZoomerStatus = message.arg1;
                if (popupZoomerStatus != 1 && popupZoomerStatus != 2) {
                    onPopupZoomerHidden("", 0);
                    break;
                }
                nativeNotifyPopupZoomerHidden(mNativeClass);
                break;
            case 606:
                {
                    // Release and restore of web contents are each bracketed by Tracer.begin and
                    // Tracer.end. After a release, the Java-side onWebContentsReleased runs.
                    BrowserFrameEx frame = (BrowserFrameEx) getBrowserFrame();
                    Tracer.begin("releaseWebContents--WebCore");
                    frame.nativeReleaseWebContents();
                    Tracer.end();
                    onWebContentsReleased();
                    break;
                }
            case 607:
                {
                    BrowserFrameEx frame = (BrowserFrameEx) getBrowserFrame();
                    Tracer.begin("restoreWebContents--WebCore");
                    frame.nativeRestoreWebContents();
                    Tracer.end();
                    break;
                }
            case 610:
                {
                    WebViewCore.CompositionData data = (WebViewCore.CompositionData) message.obj;
                    nativeSetCompositionRange(data.text, data.start, data.end, data.nodePointer);
                    break;
                }
            case 611:
                nativeConfirmComposition((String) message.obj, message.arg1);
                break;
            case 612:
                {
                    WebViewCore.CompositionData data = (WebViewCore.CompositionData) message.obj;
                    nativeSetCompositionRegion(data.start, data.end, data.nodePointer);
                    break;
                }
            case 613:
                {
                    WebViewCore.CompositionData data = (WebViewCore.CompositionData) message.obj;
                    nativeSetEditableSelectionOffsets(data.start, data.end, data.nodePointer);
                    break;
                }
            case 700:
                {
                    BrowserFrameEx frame = (BrowserFrameEx) getBrowserFrame();
                    if (frame != null) {
                        ValueCallback callback = (ValueCallback) message.obj;
                        // Native returns the web content and the HTML source as a map. Both
                        // strings are copied into a Bundle on message 331, so the ValueCallback in
                        // obj receives them through CallbackProxy. With no frame, nothing is sent
                        // and the callback is never invoked.
                        HashMap map = frame.nativeGetWebContent();
                        CallbackProxy proxy = frame.mCallbackProxy;
                        String webContent = (String) map.get("webContent");
                        String htmlSource = (String) map.get("htmlSource");
                        if (CallbackProxy.sTestLogging) {
                            new StringBuilder("TEST_INTERFACE==WebChromeClient==sendWebContent==webContent:")
                                    .append(webContent).append(", htmlSource:").append(htmlSource);
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("webContent", webContent);
                        bundle.putString("htmlSource", htmlSource);
                        Message reply = proxy.obtainMessage(331, callback);
                        reply.setData(bundle);
                        proxy.sendMessage(reply);
                    }
                    break;
                }
            case 701:
                {
                    BrowserFrameEx frame = (BrowserFrameEx) getBrowserFrame();
                    if (frame != null) {
                        PostFormData formData = (PostFormData) message.obj;
                        if (formData != null) {
                            frame.nativePostDataWithForm(formData.url, formData.method, formData.formKeys,
                                    formData.formValues);
                        }
                    }
                    break;
                }
            case 702:
                {
                    BrowserFrameEx frame = (BrowserFrameEx) getBrowserFrame();
                    if (frame != null) {
                        PluginDataArgs args = (PluginDataArgs) message.obj;
                        if (args != null) {
                            frame.nativePostDataForUCCamera(args.url, args.data);
                        }
                    }
                    break;
                }
            case 851:
                nativeSavePageToDiskCache();
                break;
            case 853:
                nativeResetDiskCacheStatus(message.arg1);
                break;
            case 855:
                nativeSaveSessionCookie();
                break;
            case 862:
                if (getBrowserFrame() != null) {
                    ((BrowserFrameEx) getBrowserFrame()).nativeDownloadWebAppIcon();
                }
                break;
            case 863:
                {
                    FindRequest request = (FindRequest) message.obj;
                    nativeNotificationPermissionsProvide(request.origin, request.allow, request.remember);
                    break;
                }
            case 864:
                {
                    UCExtension.InjectJSProvider provider = (UCExtension.InjectJSProvider) message.obj;
                    if (getBrowserFrame() != null) {
                        BrowserFrameEx frame = (BrowserFrameEx) getBrowserFrame();
                        int listenerType = message.arg1;
                        frame.mInjectJSProvider = provider;
                        frame.nativeSetInjectJSListenerType(listenerType);
                    }
                    break;
                }
            case 880:
                if (getBrowserFrame() != null) {
                    Vector ads = (Vector) message.obj;
                    if (ads != null) {
                        ((BrowserFrameEx) getBrowserFrame()).nativeShowPluginAds(ads);
                    }
                }
                break;
            case 900:
                nativeSaveHostZoomRate((Float) message.obj);
                break;
            case 901:
                nativeClearHostZoomRate();
                break;
            case 905:
                {
                    String editorContent = nativeGetEditorContent();
                    ValueCallback callback = (ValueCallback) message.obj;
                    CallbackProxy proxy = this.mCallbackProxy;
                    Message reply = proxy.obtainMessage(511, callback);
                    // getData creates the Bundle on first access, so the editor text can be put
                    // into it directly before the reply goes to CallbackProxy as 511.
                    reply.getData().putString("editor-content", editorContent);
                    proxy.sendMessage(reply);
                    break;
                }
            case 906:
                {
                    String content = (String) message.obj;
                    if (content != null) {
                        nativeSetEditorContent(content);
                    }
                    break;
                }
            case 907:
                {
                    nativeFocusTextInputByPoint(message.arg1, message.arg2);
                    break;
                }
            case 908:
                {
                    int keyCode = message.arg1;
                    int repeatCount = message.arg2;
                    boolean hasHardKeyboard;
                    // Configuration.keyboard value 1 is KEYBOARD_NOKEYS, so any other value is
                    // treated as having a hardware keyboard.
                    if (getContext().getResources().getConfiguration().keyboard != 1) {
                        hasHardKeyboard = true;
                    } else {
                        hasHardKeyboard = false;
                    }
                    // The same key code is sent twice, differing only in the eighth argument
                    // (true, then false), with the repeat count from arg2.
                    nativeKey(mNativeClass, keyCode, 0, 0, false, false, false, true, repeatCount, hasHardKeyboard);
                    nativeKey(mNativeClass, keyCode, 0, 0, false, false, false, false, repeatCount, hasHardKeyboard);
                    break;
                }
            case 909:
                nativeContentInvalidate(mNativeClass);
                break;
            case 911:
                {
                    MoveCursorRequest request = (MoveCursorRequest) message.obj;
                    int direction = request.direction;
                    Point point = new Point();
                    boolean moved = nativeMoveCursorToTextInput(direction, point, request.hasPrevious,
                            request.hasNext);
                    // Only a successful move with a nonzero direction is answered. A direction of
                    // 0 or a failed move leaves the request without a reply. The caret position
                    // that native wrote into point is returned in request.caretPoint.
                    if (moved && direction != 0 && mWebView != null && request.replyMessage != null) {
                        request.moved = moved;
                        request.caretPoint = point;
                        request.replyMessage.obj = request;
                        request.replyMessage.sendToTarget();
                    }
                    break;
                }
            case 912:
                {
                    Bundle times = (Bundle) message.obj;
                    long requestDistance = times.getLong("rqDis");
                    long responseDistance = times.getLong("rpDis");
                    long t1Delta = times.getLong("t1d");
                    // The three timings arrive as longs in the Bundle and are divided by 1000.0
                    // before crossing to native, so 1500 becomes 1.5.
                    nativeOnFirstNonEmptyDisplay(mNativeClass, requestDistance / 1000.0, responseDistance / 1000.0,
                            t1Delta / 1000.0);
                    break;
                }
            case 915:
                // The pending flag is cleared before the native call. A scheduleScriptedAnimations
                // made during the animation pass can then queue the next 915 instead of being
                // coalesced away.
                synchronized (scriptedAnimationsLock) {
                    scriptedAnimationsPending = false;
                }
                nativeServiceScriptedAnimations(mNativeClass);
                break;
            case 916:
                {
                    Point point = (Point) message.obj;
                    nativeOnScrollEnd(mNativeClass, point.x, point.y);
                    // After the native scroll-end notice, the vertical position y drives link
                    // prefetching for the new viewport.
                    prefetchLinksAtScroll(point.y);
                    break;
                }
            case 917:
                nativeSetTouchSlop(message.arg1);
                break;
            case 918:
                // Same ordering as 915. Clearing frameBeginPending first lets requestFrameBegin
                // post another 918 while this frame is being built.
                synchronized (frameLock) {
                    frameBeginPending = false;
                }
                nativeFrameBegin(mNativeClass);
                break;
            case 919:
                if (CallbackProxy.sTestLogging) {
                    new StringBuilder("TEST_INTERFACE==WebViewEx==setWebViewType==webViewType:").append(message.arg1);
                }
                nativeSetWebViewType(message.arg1);
                break;
            case 920:
                nativeOnSipScrolled(message.getData().getInt("x"), message.getData().getInt("y"), message.arg1,
                        message.arg2);
                break;
            case 921:
                nativeColorChooserCallback((Integer) message.obj);
                break;
            case 923:
                // An auto-align highlight starts only while mAutoAlignState is 1.
                // onWindowStatusChanged sets it to 3 when the scale changes, which blocks this
                // case.
                if (mAutoAlignState == 1) {
                    nativeStartAutoAlignHighlight(message.arg1, message.arg2);
                }
                break;
            case 924:
                nativeClearAutoAlignHighlight();
                break;
            case 925:
                {
                    int titleHeight = message.arg1;
                    int visibleTitleHeight = message.arg2;
                    nativeRecordTitleHeightInfo(mNativeClass, titleHeight, visibleTitleHeight);
                    break;
                }
            case 930:
                nativeInvalidateGrayImageRects(mNativeClass);
                break;
            case 931:
                {
                    HistoryPictureArgs args = (HistoryPictureArgs) message.obj;
                    nativeSendBackHistoryPicture(args.historyIndex, args.pictureId, args.isBack);
                    break;
                }
            case 932:
                nativeCallbackSurfaceTextureFrameListener(message.arg1, message.arg2);
                break;
            case 933:
                nativeFastParse();
                break;
            case 934:
                {
                    // End of the T2 delay, posted 300 ms after setDelayingForT2(true). Both flags
                    // are cleared. When the view is visible (View.VISIBLE is 0) and the booster is
                    // enabled with a known thread id, the thread goes back to priority 0; boosted
                    // is written under the booster's monitor.
                    mDelayingForT2 = false;
                    mT2DelayState = 0;
                    CallbackProxy proxy = this.mCallbackProxy;
                    if (proxy.mWebView != null && proxy.mWebView.getVisibility() == 0) {
                        WebCoreThreadBooster booster = WebCoreThreadBooster.getInstance();
                        if (booster.enabled && booster.threadId != -1) {
                            booster.boosting = false;
                            synchronized (booster) {
                                booster.boosted = false;
                            }
                            android.os.Process.setThreadPriority(booster.threadId, 0);
                        }
                    }
                    break;
                }
            case 935:
                {
                    JsEvalRequest request = (JsEvalRequest) message.obj;
                    // The script runs synchronously on the core thread, and its string result goes
                    // back in request.result when a callback and a replyMessage exist.
                    String result = nativeEvaluateJavascript(request.script);
                    if (request.callback != null && request.replyMessage != null) {
                        request.result = result;
                        request.replyMessage.obj = request;
                        request.replyMessage.sendToTarget();
                    }
                    break;
                }
            case 936:
                {
                    // No native work is done. The request is only sent back to its reply target,
                    // so that reply is ordered after everything queued on the core thread ahead of
                    // it.
                    CustomViewRequest request = (CustomViewRequest) message.obj;
                    if (request != null && request.callback != null && request.replyMessage != null) {
                        request.replyMessage.obj = request;
                        request.replyMessage.sendToTarget();
                    }
                    break;
                }
            case 937:
                ((Message) message.obj).sendToTarget();
                break;
            case 938:
                nativeSetDisplaySoftKeyboardOnFocused(mNativeClass, (Boolean) message.obj);
                break;
            case 939:
                nativeStatPinchZoomOut(mNativeClass);
                break;
            default:
                break;
        }
    }

    /**
     * Posts the quit message 100 with lock as its obj, then blocks the caller for at most 2000 ms.
     * It returns silently on timeout or interrupt, and does nothing when the core handler does not
     * exist yet.
     */
    public static void quitCoreThreadAndWait(Object lock) {
        if (sWebCoreHandler != null) {
            synchronized (lock) {
                Message message = sWebCoreHandler.obtainMessage(100, lock);
                sWebCoreHandler.sendMessage(message);
                try {
                    // wait releases the monitor, which is what lets the core thread enter
                    // synchronized(lock) and notify. A timeout returns with no sign of whether the
                    // quit finished.
                    lock.wait(2000L);
                } catch (InterruptedException e) {}
            }
        }
    }

    // Replaces the given 1-based line of the file with the text; appends it when the file is shorter.
    private static void insertLineToFile(String path, String text, int lineNumber) {
        // Example: a file with lines a, b, c and lineNumber 2 becomes a, text, c. Lines are
        // rejoined with the platform line.separator, and the rewritten file ends without a
        // trailing separator. A lineNumber of 0 or below never matches, so the text goes after the
        // last line. Any IOException is swallowed.
        try {
            File file = new File(path);
            FileInputStream input = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            StringBuffer buffer = new StringBuffer();
            int currentLine = 1;
            while (true) {
                String line = reader.readLine();
                // The line at lineNumber is read but not copied, which is how it gets replaced.
                if (line == null || currentLine == lineNumber) {
                    break;
                }
                buffer = buffer.append(line).append(System.getProperty("line.separator"));
                currentLine++;
            }
            StringBuffer result = buffer.append(text);
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                // The remaining lines are prefixed, not suffixed, with the separator, so the
                // inserted text and the tail join without a blank line.
                result = result.append(System.getProperty("line.separator")).append(line);
            }
            reader.close();
            // The file is opened for writing only after its whole content has been read into
            // memory and the reader closed, because FileOutputStream truncates the file on open.
            FileOutputStream output = new FileOutputStream(file);
            PrintWriter writer = new PrintWriter(output);
            writer.write(result.toString().toCharArray());
            writer.flush();
            writer.close();
            return;
        } catch (IOException e) {}
    }

    /**
     * Posts the field's init data to the UI as 142 first, then an EditFieldState as 112 with arg1
     * 0. Both go to the same handler in that order, so the UI sees the field before its selection.
     */
    @Override
    protected final void initEditField(int start, int end, int textGeneration, WebViewCore.TextFieldInitData data) {
        assert mWebView != null;
        if (mWebView != null) {
            Message.obtain(mWebView.mPrivateHandler, 142, data).sendToTarget();
            int type;
            // A collapsed selection (start equal to end) is type 1 and a range is type 2. For
            // example, start 4 and end 4 give type 1. With a nonzero field pointer, that case has
            // its mode forced to 2 whatever selectionMode holds.
            if (start == end) {
                type = 1;
            } else {
                type = 2;
            }
            int fieldPointer = data.mFieldPointer;
            EditFieldState state = new EditFieldState(type, textGeneration, fieldPointer, start, end);
            state.selectionMode = selectionMode;
            if (data.mFieldPointer != 0 && type == 1) {
                state.selectionMode = 2;
            }
            Message.obtain(mWebView.mPrivateHandler, 112, 0, 0, state).sendToTarget();
        }
    }

    /**
     * Native report of a selection change. Unlike initEditField, the selection flags ride in arg1
     * of message 112, and the type and mode are taken as they are.
     */
    @Jni
    protected final void updateTextSelection(int type, int textGeneration, int fieldPointer, int selectionStart,
            int selectionEnd, int selectionFlags) {
        assert mWebView != null;
        if (mWebView != null) {
            Handler handler = mWebView.mPrivateHandler;
            EditFieldState state = new EditFieldState(type, textGeneration, fieldPointer, selectionStart,
                    selectionEnd);
            state.selectionMode = selectionMode;
            Message.obtain(handler, 112, selectionFlags, 0, state).sendToTarget();
        }
    }

    /**
     * Native push of find rectangles outside a find request. They are wrapped in a FindData with
     * empty text and posted as 241.
     */
    @Jni
    private void onSyncRectsForTextFind(Rect[] rects, int[] rectFlags) {
        WebViewCore.FindData findData = new WebViewCore.FindData(new String());
        findData.rects = rects;
        findData.rectFlags = rectFlags;
        Message.obtain(mWebView.mPrivateHandler, 241, findData).sendToTarget();
    }

    /**
     * This and the other plugin events below post to CallbackProxy only when a WebViewClient is
     * set. Otherwise the event is dropped and native gets no answer.
     */
    @Jni
    public final void enablePlugin(String mimeType, String host) {
        CallbackProxy proxy = this.mCallbackProxy;
        if (proxy.mWebViewClient != null) {
            Message message = proxy.obtainMessage(220);
            message.getData().putString("mimeType", mimeType);
            message.getData().putString("host", host);
            proxy.sendMessage(message);
        }
    }

    @Jni
    public final void downloadInstallPlugin(String mimeType) {
        CallbackProxy proxy = this.mCallbackProxy;
        if (proxy.mWebViewClient != null) {
            Message message = proxy.obtainMessage(221);
            message.getData().putString("mimeType", mimeType);
            proxy.sendMessage(message);
        }
    }

    /**
     * The prompt is raised when promptMessage is set or the signature is not in PluginVerifier's
     * trusted set. A trusted signature without promptMessage produces nothing. The two lists
     * travel together in obj as a two-element Vector, with firstList at index 0.
     */
    @Jni
    public final void verifyPlugin(boolean promptMessage, String mimeType, Vector<String> firstList,
            Vector<String> secondList, String pluginVersion, String pluginSignature) {
        if (promptMessage || !PluginVerifier.getInstance(getContext()).trustedSignatures.contains(pluginSignature)) {
            CallbackProxy proxy = this.mCallbackProxy;
            if (proxy.mWebViewClient != null) {
                Message message = proxy.obtainMessage(222);
                message.getData().putBoolean("bPromptMsg", promptMessage);
                message.getData().putString("mimeType", mimeType);
                Vector lists = new Vector<>();
                lists.add(firstList);
                lists.add(secondList);
                message.obj = lists;
                message.getData().putString("pluginver", pluginVersion);
                message.getData().putString("pluginsign", pluginSignature);
                proxy.sendMessage(message);
            }
        }
    }

    /**
     * Deadlock detection points go to the WebChromeClient as 250, and unregistering goes as 251.
     * Without a chrome client, both calls are dropped.
     */
    @Jni
    public final void registerDeadlockDetectPoint(String detectPoint, String extraInfo) {
        CallbackProxy proxy = this.mCallbackProxy;
        if (proxy.mWebChromeClient != null) {
            Message message = proxy.obtainMessage(250);
            message.getData().putString("detectPoint", detectPoint);
            message.getData().putString("extraInfo", extraInfo);
            proxy.sendMessage(message);
        }
    }

    @Jni
    public final void unregisterDeadlockDetectPoint() {
        CallbackProxy proxy = this.mCallbackProxy;
        if (proxy.mWebChromeClient != null) {
            proxy.sendMessage(proxy.obtainMessage(251));
        }
    }

    @Jni
    public final void didPluginFailed(int errorCode, String mimeType, String pluginUrl) {
        CallbackProxy proxy = this.mCallbackProxy;
        if (proxy.mWebViewClient != null) {
            Message message = proxy.obtainMessage(226);
            message.getData().putInt("errorCode", errorCode);
            message.getData().putString("mimeType", mimeType);
            message.getData().putString("pluginUrl", pluginUrl);
            proxy.sendMessage(message);
        }
    }

    @Jni
    public final void onCreatePluginInstance(String mimeType, String pluginHost) {
        CallbackProxy proxy = this.mCallbackProxy;
        if (proxy.mWebViewClient != null) {
            Message message = proxy.obtainMessage(223);
            message.getData().putString("mimeType", mimeType);
            message.getData().putString("pluginhost", pluginHost);
            proxy.sendMessage(message);
        }
    }

    @Jni
    public final void onInvokePlugin(String mimeType, String pluginHost) {
        CallbackProxy proxy = this.mCallbackProxy;
        if (proxy.mWebViewClient != null) {
            Message message = proxy.obtainMessage(224);
            message.getData().putString("mimeType", mimeType);
            message.getData().putString("pluginhost", pluginHost);
            proxy.sendMessage(message);
        }
    }

    /**
     * The native callbackId is kept in a FlashVideoCallback. When the client answers, that
     * callback posts 565, so the result reaches nativePlayPotentialFlashVideoCallback on the core
     * thread with the same id.
     */
    @Jni
    public final void playPotentialFlashVideo(String pageUrl, String videoUrl, int callbackId) {
        FlashVideoCallback callback = new FlashVideoCallback(callbackId);
        CallbackProxy proxy = this.mCallbackProxy;
        if (proxy.mWebViewClient != null) {
            CallbackProxy.FlashVideoInfo info = new CallbackProxy.FlashVideoInfo((byte) 0);
            info.pageUrl = pageUrl;
            info.videoUrl = videoUrl;
            info.callback = callback;
            proxy.sendMessage(proxy.obtainMessage(556, info));
        }
    }

    @Jni
    public final void checkPluginUpgrade(String mimeType, String pluginVersion) {
        CallbackProxy proxy = this.mCallbackProxy;
        if (proxy.mWebViewClient != null) {
            Message message = proxy.obtainMessage(225);
            message.getData().putString("mimeType", mimeType);
            message.getData().putString("pluginver", pluginVersion);
            proxy.sendMessage(message);
        }
    }

    /**
     * Picture-mode events here and in the next two methods go out only when the WebView has a
     * picture viewer. The bitmap travels as obj and the other values in the Bundle.
     */
    @Jni
    public final void showPicture(Bitmap bitmap, String url, int node, int fileSize) {
        CallbackProxy proxy = this.mCallbackProxy;
        if (proxy.mWebView.getPictureViewer() != null) {
            if (CallbackProxy.sTestLogging) {
                new StringBuilder("TEST_INTERFACE==WebChromeClient==receivePicture/showPicture==url:").append(url)
                        .append(", node:").append(node).append(", fileSize:").append(fileSize);
            }
            Message message = proxy.obtainMessage(240, bitmap);
            message.getData().putString("url", url);
            message.getData().putInt("node", node);
            message.getData().putInt("fileSize", fileSize);
            proxy.sendMessage(message);
        }
    }

    @Jni
    public final void reportGuidablePictureCount(int count, String url) {
        CallbackProxy proxy = this.mCallbackProxy;
        if (proxy.mWebView.getPictureViewer() != null) {
            if (CallbackProxy.sTestLogging) {
                new StringBuilder("TEST_INTERFACE==WebChromeClient==reportGuidablePictureCount==count:").append(count)
                        .append(", url:").append(url);
            }
            Message message = proxy.obtainMessage(241);
            message.getData().putInt("count", count);
            message.getData().putString("url", url);
            proxy.sendMessage(message);
        }
    }

    @Jni
    public final void enterPictureMode() {
        CallbackProxy proxy = this.mCallbackProxy;
        if (proxy.mWebView.getPictureViewer() != null) {
            proxy.sendMessage(proxy.obtainMessage(242));
        }
    }

    /**
     * Messages 243 to 246 (add, update, remove and focus of picture info) are sent only while
     * CallbackProxy has a picture-info listener; 247 below needs a picture-count listener.
     */
    @Jni
    public final void addPictureInfo(String currentUrl, String previousUrl, int status, int width, int height) {
        CallbackProxy proxy = this.mCallbackProxy;
        if (proxy.mPictureInfoListener != null) {
            Message message = proxy.obtainMessage(243);
            message.getData().putInt("status", status);
            message.getData().putInt("width", width);
            message.getData().putInt("height", height);
            message.getData().putString("currentUrl", currentUrl);
            message.getData().putString("previousUrl", previousUrl);
            proxy.sendMessage(message);
        }
    }

    @Jni
    public final void updatePictureInfo(String url, int status) {
        CallbackProxy proxy = this.mCallbackProxy;
        if (proxy.mPictureInfoListener != null) {
            Message message = proxy.obtainMessage(244);
            message.getData().putInt("status", status);
            message.getData().putString("url", url);
            proxy.sendMessage(message);
        }
    }

    @Jni
    public final void removePictureInfo(String url) {
        CallbackProxy proxy = this.mCallbackProxy;
        if (proxy.mPictureInfoListener != null) {
            Message message = proxy.obtainMessage(245);
            message.getData().putString("url", url);
            proxy.sendMessage(message);
        }
    }

    @Jni
    public final void updateFocusPictureInfo(String url) {
        CallbackProxy proxy = this.mCallbackProxy;
        if (proxy.mPictureInfoListener != null) {
            Message message = proxy.obtainMessage(246);
            message.getData().putString("url", url);
            proxy.sendMessage(message);
        }
    }

    @Jni
    public final void reportPictureCountReached(String pageUrl, int currentPictureCount) {
        CallbackProxy proxy = this.mCallbackProxy;
        if (proxy.mPictureCountListener != null) {
            Message message = proxy.obtainMessage(247);
            message.getData().putInt("currentPictureCount", currentPictureCount);
            message.getData().putString("pageUrl", pageUrl);
            proxy.sendMessage(message);
        }
    }

    /**
     * Counts each reported image by format and by area bucket in typeRecord, records page values
     * in pageRecords, and flushes both every 18 entries. imageInfo must start with a format,
     * followed by a width and a height that are each followed by a comma. A null or empty string
     * records nothing.
     */
    @Jni
    public final void addImageCollect(int pageId, String imageInfo, boolean downloaded, String pageUrl) {
        ImageCollectStats stats = ImageCollectStats.getInstance();
        if (imageInfo != null && !imageInfo.equals("")) {
            stats.imageCount++;
            // samePageCount counts consecutive images from the same pageId and restarts at 1 when
            // the page changes.
            if (stats.lastPageId == pageId) {
                stats.samePageCount++;
            } else {
                stats.samePageCount = 1;
                stats.lastPageId = pageId;
            }
            // Sampling applies after at least 30 pages with an average of 3 or fewer images per
            // page, using integer division: 100 images over 40 pages gives 2. An image is then
            // kept only once its page has reached 8 consecutive images, and keeping it resets the
            // three counters to 1. Dropped images still raise imageCount and samePageCount.
            if (stats.pageCount >= 30 && stats.imageCount / stats.pageCount <= 3) {
                if (stats.samePageCount < 8) {
                    return;
                }
                stats.samePageCount = 1;
                stats.imageCount = 1;
                stats.pageCount = 1;
            }
            // The format is the text before the first comma. For jpg,100,50,x it is jpg, and rest
            // becomes 100,50,x.
            int commaIndex = imageInfo.indexOf(",");
            String format = imageInfo.substring(0, commaIndex);
            String rest = imageInfo.substring(commaIndex + 1);
            // Reads two comma-terminated integers into stats.dimensions, width first, then height.
            // A slot whose text does not parse keeps the value left by an earlier image, and rest
            // is not advanced past it.
            for (int i = 0; i < 2; i++) {
                int nextComma = rest.indexOf(",");
                try {
                    stats.dimensions[i] = Integer.parseInt(rest.substring(0, nextComma));
                    rest = rest.substring(nextComma + 1);
                } catch (NumberFormatException e) {}
            }
            // The area is width times height, so 100 by 50 gives 5000.
            int width = stats.dimensions[0];
            int area = stats.dimensions[1] * width;
            // Images with an area below 192000 are counted by format letter and by area bucket.
            // Larger ones are listed one by one under L.
            if (area < 192000) {
                String lowerFormat = format.toLowerCase();
                // Formats are matched case-insensitively, one key each: jpg J, png P, gif G, webp
                // W, ico I, bmp B, wbmp WB, unknown U. Each hit merges an IntRecord of 1 into that
                // key or creates it, then drops the map's cached text and data. Any other format
                // gets no format count but is still bucketed by area.
                if ("jpg".equals(lowerFormat)) {
                    MapRecord typeRecord = stats.typeRecord;
                    if (!"J".equals("")) {
                        if (typeRecord.items.containsKey("J")) {
                            typeRecord.items.get("J").merge(new IntRecord(null, "J", 1));
                        } else {
                            typeRecord.items.put("J", new IntRecord(null, "J", 1));
                        }
                        typeRecord.cachedText = null;
                        typeRecord.cachedData = null;
                    }
                } else if ("png".equals(lowerFormat)) {
                    MapRecord typeRecord = stats.typeRecord;
                    if (!"P".equals("")) {
                        if (typeRecord.items.containsKey("P")) {
                            typeRecord.items.get("P").merge(new IntRecord(null, "P", 1));
                        } else {
                            typeRecord.items.put("P", new IntRecord(null, "P", 1));
                        }
                        typeRecord.cachedText = null;
                        typeRecord.cachedData = null;
                    }
                } else if ("gif".equals(lowerFormat)) {
                    MapRecord typeRecord = stats.typeRecord;
                    if (!"G".equals("")) {
                        if (typeRecord.items.containsKey("G")) {
                            typeRecord.items.get("G").merge(new IntRecord(null, "G", 1));
                        } else {
                            typeRecord.items.put("G", new IntRecord(null, "G", 1));
                        }
                        typeRecord.cachedText = null;
                        typeRecord.cachedData = null;
                    }
                } else if ("webp".equals(lowerFormat)) {
                    MapRecord typeRecord = stats.typeRecord;
                    if (!"W".equals("")) {
                        if (typeRecord.items.containsKey("W")) {
                            typeRecord.items.get("W").merge(new IntRecord(null, "W", 1));
                        } else {
                            typeRecord.items.put("W", new IntRecord(null, "W", 1));
                        }
                        typeRecord.cachedText = null;
                        typeRecord.cachedData = null;
                    }
                } else if ("ico".equals(lowerFormat)) {
                    MapRecord typeRecord = stats.typeRecord;
                    if (!"I".equals("")) {
                        if (typeRecord.items.containsKey("I")) {
                            typeRecord.items.get("I").merge(new IntRecord(null, "I", 1));
                        } else {
                            typeRecord.items.put("I", new IntRecord(null, "I", 1));
                        }
                        typeRecord.cachedText = null;
                        typeRecord.cachedData = null;
                    }
                } else if ("bmp".equals(lowerFormat)) {
                    MapRecord typeRecord = stats.typeRecord;
                    if (!"B".equals("")) {
                        if (typeRecord.items.containsKey("B")) {
                            typeRecord.items.get("B").merge(new IntRecord(null, "B", 1));
                        } else {
                            typeRecord.items.put("B", new IntRecord(null, "B", 1));
                        }
                        typeRecord.cachedText = null;
                        typeRecord.cachedData = null;
                    }
                } else if ("wbmp".equals(lowerFormat)) {
                    MapRecord typeRecord = stats.typeRecord;
                    if (!"WB".equals("")) {
                        if (typeRecord.items.containsKey("WB")) {
                            typeRecord.items.get("WB").merge(new IntRecord(null, "WB", 1));
                        } else {
                            typeRecord.items.put("WB", new IntRecord(null, "WB", 1));
                        }
                        typeRecord.cachedText = null;
                        typeRecord.cachedData = null;
                    }
                } else if ("unknown".equals(lowerFormat)) {
                    MapRecord typeRecord = stats.typeRecord;
                    if (!"U".equals("")) {
                        if (typeRecord.items.containsKey("U")) {
                            typeRecord.items.get("U").merge(new IntRecord(null, "U", 1));
                        } else {
                            typeRecord.items.put("U", new IntRecord(null, "U", 1));
                        }
                        typeRecord.cachedText = null;
                        typeRecord.cachedData = null;
                    }
                }
                // Area buckets have upper bounds of 2500, 10000, 40000, 90000, 140000 and 160000,
                // with 7 for everything else up to 192000. Each bucket merges a count of 1 under
                // its digit and the area under p plus that digit; an area of 5000 uses keys 2 and
                // p2. Both entries go into typeRecord.
                if (area < 2500) {
                    MapRecord typeRecord = stats.typeRecord;
                    if (!"1".equals("")) {
                        if (typeRecord.items.containsKey("1")) {
                            typeRecord.items.get("1").merge(new IntRecord(null, "1", 1));
                        } else {
                            typeRecord.items.put("1", new IntRecord(null, "1", 1));
                        }
                        typeRecord.cachedText = null;
                        typeRecord.cachedData = null;
                    }
                    MapRecord areaRecord = stats.typeRecord;
                    if (!"p1".equals("")) {
                        if (areaRecord.items.containsKey("p1")) {
                            areaRecord.items.get("p1").merge(new IntRecord(null, "p1", area));
                        } else {
                            areaRecord.items.put("p1", new IntRecord(null, "p1", area));
                        }
                        areaRecord.cachedText = null;
                        areaRecord.cachedData = null;
                    }
                } else if (area < 10000) {
                    MapRecord typeRecord = stats.typeRecord;
                    if (!"2".equals("")) {
                        if (typeRecord.items.containsKey("2")) {
                            typeRecord.items.get("2").merge(new IntRecord(null, "2", 1));
                        } else {
                            typeRecord.items.put("2", new IntRecord(null, "2", 1));
                        }
                        typeRecord.cachedText = null;
                        typeRecord.cachedData = null;
                    }
                    MapRecord areaRecord = stats.typeRecord;
                    if (!"p2".equals("")) {
                        if (areaRecord.items.containsKey("p2")) {
                            areaRecord.items.get("p2").merge(new IntRecord(null, "p2", area));
                        } else {
                            areaRecord.items.put("p2", new IntRecord(null, "p2", area));
                        }
                        areaRecord.cachedText = null;
                        areaRecord.cachedData = null;
                    }
                } else if (area < 40000) {
                    MapRecord typeRecord = stats.typeRecord;
                    if (!"3".equals("")) {
                        if (typeRecord.items.containsKey("3")) {
                            typeRecord.items.get("3").merge(new IntRecord(null, "3", 1));
                        } else {
                            typeRecord.items.put("3", new IntRecord(null, "3", 1));
                        }
                        typeRecord.cachedText = null;
                        typeRecord.cachedData = null;
                    }
                    MapRecord areaRecord = stats.typeRecord;
                    if (!"p3".equals("")) {
                        if (areaRecord.items.containsKey("p3")) {
                            areaRecord.items.get("p3").merge(new IntRecord(null, "p3", area));
                        } else {
                            areaRecord.items.put("p3", new IntRecord(null, "p3", area));
                        }
                        areaRecord.cachedText = null;
                        areaRecord.cachedData = null;
                    }
                } else if (area < 90000) {
                    MapRecord typeRecord = stats.typeRecord;
                    if (!"4".equals("")) {
                        if (typeRecord.items.containsKey("4")) {
                            typeRecord.items.get("4").merge(new IntRecord(null, "4", 1));
                        } else {
                            typeRecord.items.put("4", new IntRecord(null, "4", 1));
                        }
                        typeRecord.cachedText = null;
                        typeRecord.cachedData = null;
                    }
                    MapRecord areaRecord = stats.typeRecord;
                    if (!"p4".equals("")) {
                        if (areaRecord.items.containsKey("p4")) {
                            areaRecord.items.get("p4").merge(new IntRecord(null, "p4", area));
                        } else {
                            areaRecord.items.put("p4", new IntRecord(null, "p4", area));
                        }
                        areaRecord.cachedText = null;
                        areaRecord.cachedData = null;
                    }
                } else if (area < 140000) {
                    MapRecord typeRecord = stats.typeRecord;
                    if (!"5".equals("")) {
                        if (typeRecord.items.containsKey("5")) {
                            typeRecord.items.get("5").merge(new IntRecord(null, "5", 1));
                        } else {
                            typeRecord.items.put("5", new IntRecord(null, "5", 1));
                        }
                        typeRecord.cachedText = null;
                        typeRecord.cachedData = null;
                    }
                    MapRecord areaRecord = stats.typeRecord;
                    if (!"p5".equals("")) {
                        if (areaRecord.items.containsKey("p5")) {
                            areaRecord.items.get("p5").merge(new IntRecord(null, "p5", area));
                        } else {
                            areaRecord.items.put("p5", new IntRecord(null, "p5", area));
                        }
                        areaRecord.cachedText = null;
                        areaRecord.cachedData = null;
                    }
                } else if (area < 160000) {
                    MapRecord typeRecord = stats.typeRecord;
                    if (!"6".equals("")) {
                        if (typeRecord.items.containsKey("6")) {
                            typeRecord.items.get("6").merge(new IntRecord(null, "6", 1));
                        } else {
                            typeRecord.items.put("6", new IntRecord(null, "6", 1));
                        }
                        typeRecord.cachedText = null;
                        typeRecord.cachedData = null;
                    }
                    MapRecord areaRecord = stats.typeRecord;
                    if (!"p6".equals("")) {
                        if (areaRecord.items.containsKey("p6")) {
                            areaRecord.items.get("p6").merge(new IntRecord(null, "p6", area));
                        } else {
                            areaRecord.items.put("p6", new IntRecord(null, "p6", area));
                        }
                        areaRecord.cachedText = null;
                        areaRecord.cachedData = null;
                    }
                } else {
                    MapRecord typeRecord = stats.typeRecord;
                    if (!"7".equals("")) {
                        if (typeRecord.items.containsKey("7")) {
                            typeRecord.items.get("7").merge(new IntRecord(null, "7", 1));
                        } else {
                            typeRecord.items.put("7", new IntRecord(null, "7", 1));
                        }
                        typeRecord.cachedText = null;
                        typeRecord.cachedData = null;
                    }
                    MapRecord areaRecord = stats.typeRecord;
                    if (!"p7".equals("")) {
                        if (areaRecord.items.containsKey("p7")) {
                            areaRecord.items.get("p7").merge(new IntRecord(null, "p7", area));
                        } else {
                            areaRecord.items.put("p7", new IntRecord(null, "p7", area));
                        }
                        areaRecord.cachedText = null;
                        areaRecord.cachedData = null;
                    }
                }
            } else {
                // A large image is stored as its info string with the format replaced by its first
                // letter and a trailing bar added. For example, png,600,400,x (area 240000)
                // becomes p,600,400,x|.
                String largeImage = imageInfo.replace(format, imageInfo.substring(0, 1)) + "|";
                MapRecord typeRecord = stats.typeRecord;
                if (!"L".equals("")) {
                    if (typeRecord.items.containsKey("L")) {
                        typeRecord.items.get("L").merge(new StringRecord(null, "L", largeImage));
                    } else {
                        typeRecord.items.put("L", new StringRecord(null, "L", largeImage));
                    }
                    typeRecord.cachedText = null;
                    typeRecord.cachedData = null;
                }
            }
            // The page record gets the marker a, this image's area as p and, when downloaded, d.
            // These values are put rather than merged, so they replace any same-key values already
            // in that record.
            MapRecord pageRecord = stats.getPageRecord(pageId);
            if (!"a".equals("")) {
                pageRecord.items.put("a", new IntRecord(null, "a", 1));
                pageRecord.cachedText = null;
                pageRecord.cachedData = null;
            }
            if (!"p".equals("")) {
                pageRecord.items.put("p", new IntRecord(null, "p", area));
                pageRecord.cachedText = null;
                pageRecord.cachedData = null;
            }
            if (downloaded) {
                if (!"d".equals("")) {
                    pageRecord.items.put("d", new IntRecord(null, "d", 1));
                    pageRecord.cachedText = null;
                    pageRecord.cachedData = null;
                }
                // The page URL is attached only the first time a downloaded image is seen for that
                // pageId; reportedPages remembers which pages already received a u entry.
                if (!stats.reportedPages.contains(pageId)) {
                    if (!"u".equals("")) {
                        pageRecord.items.put("u", new StringRecord(null, "u", pageUrl));
                        pageRecord.cachedText = null;
                        pageRecord.cachedData = null;
                    }
                    stats.reportedPages.add(pageId);
                }
            }
            // Each call adds the page record through addRecord and counts one pending entry.
            stats.pageRecords.addRecord(pageRecord);
            // Every 18th pending entry flushes both typeRecord and pageRecords. Each is cloned,
            // and the clone goes to StatUploader.upload on the main looper or is posted as what 1
            // to the uploader otherwise. With the embedded SDK enabled, nothing is uploaded. The
            // live record is cleared after the hand-off. If the uploader, name or category is
            // missing, nothing is sent or cleared, yet pendingCount still resets.
            if (++stats.pendingCount >= 18) {
                StatRecord typeStats = stats.typeRecord;
                if (typeStats.name != null && StatUploader.getInstance() != null && typeStats.name != null
                        && typeStats.category != null) {
                    try {
                        StatUploader uploader = StatUploader.getInstance();
                        StatRecord copy = typeStats.cloneRecord();
                        if (!GlobalSettings.getInstance().isEnableEmbeddedSdk() && copy != null) {
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                StatUploader.upload(copy);
                            } else {
                                Message message = uploader.obtainMessage(1);
                                message.obj = copy;
                                uploader.sendMessage(message);
                            }
                        }
                    } catch (CloneNotSupportedException e) {}
                    typeStats.clear();
                }
                StatRecord pageStats = stats.pageRecords;
                if (StatUploader.getInstance() != null && pageStats.name != null && pageStats.category != null) {
                    try {
                        StatUploader uploader = StatUploader.getInstance();
                        StatRecord copy = pageStats.cloneRecord();
                        if (!GlobalSettings.getInstance().isEnableEmbeddedSdk() && copy != null) {
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                StatUploader.upload(copy);
                            } else {
                                Message message = uploader.obtainMessage(1);
                                message.obj = copy;
                                uploader.sendMessage(message);
                            }
                        }
                    } catch (CloneNotSupportedException e) {}
                    pageStats.clear();
                }
                stats.pendingCount = 0;
            }
        }
    }

    /**
     * Counts one page for image collection and appends a page entry tagged with the session id (i)
     * and a count of 1 (c). It shares pendingCount and the 18-entry flush with addImageCollect, so
     * page entries and image entries together decide when an upload happens.
     */
    @Jni
    public final void recordPageForImageCollection(int pageId) {
        ImageCollectStats stats = ImageCollectStats.getInstance();
        stats.pageCount++;
        // The session id is generated once per stats instance, stored under key 0 and reused for
        // every later page.
        if (!stats.sessionIds.containsKey(0)) {
            // Base-62 encoded timestamp used as session id.
            long time = System.currentTimeMillis() / 100L % 100000000L;
            String id = new String();
            // Digits 0-9 map to the characters 0-9, 10-35 to A-Z and 36-61 to a-z. Each new digit
            // is prepended, so the most significant digit comes first. Example: 125 gives 125 % 62
            // = 1, then 125 / 62 = 2, so the id is 21. The do-while makes a time of 0 still yield
            // one digit, 0.
            do {
                long digit = time % 62L;
                id = new StringBuilder()
                        .append(String.valueOf((char) (int) (digit >= 36L ? digit - 36L + 97L
                        : digit >= 10L ? digit - 10L + 65L : digit + 48L))).append(id).toString();
                time /= 62L;
            } while (time > 0L);
            stats.sessionIds.put(0, id);
        }
        MapRecord record = ListRecord.createRecord();
        String sessionId = stats.sessionIds.get(0);
        if (!"i".equals("")) {
            record.items.put("i", new StringRecord(null, "i", sessionId));
            record.cachedText = null;
            record.cachedData = null;
        }
        if (!"c".equals("")) {
            record.items.put("c", new IntRecord(null, "c", 1));
            record.cachedText = null;
            record.cachedData = null;
        }
        stats.pageRecords.addRecord(record);
        // Same 18-entry flush of typeRecord and pageRecords as in addImageCollect.
        if (++stats.pendingCount >= 18) {
            StatRecord typeStats = stats.typeRecord;
            if (typeStats.name != null && StatUploader.getInstance() != null && typeStats.name != null
                    && typeStats.category != null) {
                try {
                    StatUploader uploader = StatUploader.getInstance();
                    StatRecord copy = typeStats.cloneRecord();
                    if (!GlobalSettings.getInstance().isEnableEmbeddedSdk() && copy != null) {
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            StatUploader.upload(copy);
                        } else {
                            Message message = uploader.obtainMessage(1);
                            message.obj = copy;
                            uploader.sendMessage(message);
                        }
                    }
                } catch (CloneNotSupportedException e) {}
                typeStats.clear();
            }
            StatRecord pageStats = stats.pageRecords;
            if (StatUploader.getInstance() != null && pageStats.name != null && pageStats.category != null) {
                try {
                    StatUploader uploader = StatUploader.getInstance();
                    StatRecord copy = pageStats.cloneRecord();
                    if (!GlobalSettings.getInstance().isEnableEmbeddedSdk() && copy != null) {
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            StatUploader.upload(copy);
                        } else {
                            Message message = uploader.obtainMessage(1);
                            message.obj = copy;
                            uploader.sendMessage(message);
                        }
                    }
                } catch (CloneNotSupportedException e) {}
                pageStats.clear();
            }
            stats.pendingCount = 0;
        }
    }

    /**
     * Builds one empty-screen record from the arguments plus the current network status and this
     * load's error value, and uploads it at once. Depending on the SDK mode and timeLevel, it also
     * notifies the WebViewClient with message 353.
     */
    @Jni
    public final void addEmptyScreenValue(String url, int connectType, int activeCount, int retryCount,
            int contentLength, int firstPacketTime, int waitTime, int domNodes, int resourceCount, int timeLevel,
            boolean hasAjax, String pageInfo) {
        NetworkStatus status = NetworkStatus.getInstance();
        int networkType = status.networkType;
        String apnName = status.apnName;
        boolean proxyApn = status.isProxyApn;
        boolean networkChanged = status.hasNetworkChanged();
        int seqId = mLoadSeqId;
        String errorValue = "";
        // With mLoadSeqId at -1, no error lookup is made and ev stays at its initial value.
        if (seqId != -1) {
            errorValue = LoadErrorRecorder.getInstance().getErrorValue(seqId);
        }
        new StringBuilder("addEmptyScreenValue seqid=").append(seqId).append(",ev=").append(errorValue);
        // Reports from a WebView of type 5 are skipped entirely, including the client notification
        // below.
        if (mWebView != null && mWebView.getWebViewType() != 5) {
            EmptyScreenStats stats = EmptyScreenStats.getInstance();
            MapRecord record = ListRecord.createRecord();
            if (!"url".equals("")) {
                record.items.put("url", new StringRecord(null, "url", url));
                record.cachedText = null;
                record.cachedData = null;
            }
            if (!"apn".equals("")) {
                record.items.put("apn", new StringRecord(null, "apn", apnName));
                record.cachedText = null;
                record.cachedData = null;
            }
            if (!"nt".equals("")) {
                record.items.put("nt", new IntRecord(null, "nt", networkType));
                record.cachedText = null;
                record.cachedData = null;
            }
            if (!"ct".equals("")) {
                record.items.put("ct", new IntRecord(null, "ct", connectType));
                record.cachedText = null;
                record.cachedData = null;
            }
            if (!"ac".equals("")) {
                record.items.put("ac", new IntRecord(null, "ac", activeCount));
                record.cachedText = null;
                record.cachedData = null;
            }
            // Booleans are stored as the ints 1 or 0: nc from isProxyApn, nch from
            // hasNetworkChanged and, further down, aja from hasAjax.
            int proxyValue = proxyApn ? 1 : 0;
            if (!"nc".equals("")) {
                record.items.put("nc", new IntRecord(null, "nc", proxyValue));
                record.cachedText = null;
                record.cachedData = null;
            }
            int changedValue = networkChanged ? 1 : 0;
            if (!"nch".equals("")) {
                record.items.put("nch", new IntRecord(null, "nch", changedValue));
                record.cachedText = null;
                record.cachedData = null;
            }
            if (!"rc".equals("")) {
                record.items.put("rc", new IntRecord(null, "rc", retryCount));
                record.cachedText = null;
                record.cachedData = null;
            }
            if (!"len".equals("")) {
                record.items.put("len", new IntRecord(null, "len", contentLength));
                record.cachedText = null;
                record.cachedData = null;
            }
            if (!"t0".equals("")) {
                record.items.put("t0", new IntRecord(null, "t0", firstPacketTime));
                record.cachedText = null;
                record.cachedData = null;
            }
            if (!"wt".equals("")) {
                record.items.put("wt", new IntRecord(null, "wt", waitTime));
                record.cachedText = null;
                record.cachedData = null;
            }
            if (!"dom".equals("")) {
                record.items.put("dom", new IntRecord(null, "dom", domNodes));
                record.cachedText = null;
                record.cachedData = null;
            }
            if (!"src".equals("")) {
                record.items.put("src", new IntRecord(null, "src", resourceCount));
                record.cachedText = null;
                record.cachedData = null;
            }
            if (!"time".equals("")) {
                record.items.put("time", new IntRecord(null, "time", timeLevel));
                record.cachedText = null;
                record.cachedData = null;
            }
            int ajaxValue = hasAjax ? 1 : 0;
            if (!"aja".equals("")) {
                record.items.put("aja", new IntRecord(null, "aja", ajaxValue));
                record.cachedText = null;
                record.cachedData = null;
            }
            if (!"ev".equals("")) {
                record.items.put("ev", new StringRecord(null, "ev", errorValue));
                record.cachedText = null;
                record.cachedData = null;
            }
            stats.records.addRecord(record);
            // pendingCount is positive right after the increment, so every record is flushed
            // immediately, using the same clone-and-upload steps as the other statistics.
            if (++stats.pendingCount > 0) {
                StatRecord records = stats.records;
                if (StatUploader.getInstance() != null && records.name != null && records.category != null) {
                    try {
                        StatUploader uploader = StatUploader.getInstance();
                        StatRecord copy = records.cloneRecord();
                        if (!GlobalSettings.getInstance().isEnableEmbeddedSdk() && copy != null) {
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                StatUploader.upload(copy);
                            } else {
                                Message message = uploader.obtainMessage(1);
                                message.obj = copy;
                                uploader.sendMessage(message);
                            }
                        }
                    } catch (CloneNotSupportedException e) {}
                    records.clear();
                }
                stats.pendingCount = 0;
            }
            // In embedded-SDK mode, a timeLevel of 9 or below is sent as message 353 with arg1 9
            // and the level as an Integer. Otherwise only a timeLevel of exactly 3 is sent, with a
            // null obj. Either way a WebViewClient must be set.
            if (GlobalSettings.getInstance().isEnableEmbeddedSdk() && timeLevel <= 9) {
                CallbackProxy proxy = this.mCallbackProxy;
                Integer level = new Integer(timeLevel);
                if (proxy.mWebViewClient != null) {
                    Message message = proxy.obtainMessage(353);
                    message.arg1 = 9;
                    message.obj = level;
                    proxy.sendMessage(message);
                }
            } else if (timeLevel == 3) {
                CallbackProxy proxy = this.mCallbackProxy;
                if (proxy.mWebViewClient != null) {
                    Message message = proxy.obtainMessage(353);
                    message.arg1 = 9;
                    message.obj = null;
                    proxy.sendMessage(message);
                }
            }
        }
    }

    /**
     * Counts a multi-video page view. The pending check always passes after the increment, so
     * every call writes the current totals mvpv and vpv into the shared record and uploads it.
     */
    @Jni
    public final void addMultiVideosPV() {
        VideoStats stats = VideoStats.getInstance();
        stats.multiVideoPv++;
        stats.multiVideoPending++;
        if (stats.multiVideoPending > 0) {
            stats.multiVideoPending = 0;
            MapRecord multiRecord = stats.record;
            int multiVideoPv = stats.multiVideoPv;
            if (!"mvpv".equals("")) {
                multiRecord.items.put("mvpv", new IntRecord(null, "mvpv", multiVideoPv));
                multiRecord.cachedText = null;
                multiRecord.cachedData = null;
            }
            MapRecord videoRecord = stats.record;
            int videoPv = stats.videoPv;
            if (!"vpv".equals("")) {
                videoRecord.items.put("vpv", new IntRecord(null, "vpv", videoPv));
                videoRecord.cachedText = null;
                videoRecord.cachedData = null;
            }
            StatRecord record = stats.record;
            if (record.name != null && StatUploader.getInstance() != null && record.name != null
                    && record.category != null) {
                try {
                    StatUploader uploader = StatUploader.getInstance();
                    StatRecord copy = record.cloneRecord();
                    if (!GlobalSettings.getInstance().isEnableEmbeddedSdk() && copy != null) {
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            StatUploader.upload(copy);
                        } else {
                            Message message = uploader.obtainMessage(1);
                            message.obj = copy;
                            uploader.sendMessage(message);
                        }
                    }
                } catch (CloneNotSupportedException e) {}
                record.clear();
            }
        }
    }

    /**
     * Counts a video page view and uploads on every second call. videoPending reaches 2 and is
     * reset to 0, and both totals are written before the upload. The first call after a reset only
     * counts.
     */
    @Jni
    public final void addVideoPV() {
        VideoStats stats = VideoStats.getInstance();
        stats.videoPv++;
        stats.videoPending++;
        if (stats.videoPending >= 2) {
            stats.videoPending = 0;
            MapRecord multiRecord = stats.record;
            int multiVideoPv = stats.multiVideoPv;
            if (!"mvpv".equals("")) {
                multiRecord.items.put("mvpv", new IntRecord(null, "mvpv", multiVideoPv));
                multiRecord.cachedText = null;
                multiRecord.cachedData = null;
            }
            MapRecord videoRecord = stats.record;
            int videoPv = stats.videoPv;
            if (!"vpv".equals("")) {
                videoRecord.items.put("vpv", new IntRecord(null, "vpv", videoPv));
                videoRecord.cachedText = null;
                videoRecord.cachedData = null;
            }
            StatRecord record = stats.record;
            if (record.name != null && StatUploader.getInstance() != null && record.name != null
                    && record.category != null) {
                try {
                    StatUploader uploader = StatUploader.getInstance();
                    StatRecord copy = record.cloneRecord();
                    if (!GlobalSettings.getInstance().isEnableEmbeddedSdk() && copy != null) {
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            StatUploader.upload(copy);
                        } else {
                            Message message = uploader.obtainMessage(1);
                            message.obj = copy;
                            uploader.sendMessage(message);
                        }
                    }
                } catch (CloneNotSupportedException e) {}
                record.clear();
            }
        }
    }

    /**
     * Sends the edit field's content bounds to the UI as 152 with the field pointer in arg1.
     * Nothing is sent when no WebView is attached.
     */
    @Jni
    private void updateEditTextContentBounds(int fieldPointer, Rect rect) {
        if (mWebView != null) {
            Message.obtain(mWebView.mPrivateHandler, 152, fieldPointer, 0, rect).sendToTarget();
        }
    }

    @Jni
    public final void notifyActiveLayoutStyle(int style) {
        mActiveLayoutStyle = style;
    }

    @Jni
    public final void updateMobileType(boolean isMobileType) {
        this.mIsMobileType = isMobileType;
    }

    /**
     * Device services are created on first request, each wrapping the manager built with this
     * core, and the same instance is returned afterwards.
     */
    @Override
    public final DeviceMotionService getDeviceMotionService() {
        if (deviceMotionService == null) {
            deviceMotionService = new DeviceMotionService(deviceMotionManager);
        }
        return deviceMotionService;
    }

    @Override
    public final DeviceOrientationService getDeviceOrientationService() {
        if (deviceOrientationService == null) {
            deviceOrientationService = new DeviceOrientationService(deviceOrientationManager);
        }
        return deviceOrientationService;
    }

    /**
     * The battery service receives appContext, so in embedded-SDK mode it holds the application
     * context.
     */
    @Jni
    public final DeviceBatteryService getDeviceBatteryService() {
        if (deviceBatteryService == null) {
            deviceBatteryService = new DeviceBatteryService(this, appContext);
        }
        return deviceBatteryService;
    }

    @Jni
    protected final void postHighlightData(int highlightData) {
        Message message = mWebView.mPrivateHandler.obtainMessage(207);
        message.arg1 = highlightData;
        message.sendToTarget();
    }

    @Jni
    protected final void notifyNodeEditing(boolean editing, int nodeType) {
        Message message = mWebView.mPrivateHandler.obtainMessage(217);
        message.arg1 = editing ? 1 : 0;
        message.arg2 = nodeType;
        message.sendToTarget();
    }

    /**
     * Only the charging state and the level are known here. Both time arguments are passed as 0.0.
     */
    @Override
    public final void onBatteryChanged(boolean charging, double level) {
        nativeOnBatteryChange(charging, 0.0, 0.0, level);
    }

    /**
     * Asks the client for a file and converts the chosen Uri to a filesystem path.
     * sendMessageAndWait blocks this thread until the client's answer is stored in result.uri.
     * Without a WebViewClient, or with no choice made, the result is the empty string. A file Uri
     * yields its path; other Uris go through the document, content and data-column lookups below.
     */
    @Jni
    private String openFileChooserEx(int mode, boolean capture) {
        Uri mediaUri = null;
        CallbackProxy proxy = this.mCallbackProxy;
        Uri uri;
        if (proxy.mWebViewClient == null) {
            uri = null;
        } else {
            Message message = proxy.obtainMessage(402);
            CallbackProxy.UriResult result = proxy.new UriResult((byte) 0);
            message.obj = new CallbackProxy.FileChooserRequest(result, mode, capture);
            proxy.sendMessageAndWait(message);
            uri = result.uri;
        }
        String path;
        if (uri == null) {
            path = "";
        } else if (uri.getScheme() != null && uri.getScheme().equals("file")) {
            path = uri.getPath();
        } else {
            Context context = appContext;
            // Document Uris are resolved only from KitKat on, and only when DocumentUriResolver
            // recognizes the Uri as one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentUriResolver.isDocumentUri(context, uri)) {
                String documentId = DocumentUriResolver.getDocumentId(uri);
                if (documentId != null) {
                    // External-storage ids have the form volume:relative. For
                    // primary:Download/a.txt, the path is the external storage directory plus
                    // /Download/a.txt, returned only if that file exists. Other shapes or a
                    // missing file fall through to the generic data-column lookup at the end.
                    if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                        String[] parts = documentId.split(":");
                        if (parts.length == 2) {
                            path = Environment.getExternalStorageDirectory() + "/" + parts[1];
                            if (new File(path).exists()) {
                                return path;
                            }
                        }
                    } else {
                        if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                            // The document id is a numeric row id appended to the public downloads
                            // URI. A "raw:" id carries the file path itself; any other id goes to
                            // the data-column lookup at the end.
                            if (documentId.startsWith("raw:")) {
                                return documentId.substring(4);
                            }
                            try {
                                return DocumentUriResolver.getDataColumn(context,
                                        ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                                        Long.valueOf(documentId).longValue()), null, null);
                            } catch (NumberFormatException e) {
                            }
                        }
                        // Media ids have the form type:rowid. For example, image:42 is looked up
                        // as _id 42 in the external images table; video and audio ids use their
                        // own tables.
                        if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                            String[] parts = documentId.split(":");
                            String type = parts[0];
                            if ("image".equals(type)) {
                                mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            } else if ("video".equals(type)) {
                                mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            } else if ("audio".equals(type)) {
                                mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            }
                            return DocumentUriResolver.getDataColumn(context, mediaUri, "_id=?",
                                    new String[]{parts[1]});
                        }
                    }
                }
            } else {
                // Content Uris that are not documents resolve through their data column, except
                // those from the photos content authority, which return their last path segment.
                if ("content".equalsIgnoreCase(uri.getScheme())) {
                    return "com.google.android.apps.photos.content".equals(uri.getAuthority())
                            ? uri.getLastPathSegment() : DocumentUriResolver.getDataColumn(context, uri, null, null);
                }
                if ("file".equalsIgnoreCase(uri.getScheme())) {
                    return uri.getPath();
                }
            }
            // Fallback for every Uri the branches above did not return for, including document
            // Uris whose ids did not resolve.
            path = DocumentUriResolver.getDataColumn(context, uri, null, null);
        }
        return path;
    }

    /**
     * Voice input, voice candidates and the color chooser each hand the client a callback bound to
     * this core, so the client's answer comes back here. Each is dropped when the relevant client
     * is not set.
     */
    @Jni
    private void openVoiceInput() {
        VoiceInputCallback callback = new VoiceInputCallback(this);
        CallbackProxy proxy = this.mCallbackProxy;
        if (proxy.mWebChromeClient != null) {
            Message message = proxy.obtainMessage(405);
            message.obj = callback;
            proxy.sendMessage(message);
        }
    }

    @Jni
    private void openVoiceCandidatePopup(String[] candidates, int left, int top, int right, int bottom) {
        VoiceCandidateCallback callback = new VoiceCandidateCallback(this);
        CallbackProxy proxy = this.mCallbackProxy;
        if (proxy.mWebChromeClient != null) {
            Message message = proxy.obtainMessage(406);
            Rect rect = new Rect(left, top, right, bottom);
            message.obj = new CallbackProxy.VoiceCandidateRequest(callback, candidates, rect);
            proxy.sendMessage(message);
        }
    }

    @Jni
    private void openColorChooser(int color, boolean hasListAttribute) {
        ColorChooserCallback callback = new ColorChooserCallback(this);
        CallbackProxy proxy = this.mCallbackProxy;
        if (proxy.mWebViewClient != null) {
            Message message = proxy.obtainMessage(555);
            message.obj = callback;
            Bundle bundle = new Bundle();
            bundle.putInt("color", color);
            bundle.putBoolean("hasListAtrr", hasListAttribute);
            message.setData(bundle);
            proxy.sendMessage(message);
        }
    }

    /**
     * This overload posts 521 with selectedArray in the Bundle. The overload below posts 520 with
     * the selection index in arg1. Both need a WebViewClient.
     */
    @Override
    protected final void requestListBox(String[] items, int[] enabledArray, int[] selectedArray) {
        CallbackProxy proxy = this.mCallbackProxy;
        if (proxy.mWebViewClient != null) {
            Message message = proxy.obtainMessage(521);
            message.getData().putStringArray("array", items);
            message.getData().putIntArray("enabledArray", enabledArray);
            message.getData().putIntArray("selectedArray", selectedArray);
            proxy.sendMessage(message);
        }
    }

    @Override
    protected final void requestListBox(String[] items, int[] enabledArray, int selection) {
        CallbackProxy proxy = this.mCallbackProxy;
        if (proxy.mWebViewClient != null) {
            Message message = proxy.obtainMessage(520);
            message.arg1 = selection;
            message.getData().putStringArray("array", items);
            message.getData().putIntArray("enabledArray", enabledArray);
            proxy.sendMessage(message);
        }
    }

    @Jni
    public final void reportNoEngineFound() {
        CallbackProxy proxy = this.mCallbackProxy;
        if (proxy.mWebViewClient != null) {
            proxy.sendMessage(proxy.obtainMessage(229));
        }
    }

    /**
     * Schedules 909 after delay milliseconds; on the core thread, 909 runs
     * nativeContentInvalidate.
     */
    @Jni
    protected final void delayCallContentInvalidate(int delay) {
        sendMessageDelayed(Message.obtain(null, 909), delay);
    }

    @Jni
    protected final void notificationPermissionsShowPrompt(String origin) {
        CallbackProxy proxy = this.mCallbackProxy;
        if (proxy.mWebChromeClient != null) {
            Message message = proxy.obtainMessage(145);
            message.obj = origin;
            proxy.sendMessage(message);
        }
    }

    @Jni
    protected final void notificationPermissionsHidePrompt() {
        CallbackProxy proxy = this.mCallbackProxy;
        if (proxy.mWebChromeClient != null) {
            proxy.sendMessage(proxy.obtainMessage(146));
        }
    }

    @Jni
    protected final void didLoadWithDocumentLoader() {
        mWebView.mPrivateHandler.obtainMessage(221).sendToTarget();
    }

    public static void setPageScrolling(boolean scrolling) {
        nativeSetPageScrolling(scrolling);
    }

    /**
     * Decides from the CPU ABIs whether the Amuse package applies. API 7 and below always answer
     * true. Otherwise, a primary ABI of armeabi, or one containing v5 or v6, counts as old ARM.
     * The secondary ABI must then be armeabi, contain v5 or v6, or contain no v7 for the answer to
     * be true. Example: armeabi with armeabi-v7a gives false, and armeabi-v7a alone gives false at
     * once.
     */
    @Jni
    public static boolean shouldUsePluginAmuse() {
        boolean result = false;
        boolean useAmuse = true;
        try {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
                return useAmuse;
            }
            String abi = Build.CPU_ABI;
            boolean oldArm;
            if (abi.equalsIgnoreCase("armeabi")) {
                oldArm = true;
            } else if (abi.indexOf("v5") >= 0) {
                oldArm = true;
            } else if (abi.indexOf("v6") >= 0) {
                oldArm = true;
            } else if (abi.indexOf("v7") >= 0) {
                oldArm = false;
            } else {
                oldArm = false;
            }
            if (oldArm) {
                try {
                    String abi2 = Build.CPU_ABI2;
                    if (abi2.equalsIgnoreCase("armeabi")) {
                        result = true;
                    } else if (abi2.indexOf("v5") >= 0) {
                        result = true;
                    } else if (abi2.indexOf("v6") >= 0) {
                        result = true;
                    } else if (abi2.indexOf("v7") < 0) {
                        result = oldArm;
                    }
                } catch (Throwable e) {
                    // If reading the secondary ABI throws, the primary ABI's verdict stands.
                    result = oldArm;
                }
            } else {
                result = oldArm;
            }
        } catch (Throwable e) {}
        // An exception anywhere in the outer try leaves result false, so apart from the early
        // API-7 return, a failure answers false.
        useAmuse = result;
        return useAmuse;
    }

    /**
     * Installs the Amuse package from path into its install directory and refreshes PluginVerifier
     * on success. On failure, the file at path is renamed to the package path instead. Nothing
     * happens when Amuse does not apply or the shared context is null.
     */
    @Jni
    public static boolean installAmusePlugin(String path) {
        boolean installed = false;
        if (shouldUsePluginAmuse()) {
            Context context = UCMobileWebKit.getInstance().mContext;
            if (context != null) {
                if (PluginPackageAmuse.install(context, path, PluginPackageAmuse.getInstallDir(context))) {
                    PluginVerifier.getInstance(context);
                    PluginVerifier.refresh();
                    installed = true;
                } else {
                    new File(path).renameTo(new File(PluginPackageAmuse.getPackagePath(context)));
                }
            }
        }
        return installed;
    }

    /**
     * Returns the single shared Amuse package once the context exists, Amuse applies and the
     * package is ready; otherwise it returns null. The first successful call creates and caches
     * the instance, and later calls return the cached one even if the context has since changed.
     */
    @Jni
    public static PluginPackageAmuse createPackageAmuse() {
        PluginPackageAmuse amuse = null;
        Context context = UCMobileWebKit.getInstance().mContext;
        if (context != null && shouldUsePluginAmuse() && PluginPackageAmuse.isPackageReady(context)) {
            if (pluginPackageAmuse != null) {
                amuse = pluginPackageAmuse;
            } else {
                amuse = new PluginPackageAmuse(context);
                pluginPackageAmuse = amuse;
            }
        }
        return amuse;
    }

    /**
     * Pauses the background timers after 180000 ms unless fireBackgroundTimer runs first. Both
     * methods remove any pending 101 and 102, so only the latest call takes effect.
     */
    public static void scheduleBackgroundTimer() {
        if (sWebCoreHandler != null) {
            sWebCoreHandler.removeMessages(101);
            sWebCoreHandler.removeMessages(102);
            sWebCoreHandler.sendEmptyMessageDelayed(101, 180000L);
        }
    }

    /**
     * Resumes at once, cancelling a scheduled pause.
     */
    public static void fireBackgroundTimer() {
        if (sWebCoreHandler != null) {
            sWebCoreHandler.removeMessages(101);
            sWebCoreHandler.removeMessages(102);
            sWebCoreHandler.sendEmptyMessage(102);
        }
    }

    public static void flushSharedTimer() {
        if (sWebCoreHandler != null) {
            // Any earlier 104 still queued is removed, so only one flush is pending at a time.
            sWebCoreHandler.removeMessages(104);
            Message message = sWebCoreHandler.obtainMessage(104);
            sWebCoreHandler.sendMessage(message);
        }
    }

    /**
     * startWatchdog and stopWatchdog remove each other's queued 105 and 106, so only the most
     * recent request is handled.
     */
    public static void startWatchdog() {
        if (sWebCoreHandler != null) {
            sWebCoreHandler.removeMessages(105);
            sWebCoreHandler.removeMessages(106);
            sWebCoreHandler.sendEmptyMessage(105);
        }
    }

    public static void stopWatchdog() {
        if (sWebCoreHandler != null) {
            sWebCoreHandler.removeMessages(105);
            sWebCoreHandler.removeMessages(106);
            sWebCoreHandler.sendEmptyMessage(106);
        }
    }

    /**
     * Returns false when a 915 is already queued, so repeated requests collapse into one animation
     * pass. Returns true after posting a new one.
     */
    @Override
    final boolean scheduleScriptedAnimations() {
        synchronized (scriptedAnimationsLock) {
            if (scriptedAnimationsPending) {
                return false;
            }
            scriptedAnimationsPending = true;
            sendMessage(915);
            return true;
        }
    }

    /**
     * Same coalescing for frame begins, but the caller is not told whether a message was posted.
     */
    @Override
    final void requestFrameBegin() {
        synchronized (frameLock) {
            if (!frameBeginPending) {
                frameBeginPending = true;
                sendMessage(918);
            }
        }
    }

    /**
     * Forwards a resource change to the core thread as 103 with the type in arg1. It is ignored
     * before the core handler exists.
     */
    public static void notifyResourcesChanged(int resourceType) {
        if (sWebCoreHandler != null) {
            Message message = sWebCoreHandler.obtainMessage(103);
            message.arg1 = resourceType;
            sWebCoreHandler.sendMessage(message);
        }
    }

    /**
     * Null or empty data gives null, and so does any decoding failure, because every Throwable is
     * caught, including out-of-memory errors.
     */
    @Jni
    public static Bitmap createBitmap(byte[] data) {
        Bitmap bitmap = null;
        if (data != null && data.length != 0) {
            try {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (Throwable e) {}
        }
        return bitmap;
    }

    @Jni
    final void invalidateGrayImageRects() {
        sendMessage(930);
    }

    /**
     * Reports the result of moving the cursor between text inputs to the text input client as 531.
     * Nothing is sent without a CallbackProxy or a TextInputClient.
     */
    @Jni
    final void onNotifyMoveCursorToTextInput(boolean moved, boolean hasPrevious, boolean hasNext) {
        if (this.mCallbackProxy != null) {
            TextInputHelper.MoveCursorState state = new TextInputHelper.MoveCursorState();
            state.moved = moved;
            state.hasPrevious = hasPrevious;
            state.hasNext = hasNext;
            CallbackProxy proxy = this.mCallbackProxy;
            if (proxy.mTextInputClient != null) {
                Message message = proxy.obtainMessage(531);
                message.obj = state;
                proxy.sendMessage(message);
            }
        }
    }

    /**
     * Returns the scale a page would get, or 0 without args or a WebView. The
     * PageForceUserScalable setting overrides the page's own flag: 1 forces true, 2 forces false,
     * and any other value uses args.mForceTempScalable.
     */
    @Jni
    private float estimateScale(ZoomScaleResolver.CoreScaleArgs args, float density) {
        float scale = 0.0F;
        if (args != null && mWebView != null) {
            WebView.ensureScaleDefaults();
            boolean overview = args.mRestoredZoomOverviewStatus == ZoomScaleResolver.CoreScaleArgs.ZOOM_OVERVIEW_ON;
            int intValue = GlobalSettings.getInstance().getIntValue("PageForceUserScalable");
            scale = ZoomScaleResolver.resolveScale(args, 0.0F, overview, density,
                    intValue == 1 ? true : intValue == 2 ? false : args.mForceTempScalable, 0.0F).scale;
        }
        return scale;
    }

    /**
     * Pending args are only stored in mPendingScaleArgs, replacing any earlier ones. Final args
     * are posted to the UI as 243. Null args are ignored.
     */
    @Jni
    private void dispatchCoreScaleArgs(boolean pending, ZoomScaleResolver.CoreScaleArgs args) {
        if (args != null) {
            if (pending) {
                this.mPendingScaleArgs = args;
            } else {
                assert mWebView != null;
                if (mWebView != null) {
                    Message.obtain(mWebView.mPrivateHandler, 243, args).sendToTarget();
                }
            }
        }
    }

    /**
     * Resets the title bookkeeping for a new page: mVisibleTitleHeight to -1 and the other fields
     * to zero or false. Then the base class's page state is reset.
     */
    @Jni
    private void onNavToNewPage() {
        mTitleHeightRecorded = false;
        mKeepTitleVisible = false;
        mTitleScrollOffset = 0;
        mTitleScrollDelta = 0;
        mVisibleTitleHeight = -1;
        mTitleHeight = 0;
        resetPageState();
    }

    @Jni
    final void restoreTitleHeightInfo(int titleHeight, int visibleTitleHeight) {
        this.mTitleHeight = titleHeight;
        this.mVisibleTitleHeight = visibleTitleHeight;
    }

    /**
     * Acts only while mKeepTitleVisible is set. Any negative visible height becomes -1, and
     * animate is sent as 1 or 0 in arg2 of message 248.
     */
    @Jni
    final void scrollToWithVisibleTitleHeight(int x, int y, int visibleTitleHeight, boolean animate) {
        if (mKeepTitleVisible && mWebView != null) {
            int titleHeight = visibleTitleHeight < 0 ? -1 : visibleTitleHeight;
            Point point = new Point(x, y);
            Message.obtain(mWebView.mPrivateHandler, 248, titleHeight, animate ? 1 : 0, point).sendToTarget();
        }
    }

    @Override
    final float getActualScale() {
        return nativeGetCoreActualScale(mNativeClass);
    }

    /**
     * Layout state 2 is set before the first layout is triggered, and a content draw is requested
     * after it.
     */
    @Override
    protected final void onFirstLayoutRequested() {
        setLayoutState(2);
        nativeTriggerFirstLayout();
        requestContentDraw();
    }

    /**
     * Zoom-anchor preparation runs before nativeOnWindowStatusChanged so the new size can use it,
     * and nativeResetAutoAlign runs after it. A scale change first sets mAutoAlignState to 3,
     * which keeps 923 from starting an auto-align highlight.
     */
    @Override
    protected final void onWindowStatusChanged(WebView.WindowStatus status) {
        if (mLastWindowScale != status.scale) {
            mAutoAlignState = 3;
            mLastWindowScale = status.scale;
        }
        boolean alignPrepared;
        // Type 1 is read as a PointAlign, type 2 as a CenterBlockAlign, and type 3 passes only its
        // flags. Any other type, or no zoomAlign at all, prepares nothing and skips the reset.
        if (status.zoomAlign != null) {
            int type = status.zoomAlign.getType();
            int flags = status.zoomAlign.flags;
            if (type == 1) {
                ZoomAlign.PointAlign align = (ZoomAlign.PointAlign) status.zoomAlign;
                nativePreparePointZoomAlign(align.anchorX, align.docX, align.anchorY, align.docY, status.scale, flags);
                alignPrepared = true;
            } else if (type == 2) {
                ZoomAlign.CenterBlockAlign align = (ZoomAlign.CenterBlockAlign) status.zoomAlign;
                nativePrepareCenterBlockZoomAlign(align.blockLeft, align.blockTop, align.blockWidth,
                        align.blockHeight, align.viewX, align.viewY, align.viewWidth, flags);
                alignPrepared = true;
            } else if (type == 3) {
                nativePrepareOrientationChangeAlign(flags);
                alignPrepared = true;
            } else {
                alignPrepared = false;
            }
        } else {
            alignPrepared = false;
        }
        // The first status after creation, when mViewWidth is still 0, requests a content draw
        // once native has the size.
        boolean firstSize = mViewWidth == 0;
        mViewWidth = status.width;
        mViewHeight = status.height;
        mHasWindowSize = true;
        // status.width is passed both as the width and as the layout width.
        nativeOnWindowStatusChanged(mNativeClass, status.width, status.widthChanged, status.height,
                status.heightChanged, status.width, status.textWrapWidth, status.ignoreHeight, status.scale,
                status.fixedLayout, status.anchorX, status.anchorY, status.titleHeight);
        if (alignPrepared) {
            nativeResetAutoAlign();
        }
        if (firstSize) {
            requestContentDraw();
        }
    }

    @Override
    @Jni
    protected final void didFirstNonEmptyDraw() {
        super.didFirstNonEmptyDraw();
    }

    @Override
    protected final void addPaintMsgDelay(int delay) {
        nativeAddPaintMsgDelayTime(mNativeClass, delay);
    }

    /**
     * Moves a recorded scroll adjustment into drawData as a fresh ScrollAdjustState and marks the
     * holder as consumed, so each recording is applied to one draw only. With nothing pending,
     * drawData is left untouched.
     */
    @Override
    protected final void applyRecordedScrollOffset(WebViewCore.DrawData drawData) {
        ScrollAdjustHolder holder = scrollAdjustState;
        if (holder.state.pending) {
            ScrollAdjustState state = new ScrollAdjustState();
            state.pending = true;
            int x = holder.state.x;
            int y = holder.state.y;
            int deltaX = holder.state.deltaX;
            int deltaY = holder.state.deltaY;
            state.x = x;
            state.y = y;
            state.deltaX = deltaX;
            state.deltaY = deltaY;
            drawData.scrollAdjust = state;
            if (holder.state.animate) {
                state.animate = true;
            }
            holder.state.animate = false;
            holder.state.pending = false;
        }
    }

    /**
     * Records the latest adjustment. Its coordinates overwrite any earlier one not yet applied,
     * but animate only ever turns on: if two recordings arrive and the first is animated, the
     * second's coordinates are applied with animation.
     */
    @Jni
    public final void recoredAdjustScrollOffset(int x, int y, int deltaX, int deltaY, boolean animate) {
        ScrollAdjustHolder holder = scrollAdjustState;
        holder.state.pending = true;
        ScrollAdjustState state = holder.state;
        state.x = x;
        state.y = y;
        state.deltaX = deltaX;
        state.deltaY = deltaY;
        if (animate) {
            holder.state.animate = true;
        }
    }

    @Jni
    public final boolean hasRecoredAdjustScrollOffset() {
        return scrollAdjustState.state.pending;
    }

    /**
     * Visible highlights are posted to the UI right away as 246. Hidden ones are kept in
     * mPendingHighlight, replacing any earlier pending one.
     */
    @Jni
    public final void dispatchAutoAlignHighlightRects(boolean visible, boolean animate, Rect[] rects,
            int[] rectFlags) {
        WebViewCore.AutoAlignHighlight highlight = new WebViewCore.AutoAlignHighlight();
        highlight.visible = visible;
        highlight.animate = animate;
        highlight.rects = rects;
        highlight.rectFlags = rectFlags;
        if (visible) {
            Message.obtain(mWebView.mPrivateHandler, 246, highlight).sendToTarget();
        } else {
            mPendingHighlight = highlight;
        }
    }

    /**
     * Attaches a SurfaceFrameListener built from this core, listenerId, arg1 and arg2.
     * surfaceTexture must be a SurfaceTexture, and below API 14 the call does nothing.
     */
    @TargetApi(14)
    @Jni
    public final void registerSurfaceTextureFrameListener(Object surfaceTexture, int arg1, int arg2, int listenerId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ((SurfaceTexture) surfaceTexture)
                    .setOnFrameAvailableListener(new SurfaceFrameListener(this, listenerId, arg1, arg2));
        }
    }

    @TargetApi(14)
    @Jni
    public final void unregisterSurfaceTextureFrameListener(Object surfaceTexture) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ((SurfaceTexture) surfaceTexture).setOnFrameAvailableListener(null);
        }
    }

    /**
     * Custom page info goes to the WebViewClient as 560, with key and value in the Bundle as
     * infokey and infovalue.
     */
    @Jni
    protected final void onPageCustomInfo(String key, String value) {
        CallbackProxy proxy = this.mCallbackProxy;
        if (proxy.mWebViewClient != null) {
            if (CallbackProxy.sTestLogging) {
                new StringBuilder("TEST_INTERFACE==WebViewClient==onPageCustomInfo==key:").append(key)
                        .append(", value:").append(value);
            }
            Message message = proxy.obtainMessage(560);
            Bundle data = message.getData();
            data.putString("infokey", key);
            data.putString("infovalue", value);
            proxy.sendMessage(message);
        }
    }

    /**
     * Queued on mEventHub rather than through sendMessage; on the core thread it ends in
     * nativeFastParse.
     */
    @Jni
    public final void scheduleFastParse() {
        mEventHub.sendMessage(Message.obtain(null, 933));
    }

    /**
     * Only a change of state does anything. Turning the delay on sets mT2DelayState to 4 and
     * schedules 934 in 300 ms. Turning it off before then restores the boosted thread's priority,
     * as 934 would, and cancels the pending 934. The flag itself is updated last.
     */
    @Jni
    public final void setDelayingForT2(boolean delaying) {
        if (this.mDelayingForT2 != delaying) {
            if (this.mDelayingForT2) {
                CallbackProxy proxy = this.mCallbackProxy;
                if (proxy.mWebView != null && proxy.mWebView.getVisibility() == 0) {
                    WebCoreThreadBooster booster = WebCoreThreadBooster.getInstance();
                    if (booster.enabled && booster.threadId != -1) {
                        booster.boosting = false;
                        synchronized (booster) {
                            booster.boosted = false;
                        }
                        android.os.Process.setThreadPriority(booster.threadId, 0);
                    }
                }
                removeMessages(934);
            } else {
                mT2DelayState = 4;
                sendMessageDelayed(Message.obtain(null, 934), 300L);
            }
            this.mDelayingForT2 = delaying;
        }
    }

    /**
     * Starts a fresh popup-zoomer record, replacing any unfinished one. It holds background, node
     * text, name, size and scale, and the shown node id is kept for the comparison made at hide
     * time.
     */
    @Jni
    public final void onPopupZoomerShown(int background, String domNode, String nodeName, Rect rect, int nodeId,
            float scale) {
        PopupZoomerStats stats = PopupZoomerStats.getInstance();
        stats.shownNode = nodeId;
        stats.currentRecord = ListRecord.createRecord();
        MapRecord backgroundRecord = stats.currentRecord;
        if (!"bg".equals("")) {
            backgroundRecord.items.put("bg", new IntRecord(null, "bg", background));
            backgroundRecord.cachedText = null;
            backgroundRecord.cachedData = null;
        }
        MapRecord domRecord = stats.currentRecord;
        if (!"dn".equals("")) {
            domRecord.items.put("dn", new StringRecord(null, "dn", domNode));
            domRecord.cachedText = null;
            domRecord.cachedData = null;
        }
        MapRecord nameRecord = stats.currentRecord;
        if (!"n".equals("")) {
            nameRecord.items.put("n", new StringRecord(null, "n", nodeName));
            nameRecord.cachedText = null;
            nameRecord.cachedData = null;
        }
        MapRecord widthRecord = stats.currentRecord;
        int width = rect.width();
        if (!"w".equals("")) {
            widthRecord.items.put("w", new IntRecord(null, "w", width));
            widthRecord.cachedText = null;
            widthRecord.cachedData = null;
        }
        MapRecord heightRecord = stats.currentRecord;
        int height = rect.height();
        if (!"h".equals("")) {
            heightRecord.items.put("h", new IntRecord(null, "h", height));
            heightRecord.cachedText = null;
            heightRecord.cachedData = null;
        }
        MapRecord scaleRecord = stats.currentRecord;
        // The scale is stored as text, so 1.5 becomes 1.5 as a string.
        String scaleText = String.valueOf(scale);
        if (!"sc".equals("")) {
            scaleRecord.items.put("sc", new StringRecord(null, "sc", scaleText));
            scaleRecord.cachedText = null;
            scaleRecord.cachedData = null;
        }
    }

    /**
     * Completes the current popup-zoomer record with the hidden node, the hide reason and whether
     * the same node was hidden (sn 1 or 0), then adds it to the record list. Without a current
     * record, only the status is reset.
     */
    @Jni
    public final void onPopupZoomerHidden(String hiddenNode, int nodeId) {
        PopupZoomerStats stats = PopupZoomerStats.getInstance();
        int hideReason = popupZoomerStatus;
        if (stats.currentRecord != null) {
            MapRecord nodeRecord = stats.currentRecord;
            if (!"hn".equals("")) {
                nodeRecord.items.put("hn", new StringRecord(null, "hn", hiddenNode));
                nodeRecord.cachedText = null;
                nodeRecord.cachedData = null;
            }
            MapRecord reasonRecord = stats.currentRecord;
            if (!"hr".equals("")) {
                reasonRecord.items.put("hr", new IntRecord(null, "hr", hideReason));
                reasonRecord.cachedText = null;
                reasonRecord.cachedData = null;
            }
            if (nodeId == stats.shownNode) {
                MapRecord sameNodeRecord = stats.currentRecord;
                if (!"sn".equals("")) {
                    sameNodeRecord.items.put("sn", new IntRecord(null, "sn", 1));
                    sameNodeRecord.cachedText = null;
                    sameNodeRecord.cachedData = null;
                }
            } else {
                MapRecord sameNodeRecord = stats.currentRecord;
                if (!"sn".equals("")) {
                    sameNodeRecord.items.put("sn", new IntRecord(null, "sn", 0));
                    sameNodeRecord.cachedText = null;
                    sameNodeRecord.cachedData = null;
                }
            }
            ListRecord records = stats.records;
            MapRecord current = stats.currentRecord;
            if (current != null) {
                // With merge keys configured, the record is merged into the first existing record
                // whose values for all merge keys match. Without merge keys, it is simply
                // appended.
                if (records.mergeKeys != null && records.mergeKeys.length != 0) {
                    // Merge into an existing record whose merge keys all match, otherwise append.
                    int matched = 0;
                    for (MapRecord existing : records.records) {
                        String[] keys = records.mergeKeys;
                        if (current != null && keys != null && keys.length != 0) {
                            int equalCount = 0;
                            for (String key : keys) {
                                StatRecord existingValue = existing.items.get(key);
                                StatRecord currentValue = current.items.get(key);
                                // A key counts as matching when both values are the same reference
                                // (both absent included) or the existing value equals the current
                                // one.
                                equalCount = existingValue != currentValue
                                        && (existingValue == null || !existingValue.equals(currentValue))
                                        ? equalCount : equalCount + 1;
                            }
                            if (equalCount == keys.length) {
                                matched = 1;
                            } else {
                                matched = 0;
                            }
                        } else {
                            matched = 0;
                        }
                        if (matched == 0) {
                            continue;
                        }
                        // On a match, the merge keys are removed from the current record. Its
                        // remaining entries are then merged into the existing record, or added
                        // where the existing record has no such key, and the search stops.
                        String[] mergeKeys = records.mergeKeys;
                        if (mergeKeys != null && mergeKeys.length != 0) {
                            for (String key : mergeKeys) {
                                current.items.remove(key);
                            }
                            current.cachedText = null;
                            current.cachedData = null;
                        }
                        if (current instanceof MapRecord) {
                            for (Map.Entry entry : ((MapRecord) current).items.entrySet()) {
                                if (existing.items.containsKey(entry.getKey())) {
                                    existing.items.get(entry.getKey()).merge((StatRecord) entry.getValue());
                                    continue;
                                }
                                ((Map) existing.items).put(entry.getKey(), entry.getValue());
                            }
                            existing.cachedText = null;
                            existing.cachedData = null;
                        }
                        break;
                    }
                    // No existing record matched, so the current one is appended as a new entry.
                    if (matched == 0) {
                        records.records.add(current);
                    }
                    records.cachedText = null;
                    records.cachedData = null;
                } else {
                    records.records.add(current);
                }
            }
            // The list is flushed on every second hidden zoomer, using the shared clone-and-upload
            // steps.
            if (++stats.pendingCount >= 2) {
                StatRecord allRecords = stats.records;
                if (StatUploader.getInstance() != null && allRecords.name != null && allRecords.category != null) {
                    try {
                        StatUploader uploader = StatUploader.getInstance();
                        StatRecord copy = allRecords.cloneRecord();
                        if (!GlobalSettings.getInstance().isEnableEmbeddedSdk() && copy != null) {
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                StatUploader.upload(copy);
                            } else {
                                Message message = uploader.obtainMessage(1);
                                message.obj = copy;
                                uploader.sendMessage(message);
                            }
                        }
                    } catch (CloneNotSupportedException e) {}
                    allRecords.clear();
                }
                stats.pendingCount = 0;
            }
        }
        // The hide reason applies to one hide only.
        popupZoomerStatus = 0;
    }

    /**
     * Prefetches links near the reading position after a scroll ends, and only while the
     * prefetcher is enabled. A jump of more than 400 from the last position only records the new
     * position. A shorter move probes up to three points in the viewport for large links and
     * queues them.
     */
    private void prefetchLinksAtScroll(int scrollPosition) {
        if (LinkPrefetcher.getInstance().enabled) {
            linkHitRatio = LinkPrefetcher.getInstance().hitRatio;
            System.currentTimeMillis();
            // Example: from a last position of 1000, a scroll end at 1300 probes, while one at
            // 1500 only updates lastScrollY.
            if (scrollPosition <= lastScrollY + 400 && lastScrollY <= scrollPosition + 400) {
                lastScrollY = scrollPosition;
                // The view size and scroll offsets are divided by the WebView scale to get
                // document coordinates. The title bar's height, if there is a title bar, is
                // removed from the view height first.
                int viewWidth = (int) (this.mWebView.getWidth() / this.mWebView.getScale());
                int height = this.mWebView.getHeight();
                WebView mWebView = this.mWebView;
                int viewHeight = (int) ((height - (mWebView.mTitleBar != null ? mWebView.mTitleBar.getHeight() : 0))
                        / this.mWebView.getScale());
                int docScrollX = (int) (this.mWebView.getScrollX() / this.mWebView.getScale());
                int docScrollY = (int) (this.mWebView.getScrollY() / this.mWebView.getScale());
                // The probe rows sit three quarters down the view and one tenth of the view height
                // above and below that. A row is kept only if it lies at least a quarter of the
                // view height from either edge. For a viewHeight of 800: margin 200, step 80,
                // offsets 600, 680 and 520; 680 exceeds 600 and is skipped.
                int margin = viewHeight / 4;
                int step = viewHeight / 10;
                // Every probe sits one third of the way across the view.
                int probeX = viewWidth / 3 + docScrollX;
                System.currentTimeMillis();
                // Pending prefetches from the previous position are cleared before new ones are
                // queued.
                LinkPrefetcher.getInstance().clearPending();
                System.currentTimeMillis();
                int[] probeOffsets = new int[3];
                probeOffsets[0] = viewHeight / 4 * 3;
                probeOffsets[1] = probeOffsets[0] + step;
                probeOffsets[2] = probeOffsets[0] - step;
                for (int i = 0; i < 3; i++) {
                    int offset = probeOffsets[i];
                    if (offset >= margin && offset <= viewHeight - margin) {
                        // The row's position in tenths of the view height goes to the
                        // PrefetchHandler as 118: 600 of 800 gives 7, and 520 gives 6.
                        int ratio = offset * 10 / viewHeight;
                        PrefetchHandler.getInstance().obtainMessage(118, ratio, 0).sendToTarget();
                        int probeY = offset + docScrollY;
                        String linkUrl;
                        if (this.mWebView != null && probeX > 0 && probeY > 0) {
                            WebViewCore.WebKitHitTest hitTest = hitTest(probeX, probeY, 5, false);
                            // A hit qualifies only with a link URL, anchor text of at least 5
                            // characters, and an enclosing box at least a third of the view wide
                            // and 1/linkHitRatio of the view tall, both measured in document
                            // units.
                            if (hitTest.mLinkUrl != null && hitTest.mAnchorText != null
                                    && hitTest.mAnchorText.length() >= 5 && hitTest.mEnclosingParentRects.length > 0
                                    && !(hitTest.mEnclosingParentRects[0].width()
                                    < this.mWebView.getWidth() / 3 / this.mWebView.getScale())
                                    && !(hitTest.mEnclosingParentRects[0].height()
                                    < this.mWebView.getHeight() / linkHitRatio / this.mWebView.getScale())) {
                                linkUrl = hitTest.mLinkUrl;
                            } else {
                                linkUrl = null;
                            }
                        } else {
                            linkUrl = null;
                        }
                        if (linkUrl != null && linkUrl.length() > 0) {
                            LinkPrefetcher prefetcher = LinkPrefetcher.getInstance();
                            // The URL must be 5 to 2048 characters long, the connection type must
                            // be 3, and the network level must be 12 or above 13. The queue holds
                            // at most 10 tasks: the oldest is polled before an 11th is added. Each
                            // task gets priority 12, and 259 is then sent to the prefetcher.
                            if (linkUrl != null && linkUrl.length() >= 5 && linkUrl.length() <= 2048
                                    && NetworkStatus.getInstance().connectionType == 3
                                    && prefetcher.enabled
                                    && (prefetcher.networkLevel > 13 || prefetcher.networkLevel == 12)) {
                                if (prefetcher.pendingTasks.size() >= 10) {
                                    prefetcher.pendingTasks.poll();
                                }
                                LinkPrefetcher.PrefetchTask task = new LinkPrefetcher.PrefetchTask();
                                task.url = linkUrl;
                                task.priority = 12;
                                synchronized (prefetcher) {
                                    prefetcher.pendingTasks.add(task);
                                }
                                prefetcher.sendEmptyMessage(259);
                            }
                        }
                    }
                }
                System.currentTimeMillis();
            } else {
                lastScrollY = scrollPosition;
            }
        }
    }

    public final boolean canOptimizeForScroll() {
        return nativeCanOptimizateForScroll(mNativeClass);
    }

    private native void nativeAddPaintMsgDelayTime(int nativeClass, int delay);

    private native boolean nativeCanOptimizateForScroll(int nativeClass);

    private native void nativeClearAutoAlignHighlight();

    private native void nativeColorChooserCallback(int color);

    private native String nativeEvaluateJavascript(String script);

    private native void nativeFastParse();

    private native boolean nativeFocusTextInputByPoint(int x, int y);

    private native float nativeGetCoreActualScale(int nativeClass);

    private native String nativeGetEditorContent();

    /**
     * Callers pass null arrays first to learn the rectangle count, then arrays of that size to
     * have them filled.
     */
    private native int nativeGetRectsFromCurrentFindText(Rect[] rects, int[] rectFlags);

    private native void nativeMarkForceTempScalable();

    /**
     * The neighbour flags are Boolean objects taken straight from MoveCursorRequest.
     */
    private native boolean nativeMoveCursorToTextInput(int direction, Point caretPoint, Boolean hasPrevious,
            Boolean hasNext);

    private native void nativeNotificationPermissionsProvide(String origin, boolean allow, boolean remember);

    private native void nativeNotifyNeedLayersOpt(int optimize);

    private native void nativeNotifyPopupZoomerHidden(int nativeClass);

    private native void nativeNotifyPopupZoomerShown(int nativeClass);

    private native void nativeOnFirstNonEmptyDisplay(int nativeClass, double requestDistance,
            double responseDistance, double t1Delta);

    private native void nativeOnScrollEnd(int nativeClass, int x, int y);

    private native void nativeOnWindowStatusChanged(int nativeClass, int width, boolean widthChanged, int height,
            boolean heightChanged, int layoutWidth, int textWrapWidth, boolean ignoreHeight, float scale,
            boolean fixedLayout, int anchorX, int anchorY, int titleHeight);

    private native void nativePrepareCenterBlockZoomAlign(int blockLeft, int blockTop, int blockWidth,
            int blockHeight, int viewX, int viewY, int viewWidth, int flags);

    private native void nativePrepareOrientationChangeAlign(int flags);

    private native void nativePreparePointZoomAlign(int anchorX, float docX, int anchorY, float docY, float scale,
            int flags);

    static native void nativeQuitWebCoreThread();

    private native void nativeRecordTitleHeightInfo(int nativeClass, int titleHeight, int visibleTitleHeight);

    private native void nativeResetAutoAlign();

    private native void nativeSendBackHistoryPicture(int historyIndex, int pictureId, boolean isBack);

    private native void nativeSetDisplaySoftKeyboardOnFocused(int nativeClass, boolean display);

    private native void nativeSetEditorContent(String content);

    private static native void nativeSetPageScrolling(boolean scrolling);

    private native void nativeSetTouchSlop(int touchSlop);

    private native void nativeStartAutoAlignHighlight(int x, int y);

    private native void nativeStatPinchZoomOut(int nativeClass);

    private native void nativeTriggerFirstLayout();

    public static native void nativeUpdatePluginCache(boolean update);

    final native void nativeCallbackSurfaceTextureFrameListener(int listenerId, int frameId);

    protected final native void nativeCheckEnablePluginCallBack();

    public final native void nativeClearAllXhtmlCache();

    public final native void nativeClearCookie();

    public final native void nativeClearFavicon();

    public final native void nativeClearFormData();

    protected final native void nativeClearHostZoomRate();

    public final native void nativeClearXhtmlCache(String url);

    protected final native void nativeConfirmComposition(String text, int newCursorPosition);

    protected final native void nativeContentInvalidate(int nativeClass);

    protected final native void nativeDownloadInstallPluginCallback(String mimeType, int result);

    protected final native void nativeDrawFixed(Canvas canvas, int x, int y, float[] matrix, int flags);

    protected final native void nativeEnablePluginCallback(String mimeType, int result);

    protected final native void nativeExpandTextSelection();

    protected final native int nativeHandleLongPressEvent(int nativeClass, int x, int y, int[] nodeRect,
            int[] nodeInfo, int[] extraInfo, int slop, int scrollX, int scrollY);

    @Override
    final native void nativeHandlePluginTouchEvent(int action, float x, float y, int metaState);

    protected final native void nativeInvalidateGrayImageRects(int nativeClass);

    final native boolean nativeIsInPluginBound(int x, int y);

    protected final native void nativeLoadAndShowPicture(String url);

    protected final native void nativeOnBatteryChange(boolean charging, double chargingTime,
            double dischargingTime, double level);

    protected final native void nativeOnExitPictureMode();

    public final native void nativeOnFocusChanged(boolean focused);

    public final native void nativeOnForegroundChanged(boolean foreground);

    protected final native void nativeOnHighlightVisibilityChanged(int nativeClass, int visibility, int nodeId);

    protected final native void nativeOnSelectingTextChanged(boolean selecting, boolean keepSelection);

    protected final native void nativeOnSettingsChange(int nativeClass, String settings);

    protected final native void nativeOnSipScrolled(int x, int y, int deltaX, int deltaY);

    protected final native void nativeOnThemeChange();

    protected final native void nativePerformClickWhenSelectingText(int x, int y);

    protected final native void nativePlayPotentialFlashVideoCallback(int callbackId, int result);

    public final native boolean nativeRequestBackOrForwardPreview(boolean forward, Rect bounds, Bitmap bitmap,
            int width, int height, int configType);

    protected final native void nativeRequestPictureByUrl(String url);

    protected final native void nativeRequestShowNextPicture(boolean loop);

    protected final native void nativeRequestShowPreviousPicture(boolean loop);

    public final native void nativeResetDiskCacheStatus(int status);

    protected final native void nativeSaveHostZoomRate(float zoomRate);

    public final native void nativeSavePageToDiskCache();

    public final native void nativeSaveSessionCookie();

    protected final native boolean nativeSelectTextInTextControlFromDoubleTap(int x, int y);

    protected final native void nativeSendPluginVisibleScreen();

    protected final native void nativeSetCompositionRange(String text, int start, int end, int nodePointer);

    protected final native void nativeSetCompositionRegion(int start, int end, int nodePointer);

    protected final native void nativeSetEditableSelectionOffsets(int start, int end, int nodePointer);

    protected final native void nativeSetPageDevicePixelRatio(float ratio);

    protected final native void nativeSetPictureCountListenerArguments(boolean hasListener, int arg1, int arg2,
            int minPictureCount);

    protected final native void nativeSetPictureListenerArguments(boolean hasListener, int arg1, int arg2);

    protected final native void nativeSetPrivateBrowsing(boolean privateBrowsing);

    protected final native void nativeSetWebViewType(int webViewType);

    final native boolean nativeShouldRenderToGLSurfaceView(int nativeClass);

    protected final native void nativeSuppressCaretPainting(boolean suppress);

    public final native void nativeSwitchLayoutTo(int layout);

    public final native float[] nativeUpdateTexImageAndGetTransformMatrix(long surfaceTexture, int textureId);

    public final native void nativeUpdateVisitedLink(String url);

    protected final native void nativeVerifyPluginCallback(boolean verified, String mimeType, int result);

    protected final native void nativeVisibilityChanged(boolean visible);

    public final native void nativeWillHideFullScreenFromGL(long layer);

    /**
     * Carries a client's answer about a flash video back to the core thread. The value must be an
     * Integer, and it is sent as 565 with the stored callbackId in arg1 and the result in arg2.
     */
    private final class FlashVideoCallback implements ValueCallback {
        private int callbackId;

        private FlashVideoCallback(int callbackId) {
            this.callbackId = callbackId;
        }

        @Override
        public final void onReceiveValue(Object value) {
            Integer result = (Integer) value;
            WebViewCoreEx.this.sendMessageWithArgs(565, callbackId, result.intValue());
        }
    }

    /**
     * Snapshot of an edit field's selection, posted to the UI as 112. When initEditField builds
     * it, type is 1 for a collapsed caret and 2 for a range; updateTextSelection passes native's
     * own type.
     */
    static final class EditFieldState {
        int selectionMode = 0;
        int type;
        int textGeneration;
        int fieldPointer;
        int selectionStart;
        int selectionEnd;

        public EditFieldState(int type, int textGeneration, int fieldPointer, int selectionStart, int selectionEnd) {
            this.type = type;
            this.textGeneration = textGeneration;
            this.fieldPointer = fieldPointer;
            this.selectionStart = selectionStart;
            this.selectionEnd = selectionEnd;
        }
    }

    /**
     * Arguments for message 241. lineNumber is 1-based, as insertLineToFile expects.
     */
    static final class FileWriteArgs {
        String path;
        String text;
        int lineNumber;
    }

    static final class HistoryPictureArgs {
        int historyIndex;
        int pictureId;
        boolean isBack;
    }

    /**
     * Carries the notification permission answer handled by 863. origin, allow and remember go
     * straight to native.
     */
    static final class FindRequest {
        String origin;
        boolean allow;
        boolean remember;
    }

    /**
     * Request for message 310. requestResult is checked for cancellation before rendering, and
     * success is written before the reply is sent.
     */
    public static final class BackForwardPreviewRequest {
        int index;
        boolean fromGesture;
        boolean forward;
        Rect bounds;
        Bitmap bitmap;
        int width;
        int height;
        ValueCallback<Bundle> callback;
        boolean success;
        Message replyMessage;
        BrowserExtension.SnapshotRequestResult requestResult;
    }

    /**
     * Request for message 911. caretPoint and moved are filled in only when the move succeeds with
     * a nonzero direction, and only then is replyMessage sent.
     */
    static final class MoveCursorRequest {
        Message replyMessage;
        int direction;
        Point caretPoint;
        boolean moved;
        Boolean hasPrevious;
        Boolean hasNext;
    }

    /**
     * Request for message 935. result holds the script's return string when the reply is sent.
     */
    static final class JsEvalRequest {
        String script;
        ValueCallback<String> callback;
        String result;
        Message replyMessage;
    }

    /**
     * Request for message 533. icons is filled from the frame before any reply is sent.
     */
    static final class IconsRequest {
        ValueCallback<HashMap> callback;
        HashMap icons;
        Message replyMessage;
    }

    static final class CustomViewRequest {
        com.uc.webview.browser.interfaces.BrowserClient.CustomViewCallbackEx callback;
        View view;
        Message replyMessage;
    }

    /**
     * Request for message 532. success holds the native save outcome when replyMessage arrives,
     * with the request as its obj.
     */
    static final class SavePageRequest {
        String pathName;
        String fileName;
        int pageStorageType;
        ValueCallback<Boolean> callback;
        Message replyMessage;
        boolean success;
    }

    /**
     * Request for message 543. count is filled in only when a reply is going to be sent.
     */
    static final class PictureCountRequest {
        String savePath;
        Integer count;
        ValueCallback<Integer> callback;
        Message replyMessage;
    }

    /**
     * Request for message 531. It is answered the same way as SavePageRequest, with the
     * page-picture save outcome in success.
     */
    static final class SavePictureRequest {
        String pathName;
        String fileName;
        String imageUrl;
        ValueCallback<Bundle> callback;
        Message replyMessage;
        boolean success;
    }

    static final class PluginDataArgs {
        String url;
        Vector<Byte> data;
    }

    static final class PostFormData {
        String url;
        String method;
        Vector<String> formKeys;
        Vector<String> formValues;
    }
}
