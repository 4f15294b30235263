/*
 * Runs one background thread that checks on the WebCore thread by sending it pings. It only starts
 * when enable() has been called and the native side also reports the watchdog as enabled. run()
 * prepares a looper and creates a WatchdogHandler. It then posts message 197 to the core handler,
 * with a PING message for the watchdog handler as its object, stamps lastPingTime and schedules a
 * RESUME for 30 seconds later. The static entry points lock on the class, so pause, resume and
 * start2 cannot interleave with the setup in run(); pause drops any queued pings, and resume sends
 * a fresh one.
 */
package com.uc.webkit;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public final class WebCoreThreadWatchdog implements Runnable {

	private static final boolean DEBUG = false;
	private static long startTime = 0;
	/**
	 * Delay in milliseconds before the RESUME message is delivered after each ping is sent: 30000
	 * ms is 30 seconds.
	 */
	private static final int PING_FREQUENCY = 30000;
	private static final int PING = 100;
	private static final int RESUME = 101;

	private static boolean enabled = false;
	private static WebCoreThreadWatchdog instance = null;
	private Set<WebView> registeredWebViews;
	/**
	 * Set to the uptime at which the latest ping was posted to the WebCore thread.
	 */
	long lastPingTime = SystemClock.uptimeMillis();
	private int pingCount = 0;
	boolean pingPending = false;

	Handler webCoreHandler;
	Handler watchdogHandler;

	private boolean reportingEnabled = false;
	boolean paused;

	private WebCoreThreadWatchdog(Handler webCoreHandler) {
		this.webCoreHandler = webCoreHandler;
	}

	final native void nativeCrashForWebCoreThreadWatchdog();
	//true 代表kernel 开启战队线程的检测 ，false 不开启栈对线程检测
	private native boolean nativeWebCoreThreadWatchdogEnabled();

	public static void enable() {
		enabled = true;
	}

	/**
	 * Starts nothing unless enable() ran earlier, because start2 checks the enabled flag first.
	 */
	public static void registerCoreWebView() {
          start2(WebViewCore.webCoreHandler);

	}

	/**
	 * Returns the existing instance on later calls. It returns null while the watchdog is not
	 * enabled, or when the native side declines it; in that case instance stays null, so a later
	 * call runs the native check again.
	 */
	public static synchronized WebCoreThreadWatchdog start2(Handler webcore) {
		if (enabled && instance == null) {
			if (DEBUG) {
				Log.e("watchdog", "WebCoreThreadWatchdog.start()");
			}

			instance = new WebCoreThreadWatchdog(webcore);
                        //kernel side disabled watchdog 
			if (!instance.nativeWebCoreThreadWatchdogEnabled()) {
				if (DEBUG) {
					Log.e(
							"watchdog",
							"disable WebCoreThreadWatchdog because of nativeWebCoreThreadWatchdogEnabled()");
				}
				instance = null;
				return instance;
			}

			startTime = SystemClock.uptimeMillis();
			Thread thread = new Thread(instance, "WebCoreThreadWatchdog");
			thread.start();
		}

		return instance;
	}

	public static synchronized void registerWebView(WebView webView) {
		if (instance != null) {
			if (DEBUG) {
				Log.e("watchdog", "WebCoreThreadWatchdog.registerWebView()");
			}

			instance.addWebView(webView);
		}
	}

	public static synchronized void unregisterWebView(WebView webView) {
		if (instance != null) {
			if (DEBUG) {
				Log.e("watchdog", "WebCoreThreadWatchdog.unregisterWebView()");
			}

			instance.removeWebView(webView);
		}
	}

	public static synchronized void pause() {
		if (instance != null) {
			if (DEBUG) {
				Log.e("watchdog", "WebCoreThreadWatchdog.pause()");
			}

			instance.pauseThread();
		}
	}

	public static synchronized void resume() {
		if (instance != null) {
			if (DEBUG) {
				Log.e("watchdog", "WebCoreThreadWatchdog.resume()");
			}

			instance.resumeThread();
		}
	}

	private void addWebView(WebView webView) {
		if (registeredWebViews == null) {
			registeredWebViews = new HashSet<WebView>();
		}

		registeredWebViews.add(webView);
	}

	private void removeWebView(WebView webView) {
		if (registeredWebViews != null) {
			registeredWebViews.remove(webView);
		}
	}

	private void pauseThread() {
		// The flag is set even before run() has built watchdogHandler; run() reads it under the
		// same class lock and then skips the first ping.
		paused = true;
		if (watchdogHandler != null) {
			watchdogHandler.removeMessages(RESUME);
			watchdogHandler.removeMessages(PING);
			// 197 is the message that carries the ping into the WebCore thread, so removing it
			// stops a ping that is already queued there.
			webCoreHandler.removeMessages(197);
		}
	}

	/**
	 * Does nothing unless pause() ran first. If the watchdog thread has no handler yet, only the
	 * flag is cleared and run() sends the first ping itself.
	 */
	private void resumeThread() {
		if (paused) {
			paused = false;

			if (watchdogHandler != null) {
				webCoreHandler.obtainMessage(197,
						watchdogHandler.obtainMessage(PING)).sendToTarget();
				lastPingTime = SystemClock.uptimeMillis();
				watchdogHandler.sendMessageDelayed(watchdogHandler
						.obtainMessage(RESUME), PING_FREQUENCY);
			}
		}
	}

	/**
	 * Not synchronized, and it has no effect before start2 has created the instance.
	 */
	public static void setReportingEnabled(boolean enabled) {
		if (instance != null) {
			instance.reportingEnabled = enabled;
		}
	}

	@Override
	public final void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		Looper.prepare();

		// The handler is published under the class lock so that pause() and resume(), which hold
		// the same lock, see either null or a fully built handler.
		synchronized (WebCoreThreadWatchdog.class) {
			watchdogHandler = new WatchdogHandler(this);
		}

		// The first ping goes out only if pause() did not run between thread start and this point.
		synchronized (WebCoreThreadWatchdog.class) {
			if (!paused) {
				webCoreHandler.obtainMessage(197,
						watchdogHandler.obtainMessage(PING)).sendToTarget();
				lastPingTime = SystemClock.uptimeMillis();
				watchdogHandler.sendMessageDelayed(watchdogHandler
						.obtainMessage(RESUME), PING_FREQUENCY);
			}
		}

		// Blocks for the life of the thread and dispatches the PING and RESUME messages.
		Looper.loop();
	}
}
