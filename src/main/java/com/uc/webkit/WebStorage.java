/*
 * Singleton bridge between the IWebStorage API and a native per-origin storage store. Each public
 * call checks the current thread's name: on "WebViewCoreThread" it calls the natives directly and
 * answers at once. On any other thread it wraps its arguments in a Message and hands it to the
 * StorageHandler created by ensureHandler. The message codes are 1 set quota, 2 delete origin, 3
 * delete all, 4 list origins, 5 usage and 6 quota. Until ensureHandler has run, calls made off the
 * core thread are dropped.
 */
package com.uc.webkit;

import android.os.Handler;
import android.os.Message;
import android.webkit.ValueCallback;

import com.uc.webview.export.internal.interfaces.IWebStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class WebStorage implements IWebStorage {

	private static WebStorage instance = null;

	/**
	 * Rebuilt from scratch by every query made on the core thread; the old map is replaced, not
	 * merged.
	 */
	Map<String, com.uc.webview.export.WebStorage.Origin> origins;

	private Handler handler = null;

	Handler coreHandler = null;

	// Reloads every origin with its quota and usage from the native store.
	void loadOrigins() {
		// The native set is cast to Set<String> without a check, so an element of any other type
		// would throw ClassCastException in the loop.
		Set set = nativeGetOrigins();
		origins = new HashMap<>();
		for (String str : (Set<String>) set) {
			com.uc.webview.export.WebStorage.Origin ori = new com.uc.webview.export.WebStorage.Origin(
					str, nativeGetQuotaForOrigin(str), nativeGetUsageForOrigin(str));
			origins.put(str, ori);
		}
	}

	/**
	 * Drops the message silently while coreHandler is null.
	 */
	void postToCoreHandler(Message msg) {
		if (coreHandler != null) {
			coreHandler.sendMessage(msg);
		}
	}

	/**
	 * Synchronized on the same object as postMessage, so a message posted after this call finishes
	 * sees the new handler.
	 */
	public final synchronized void ensureHandler() {

		if (handler == null) {
			handler = new StorageHandler(this);
		}
	}

	@Override
	public final void getOrigins(final ValueCallback<Map> callback) {
		if (callback == null) {
			return;
		}
		// The thread is recognised by its name alone, not by a Looper or thread identity.
		String name = Thread.currentThread().getName();
		if ("WebViewCoreThread".equals(name)) {
			Set set = nativeGetOrigins();
			origins = new HashMap<>();
			for (String str : (Set<String>) set) {
				com.uc.webview.export.WebStorage.Origin ori = new com.uc.webview.export.WebStorage.Origin(
						str, nativeGetQuotaForOrigin(str), nativeGetUsageForOrigin(str));
				origins.put(str, ori);
			}
			callback.onReceiveValue(origins);
		} else {
			// The callback is the message object; sendMessage makes the handler the target.
			Message msg = Message.obtain(null, 4,
					callback);
			postMessage(msg);
		}
	}

	@Override
	public final void getUsageForOrigin(final String origin,
                                        final ValueCallback<Long> callback) {
		if (callback == null) {
			return;
		}
		// A null origin is answered synchronously with null and never reaches the native store.
		if (origin == null) {
			callback.onReceiveValue(null);
			return;
		}
		String name = Thread.currentThread().getName();
		if ("WebViewCoreThread".equals(name)) {
			Set set = nativeGetOrigins();
			origins = new HashMap<>();
			for (String str : (Set<String>) set) {
				com.uc.webview.export.WebStorage.Origin ori = new com.uc.webview.export.WebStorage.Origin(
						str, nativeGetQuotaForOrigin(str), nativeGetUsageForOrigin(str));
				origins.put(str, ori);
			}
			com.uc.webview.export.WebStorage.Origin ori = origins.get(origin);
			// Gives null when the origin is not in the freshly loaded native set.
			callback.onReceiveValue(ori == null ? null : new Long(ori.getUsage()));
		} else {
			// Off the core thread, the origin and callback travel in a map under the keys "origin"
			// and "callback".
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("origin", origin);
			map.put("callback", callback);
			Message msg = Message.obtain(null,
					5, map);
			postMessage(msg);
		}
	}

	@Override
	public final void getQuotaForOrigin(final String origin,
			final ValueCallback<Long> callback) {
		if (callback == null) {
			return;
		}
		if (origin == null) {
			callback.onReceiveValue(null);
			return;
		}
		String name = Thread.currentThread().getName();
		if ("WebViewCoreThread".equals(name)) {
			Set set = nativeGetOrigins();
			origins = new HashMap<>();
			for (String str : (Set<String>) set) {
				com.uc.webview.export.WebStorage.Origin ori = new com.uc.webview.export.WebStorage.Origin(
						str, nativeGetQuotaForOrigin(str), nativeGetUsageForOrigin(str));
				origins.put(str, ori);
			}
			com.uc.webview.export.WebStorage.Origin ori = origins.get(origin);
			callback.onReceiveValue(ori == null ? null : new Long(ori.getQuota()));
		} else {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("origin", origin);
			map.put("callback", callback);
			Message msg = Message.obtain(null,
					6, map);
			postMessage(msg);
		}
	}

	@Override
	@Deprecated
	public final void setQuotaForOrigin(String origin, long quota) {
		if (origin == null) {
			return;
		}

		String name = Thread.currentThread().getName();
		if ("WebViewCoreThread".equals(name)) {
			nativeSetQuotaForOrigin(origin, quota);
		} else {
			// Code 1 carries the origin and quota packed into an Origin object.
			Message msg = Message.obtain(null,
					1,
					new com.uc.webview.export.WebStorage.Origin(origin, quota));
			postMessage(msg);
		}
	}

	@Override
	public final void deleteOrigin(String origin) {
		if (origin == null) {
			return;
		}

		String name = Thread.currentThread().getName();
		if ("WebViewCoreThread".equals(name)) {
			nativeDeleteOrigin(origin);
		} else {
			Message msg = Message.obtain(null,
					2,
					new com.uc.webview.export.WebStorage.Origin(origin));
			postMessage(msg);
		}
	}

	@Override
	public final void deleteAllData() {
		String name = Thread.currentThread().getName();
		if ("WebViewCoreThread".equals(name)) {
			nativeDeleteAllData();
		} else {
			// Code 3 has no payload.
			Message msg = Message.obtain(null,
					3);
			postMessage(msg);
		}
	}

	/**
	 * Messages are discarded while handler is null, meaning ensureHandler has not yet been called.
	 */
	final synchronized void postMessage(Message msg) {
		if (handler != null) {
			handler.sendMessage(msg);
		}

	}

	/**
	 * Creates the single instance lazily on the first call.
	 */
	public static WebStorage getInstance() {
		if (instance == null) {
			instance = new WebStorage();
		}
		return instance;
	}

	static native long nativeGetQuotaForOrigin(String origin);

	static native long nativeGetUsageForOrigin(String origin);

	static native Set nativeGetOrigins();

	static native void nativeSetQuotaForOrigin(String origin, long quota);

	static native void nativeDeleteOrigin(String origin);

	static native void nativeDeleteAllData();

	private static native void nativeSetAppCacheMaximumSize(long size);

}
