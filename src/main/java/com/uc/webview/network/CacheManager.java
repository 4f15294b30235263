/*
 * Decides whether HTTP responses may be cached, builds CacheEntry objects from their headers, and
 * buffers each response body in memory until it is handed off as a write task. Native code drives
 * the write path through the @Jni entry points: createCacheFile parses a header map and registers
 * a pending entry under the caller's key, appendCacheFile adds body chunks, and saveCacheFile or
 * removeCacheFile ends that entry. Lookups and existence checks go to CacheStore with the current
 * private-mode flag. All state is static and shared: the enabled and privateMode switches,
 * pendingEntries, pendingTasks and the CacheStats counters, which report() turns into a stat
 * record and then zeroes.
 */
package com.uc.webview.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.uc.webkit.GlobalSettings;
import com.uc.webview.business.stat.core.StatElement;
import com.uc.webview.business.stat.core.StatHandler;
import com.uc.webview.business.stat.core.data.IntStat;
import com.uc.webview.business.stat.core.data.LongStat;
import com.uc.webview.business.stat.core.data.StatGroup;
import com.uc.webview.business.stat.core.data.StatRecord;
import com.uc.webview.export.annotations.Jni;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HeaderElement;
import org.apache.http.message.BasicHeaderValueParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.util.CharArrayBuffer;

public final class CacheManager {
	/**
	 * Stays null until init() runs.
	 */
	private static Handler workHandler = null;
	/**
	 * Master switch. Most entry points do nothing or return false until enable() sets it, and
	 * nothing in this class sets it back to false.
	 */
	private static boolean enabled = false;
	/**
	 * Passed to every CacheStore lookup and existence check. In buildEntry it also moves non-image
	 * entries to the toPrivateUrl key.
	 */
	private static boolean privateMode = false;

	// Indices into the per-operation counters of CacheStats; must be set up before stats.
	public static int TYPE_START = 0;
	public static int TYPE_INIT = 1;
	public static int TYPE_UPDATE = 2;
	public static int TYPE_DATA = 3;
	public static int TYPE_TRANSFER = 4;
	public static int TYPE_COUNT = 5;

	/**
	 * Passed to CacheConfig.isSourceEnabled together with the "3rd" tag.
	 */
	private static short sourceType = 0;
	public static HashMap<String, String> headerMap = new HashMap<String, String>();
	private static CacheStats stats = new CacheStats();
	/**
	 * Used only to reach the native instance method nativeDeleteCache.
	 */
	private static CacheManager instance = new CacheManager();

	/**
	 * Entries between createCacheFile and saveCacheFile or removeCacheFile, keyed by the native
	 * cache key. A second createCacheFile with the same key replaces the earlier map entry.
	 */
	private static Map<String, CacheEntry> pendingEntries = new HashMap<String, CacheEntry>();

	/**
	 * While true, periodicTask does not send message 154. startup also sets it before loading the
	 * store, so after startup that message is not sent from here.
	 */
	private static boolean syncPending = false;
	/**
	 * When either this flag or saveBlocked is true, periodicTask skips the config refresh, store
	 * processing and sync request.
	 */
	private static boolean loadBlocked = false;
	private static boolean saveBlocked = false;

	/**
	 * FIFO of deferred work such as body write tasks, drained by runPendingTasks under a time
	 * budget. The list has no synchronization of its own.
	 */
	private static LinkedList<Runnable> pendingTasks = new LinkedList<Runnable>();

	/**
	 * Both timestamps are in elapsedRealtime milliseconds and start at class load, so the first
	 * config refresh waits 15 minutes and the first sync request at least 2 seconds.
	 */
	private static long lastTrimTime = SystemClock.elapsedRealtime();
	private static long lastSyncTime = SystemClock.elapsedRealtime();

	/**
	 * Matches an optional x- prefix, a type made of letters or '*', a slash, then a subtype of
	 * word characters, '+', '*', '-' and '.'. Because it is anchored at both ends, parameters or
	 * spaces make it fail, so parseMimeType strips and trims first. For example "text/html" and
	 * "application/xhtml+xml" match, while "text html" does not.
	 */
	private static final Pattern MIME_PATTERN = Pattern
			.compile("^((?:[xX]-)?[a-zA-Z\\*]+/[\\w\\+\\*-]+[\\.[\\w\\+-]+]*)$");

	public static Handler getWorkHandler() {
		// Returns null if init() has not run.
		return workHandler;
	}

	public static CacheManager getInstance() {
		return instance;
	}

	public static CacheStats getStats() {
		return stats;
	}

	public static void init() {
		// Must be called on a thread that has a Looper, because the idle handler is added to that
		// thread's message queue.
		workHandler = new CacheWorkHandler();
		Looper.myQueue().addIdleHandler(new IdleTask());
	}

	public static void startThread(Context c) {
		Thread thread = new CacheThread(c);
		// Priority 1 is Thread.MIN_PRIORITY, so cache work yields to the UI and network threads.
		thread.setPriority(1);
		thread.start();
	}

	// Runs queued tasks for at most 30 ms per call.
	public static void runPendingTasks() {
		// The budget is checked before each task, not during one. With t = 1000, a task that
		// starts at 1029 still runs to completion. Tasks left in the queue wait for the next call.
		long t = System.currentTimeMillis();
		while (pendingTasks.size() > 0) {
			if (30 + t > System.currentTimeMillis()) {
				pendingTasks.removeFirst().run();
			} else {
				return;
			}
		}
	}

	public static void postTask(Runnable task) {
		// Only queues the task; it runs on a later runPendingTasks call.
		pendingTasks.add(task);
	}

	public static boolean isSourceEnabled(Context c) {
		return CacheConfig.isSourceEnabled(c, sourceType, "3rd");
	}

	static boolean isReady() {
		// Returns false while disabled. Otherwise it returns whether CacheStore reports its index
		// as loaded, which may trigger the load.
		if (!enabled) {
			return false;
		}
		return CacheStore.ensureLoaded();
	}

	public static boolean reportStats(boolean startup) {
		return stats.report(startup);
	}

	public static synchronized void enable() {
		enabled = true;
	}

	public static synchronized void setPrivateMode(boolean b) {
		privateMode = b;
	}

	public static synchronized void setSourceType(short s) {
		sourceType = (short) s;
	}

	public static boolean canCache(int errorCode) {
		// Accepts any code up to 7, negatives included, and also 14. For example -3 and 7 pass,
		// while 8 and 15 do not. isCacheStatus applies the same test without the enabled check.
		return enabled && (errorCode <= 7 || errorCode == 14);
	}

	public static boolean isCacheStatus(int errorCode) {
		return errorCode <= 7 || errorCode == 14;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static CacheEntry getEntry(String url) {
		long s = System.currentTimeMillis();
		// The lookup key depends on privateMode, so a URL saved in one mode may not be found in
		// the other.
		CacheEntry entry = CacheStore.lookup(url, privateMode);
		long dt = System.currentTimeMillis() - s;
		if (entry == null) {
			return null;
		}
		return entry;
	}

	static CacheEntry buildEntry(String url, int httpStatusCode,
			HeaderInfo headerInfo, String mimeType, boolean postData, int flag) {
		assert enabled;
		// Returns null when the store cannot take writes. On this path the existing stored copy is
		// left in place even when postData is set.
		if (!CacheStore.canWrite()) {
			return null;
		}
		String _url = url;
		// Any MIME type containing "image" keeps the plain URL even in private mode, so images are
		// shared between the two modes.
		boolean forPicture = mimeType != null
				&& mimeType.indexOf("image") >= 0;
		if (privateMode && !forPicture) {
			_url = toPrivateUrl(url);
		}
		// A 303 is never cached. With postData the stale stored copy for the key is dropped, which
		// is also true of each later null-returning branch except the short-response check.
		if (httpStatusCode == 303) {
			if (postData) {
				CacheStore.remove(_url);
			}
			return null;
		} else if ((httpStatusCode == 301 || httpStatusCode == 302
				|| httpStatusCode == 307) && !headerInfo.cookies.isEmpty()) {
			if (postData) {
				CacheStore.remove(_url);
			}
			return null;
		} else {
			// Tiny responses with a long query string are not worth caching.
			if (headerInfo.contentLength >= 0
					&& headerInfo.contentLength <= 64) {
				int queryLen = 0;
				// 63 is '?'. queryLen counts from the '?' to the end. For example, with
				// contentLength 40 and a URL ending in "?" plus 120 characters, queryLen is 121,
				// which exceeds 100, so noCache is incremented and null is returned. A negative
				// contentLength skips this check.
				int pos = _url.indexOf(63);
				if (pos >= 0) {
					queryLen = _url.length() - pos;
				}
				if (queryLen > 100) {
					CacheStats cacheStats = stats;
					cacheStats.noCache++;
					return null;
				}
			}
			CacheEntry entry = createEntry(httpStatusCode, headerInfo,
					mimeType, flag, _url);
			if (entry == null) {
				if (postData) {
					CacheStore.remove(_url);
				}
				return null;
			} else {
				// Any previously stored copy is removed before the new one is written, so a stale
				// body cannot outlive the fresh headers.
				if (postData) {
					CacheStore.remove(_url);
				}
				// Both the hash and the stored url use the possibly private-suffixed key, so the
				// private and normal copies of a URL never collide.
				entry.keyHash = KeyHasher.hash(_url);
				entry.url = _url;
				entry.mimeType = mimeType;
				// The entry starts in WRITING with an empty body. appendCacheFile fills the body
				// and saveCacheFile advances the state.
				entry.state = CacheEntry.State.WRITING;
				entry.body = new EntryBody();
				return entry;
			}
		}
	}

	static void revalidate(String url, String file, HeaderInfo headerInfo,
			String mimeType, int flag) {
		// Re-runs the full cacheability rules with status 304. If the refreshed headers make the
		// response uncacheable, the index entry and its file are both dropped; otherwise only the
		// expiry fields are updated in place.
		CacheEntry entry = createEntry(304, headerInfo, mimeType, flag, url);
		if (entry == null) {
			CacheStore.remove(url);
			try {
				// new File(null) throws NullPointerException, and that exception is caught below,
				// so a null file name only removes the index entry.
				File cacheFile = new File(file);
				cacheFile.delete();
				return;
			} catch (NullPointerException e) {
				return;
			}
		}
		// On success only the Expires header text and the computed expiry time change. The stored
		// body and other headers stay as they were.
		CacheStore.updateExpires(url, entry.expiresHeader, entry.expiresTime);
	}

	static void discardEntry(CacheEntry entry) {
		CacheStore.discard(entry);
	}

	public static void removeCacheFiles(String[] urls) {
		int i = 0;
		while (i < urls.length) {
			// Each URL is looked up with the current privateMode, then removed by the entry's
			// stored url, which may carry the private suffix. URLs that are not found are skipped.
			CacheEntry entry = CacheStore.lookup(urls[i], privateMode);
			if (entry != null) {
				CacheStore.remove(entry.url);
			}
			i++;
		}
	}

	@Jni
	public static boolean checkCacheFile(String url, boolean fallback,
			boolean thumb, boolean proxy) {
		boolean cacheExist = false;
		// While disabled the method returns false and records no timing.
		if (enabled) {
			long s = System.currentTimeMillis();
			String key = url;
			if (proxy) {
				if (key.endsWith("__UCPROXY__")) {
					key = key.substring(0, key.length()
							- "__UCPROXY__".length());
				}
				cacheExist = CacheStore.exists(key + "__UCPROXY__", fallback,
						thumb, privateMode, false);
			}
			if (!cacheExist) {
				cacheExist = CacheStore.exists(key, fallback, thumb,
						privateMode, false);
			}
			long dt = System.currentTimeMillis() - s;
			// These totals feed the averaged "ccf" item in CacheStats.report.
			stats.ccfTotal += dt;
			stats.ccfCount++;
		}
		return cacheExist;
	}

	@Jni
	public static boolean checkCacheFileForSyncLoad(String url,
			boolean fallback, boolean thumb, int downTimemout) {
		if (enabled) {
			// This differs from checkCacheFile only in passing true as the last argument to
			// exists, and in having no proxy or timing handling.
			return CacheStore.exists(url, fallback, thumb, privateMode, true);
		}
		return false;
	}

	@Jni
	public static boolean createCacheFile(String key, String url,
			int statusCode, HashMap map, String mimetype, int flags) {
		// When disabled, the native side's partial cache for the key is deleted so that it is not
		// left orphaned.
		if (!enabled) {
			if (key != null && key.length() > 0) {
				instance.nativeDeleteCache(key);
			}
			return false;
		}
		if (key == null || key.length() == 0) {
			return false;
		}
		// Only 200, 301, 302 and 307 can be cached. Every other status deletes the native cache
		// for the key and returns false.
		switch (statusCode) {
		case 200:
		case 301:
		case 302:
		case 307: {
			HeaderInfo headerInfo = new HeaderInfo();
			// The loop walks size entries through the iterator and casts each key and value to
			// String, so a non-String entry throws ClassCastException.
			int i = 0;
			int size = map.size();
			Iterator it = map.entrySet().iterator();
			while (i < size) {
				Map.Entry entry = (Map.Entry) it.next();
				String k = (String) entry.getKey();
				String v = (String) entry.getValue();

				// Lowercasing makes header names case-insensitive. Each case label pairs with an
				// equals check on the same lowercased name, because distinct strings can share a
				// hash. A name whose hash matches a label but whose text differs is neither stored
				// nor added to the extras. Known headers go to fixed slots of values/names with
				// the original spelling kept in names, and for duplicates the later value
				// overwrites the earlier one.
				String lowKey = k.toLowerCase();
				switch (lowKey.hashCode()) {
				case -1964881738:
					if (lowKey.equals("x-content-security-policy")) {
						headerInfo.values[26] = v;
						headerInfo.names[26] = k;
					}
					break;
				case -1555150275:
					if (lowKey.equals("access-control-max-age")) {
						headerInfo.values[23] = v;
						headerInfo.names[23] = k;
					}
					break;
				case -1345594014:
					if (lowKey.equals("x-permitted-cross-domain-policies")) {
						headerInfo.values[18] = v;
						headerInfo.names[18] = k;
					}
					break;
				case -1309235404:
					if (lowKey.equals("expires")) {
						headerInfo.values[11] = v;
						headerInfo.names[11] = k;
					}
					break;
				case -1267267485:
					if (lowKey.equals("content-disposition")) {
						headerInfo.values[9] = v;
						headerInfo.names[9] = k;
					}
					break;
				case -1132779846:
					if (lowKey.equals("content-length")) {
						headerInfo.values[1] = v;
						headerInfo.names[1] = k;
						try {
							// An unparsable Content-Length leaves contentLength at its initial
							// value.
							headerInfo.contentLength = Long.parseLong(v);
						} catch (NumberFormatException e) {
						}
					}
					break;
				case -996968093:
					if (lowKey.equals("access-control-allow-origin")) {
						headerInfo.values[20] = v;
						headerInfo.names[20] = k;
					}
					break;
				case -980228804:
					if (lowKey.equals("pragma")) {
						headerInfo.values[16] = v;
						headerInfo.names[16] = k;
					}
					break;
				case -775651618:
					if (lowKey.equals("connection")) {
						headerInfo.values[4] = v;
						headerInfo.names[4] = k;
						// "close" is tested before "keep-alive", so a value containing both yields
						// type 1. The proxy-connection case writes the same field, so whichever of
						// the two headers is visited last wins, and HashMap iteration order is
						// unspecified.
						String lowValue = v.toLowerCase();
						if (lowValue.indexOf("Close".toLowerCase()) >= 0) {
							headerInfo.connectionType = 1;
						} else if (lowValue
								.indexOf("Keep-Alive".toLowerCase()) >= 0) {
							headerInfo.connectionType = 2;
						}
					}
					break;
				case -301767724:
					if (lowKey.equals("proxy-authenticate")) {
						headerInfo.values[8] = v;
						headerInfo.names[8] = k;
					}
					break;
				case -243037365:
					if (lowKey.equals("www-authenticate")) {
						headerInfo.values[7] = v;
						headerInfo.names[7] = k;
					}
					break;
				case -231917857:
					if (lowKey.equals("access-control-allow-credentials")) {
						headerInfo.values[21] = v;
						headerInfo.names[21] = k;
					}
					break;
				case -208775662:
					if (lowKey.equals("cache-control")) {
						headerInfo.names[12] = k;
						// Differently cased duplicates such as "Cache-Control: max-age=60" and
						// "cache-control: private" are joined as "max-age=60,private", so
						// createEntry sees every directive. names[12] keeps the last spelling
						// seen.
						if (headerInfo.values[12] == null
								|| headerInfo.values[12].length() <= 0) {
							headerInfo.values[12] = v;
						} else {
							headerInfo.values[12] = headerInfo.values[12]
									+ "," + v;
						}
					}
					break;
				case 3123477:
					if (lowKey.equals("etag")) {
						headerInfo.values[14] = v;
						headerInfo.names[14] = k;
					}
					break;
				case 150043680:
					if (lowKey.equals("last-modified")) {
						headerInfo.values[13] = v;
						headerInfo.names[13] = k;
					}
					break;
				case 211181701:
					if (lowKey.equals("keep-alive")) {
						headerInfo.values[19] = v;
						headerInfo.names[19] = k;
					}
					break;
				case 285929373:
					if (lowKey.equals("proxy-connection")) {
						headerInfo.values[6] = v;
						headerInfo.names[6] = k;
						String value = v.toLowerCase();
						if (value.indexOf("Close".toLowerCase()) >= 0) {
							headerInfo.connectionType = 1;
						} else if (value
								.indexOf("Keep-Alive".toLowerCase()) >= 0) {
							headerInfo.connectionType = 2;
						}
					}
					break;
				case 785670158:
					if (lowKey.equals("content-type")) {
						headerInfo.values[2] = v;
						headerInfo.names[2] = k;
					}
					break;
				case 1085444827:
					if (lowKey.equals("refresh")) {
						headerInfo.values[17] = v;
						headerInfo.names[17] = k;
					}
					break;
				case 1156508905:
					if (lowKey.equals("access-control-allow-headers")) {
						headerInfo.values[25] = v;
						headerInfo.names[25] = k;
					}
					break;
				case 1237214767:
					if (lowKey.equals("set-cookie")) {
						headerInfo.names[15] = k;
						// Every Set-Cookie value is kept. buildEntry refuses to cache redirects
						// when this list is non-empty.
						headerInfo.cookies.add(v);
					}
					break;
				case 1274458357:
					if (lowKey.equals("transfer-encoding")) {
						headerInfo.values[0] = v;
						headerInfo.names[0] = k;
						// The value is split into elements with the Apache header parser. A whole
						// value of "identity" gives -1, and a last element named "chunked" gives
						// -2. For example "gzip, chunked" gives -2, while "chunked, gzip" falls to
						// -1.
						CharArrayBuffer buf = new CharArrayBuffer(v.length());
						buf.append(v);
						HeaderElement[] arr = BasicHeaderValueParser.DEFAULT
								.parseElements(buf, new ParserCursor(0, v
										.length()));
						int len = arr.length;
						if ("identity".equalsIgnoreCase(v)) {
							headerInfo.transferLength = -1;
						} else if (len > 0
								&& "chunked".equalsIgnoreCase(arr[len - 1]
										.getName())) {
							headerInfo.transferLength = -2;
						} else {
							headerInfo.transferLength = -1;
						}
					}
					break;
				case 1316735253:
					if (lowKey.equals("access-control-allow-methods")) {
						headerInfo.values[24] = v;
						headerInfo.names[24] = k;
					}
					break;
				case 1397189435:
					if (lowKey.equals("accept-ranges")) {
						headerInfo.values[10] = v;
						headerInfo.names[10] = k;
					}
					break;
				case 1857009962:
					if (lowKey.equals("x-webkit-csp")) {
						headerInfo.values[27] = v;
						headerInfo.names[27] = k;
					}
					break;
				case 1901043637:
					if (lowKey.equals("location")) {
						headerInfo.values[5] = v;
						headerInfo.names[5] = k;
					}
					break;
				case 2095084583:
					if (lowKey.equals("content-encoding")) {
						headerInfo.values[3] = v;
						headerInfo.names[3] = k;
					}
					break;
				case 2140737398:
					if (lowKey.equals("access-control-expose-headers")) {
						headerInfo.values[22] = v;
						headerInfo.names[22] = k;
					}
					break;
				default:
					// Headers without a fixed slot are kept verbatim as parallel name and value
					// lists.
					headerInfo.extraNames.add(k);
					headerInfo.extraValues.add(v);
					break;
				}
				i++;
			}
			// Flag 16 is non-zero, which in createEntry lets max-age=0 produce a "now" expiry and
			// exempts 200 responses from the flags==0 rejection. postData=true makes buildEntry
			// drop any existing stored copy for the URL.
			CacheEntry cacheEntry = buildEntry(url, statusCode, headerInfo,
					mimetype, true, 16);
			if (cacheEntry != null) {
				// The entry is registered under the native key so that later append, save and
				// remove calls can find it.
				cacheEntry.cacheKey = key;
				pendingEntries.put(key, cacheEntry);
				return true;
			}
			// A rejected response also has its native partial cache deleted, keeping both sides
			// consistent.
			instance.nativeDeleteCache(key);
			return false;
		}
		default:
			instance.nativeDeleteCache(key);
			return false;
		}
	}

	@Jni
	public static boolean appendCacheFile(String key, int data, int length) {
		boolean z = false;
		// data is a native handle that becomes the chunk's address and is later freed through
		// ByteArrayBuilder.nativeDelete.
		if (enabled && !(key == null || key.length() == 0)) {
			CacheEntry entry = pendingEntries.get(key);
			if (entry != null) {
				ByteArrayBuilder.Chunk chunk = new ByteArrayBuilder.Chunk(data,
						length);
				assert entry.state == CacheEntry.State.WRITING;
				// Bodies larger than 1 MB are not kept in memory.
				if (entry.body != null
						&& Math.max(entry.contentLength, entry.writtenSize) <= 1048576L) {
					EntryBody body = entry.body;
					// body.size and writtenSize grow by the same amount, which is the equality
					// that saveCacheFile asserts.
					body.size += (long) chunk.size;
					body.chunks.add(chunk);
					long written = entry.writtenSize;
					entry.writtenSize = written + ((long) chunk.size);
					z = true;
				}
			}
		}
		return z;
	}

	@Jni
	public static void saveCacheFile(String key) {
		if (enabled && key != null && key.length() != 0) {
			// Removing the entry first means a repeated save or remove for the same key finds
			// nothing and does nothing.
			CacheEntry _cacheEntry = pendingEntries.remove(key);
			if (_cacheEntry != null) {
				// A 200 response with no body bytes is not worth keeping. Its buffers are released
				// and the index entry is removed by keyHash. A redirect with zero bytes still
				// takes the write path below.
				if (_cacheEntry.writtenSize == 0
						&& _cacheEntry.statusCode == 200) {
					assert _cacheEntry.state == CacheEntry.State.FLUSHING;
					_cacheEntry.state = CacheEntry.State.SAVED;
					if (_cacheEntry.body != null) {
						_cacheEntry.body.release();
					}
					_cacheEntry.body = null;
					CacheStore.remove(_cacheEntry.keyHash);
				} else if (_cacheEntry.body != null) {
					// The body is handed to a WriteTask on pendingTasks, so the write happens
					// later inside runPendingTasks. The 1001 case in handleMessage moves a
					// FLUSHING entry to SAVED and releases its body.
					_cacheEntry.state = CacheEntry.State.FLUSHING;
					assert _cacheEntry.body.size == _cacheEntry.writtenSize;
					CacheEntry.WriteTask wt = new CacheEntry.WriteTask(
							_cacheEntry);
					postTask(wt);
				}
			}
		}
	}

	@Jni
	public static void removeCacheFile(String key) {
		if (enabled && key != null && key.length() != 0) {
			CacheEntry entry = pendingEntries.remove(key);
			if (entry != null && entry.body != null) {
				EntryBody eBody = entry.body;
				Iterator it = eBody.chunks.iterator();
				// Each native chunk is freed once and its address zeroed, so any later release
				// sees nothing left to free.
				while (it.hasNext()) {
					ByteArrayBuilder.Chunk chunk = (ByteArrayBuilder.Chunk) it
							.next();
					if (chunk.address != 0) {
						ByteArrayBuilder.nativeDelete(chunk.address);
						chunk.address = 0;
						chunk.size = 0;
					}
				}
				eBody.chunks.clear();
				eBody.size = 0;
				entry.body = null;
				// REMOVED marks the entry as abandoned. It is no longer in pendingEntries, so
				// later calls with this key are ignored.
				entry.state = CacheEntry.State.REMOVED;
			}
		}
	}

	public static boolean requestTrim() {
		// Nothing is sent when the cache is disabled or empty. The return value tells the caller
		// whether message 109 was posted.
		if (!enabled || CacheStore.getCacheCount() <= 0) {
			return false;
		}
		CacheHandler.getInstance().sendEmptyMessage(109);
		return true;
	}

	static void periodicTask() {
		if (enabled) {
			// Message 154 is sent at most once while syncPending stays true.
			if (!syncPending) {
				syncPending = true;
				CacheHandler.getInstance().sendEmptyMessage(154);
			}
			if (!loadBlocked && !saveBlocked) {
				long t = SystemClock.elapsedRealtime();
				// Refresh the configuration every 15 minutes.
				if (lastTrimTime + 900000 < t) {
					lastTrimTime = t;
					CacheConfig.refresh();
				}
				// Pending store work and the lazy index load run on every call that passes the
				// block checks; only the refresh and sync steps are rate-limited.
				CacheStore.processPending();
				CacheStore.ensureLoaded();
				// A sync request goes out only when at least 2000 ms have passed and CacheConfig
				// says one is needed. lastSyncTime advances even when no SyncHandler exists, so
				// the next attempt waits another 2 seconds.
				if (lastSyncTime + 2000 <= t && CacheConfig.needsSync()) {
					SyncHandler handler = SyncHandler.getInstance();
					if (handler != null) {
						handler.sendEmptyMessage(104);
					}
					lastSyncTime = t;
				}
			}
		}
	}

	static void flushCacheStore() {
		CacheStore.flush();
	}

	static void onLoadFinished() {
		loadBlocked = false;
	}

	static void onLoadResumed() {
		loadBlocked = false;
	}

	static void pauseSaving() {
		saveBlocked = true;
	}

	static void resumeSaving() {
		saveBlocked = false;
	}

	static void startup() {
		if (enabled) {
			// Setting syncPending before the load stops periodicTask from also sending message
			// 154.
			syncPending = true;
			CacheStore.load();
			CacheConfig.init();
			SyncHandler.getInstance().sendEmptyMessage(101);
			// Incremented once per startup and reported as "cct".
			stats.createTime++;
		}
	}

	@Jni
	public static boolean checkCacheWithoutLoading(String key) {
		// Checks only the in-memory index with the current privateMode and does not trigger a
		// load.
		return CacheStore.contains(key, privateMode);
	}

	// Builds an entry from the response headers, or returns null when the
	// response must not be cached.
	private static CacheEntry createEntry(int code, HeaderInfo headerInfo,
			String mimeType, int flags, String url) {
		CacheEntry cacheEntry;
		// CacheConfig decides by MIME type and declared length. A refusal is counted in bfCount
		// and returns null.
		if (CacheConfig.isCacheable(mimeType, headerInfo.contentLength)) {
			// Application-cache manifests are never stored here.
			if ("text/cache-manifest".equals(mimeType)) {
				return null;
			}
			cacheEntry = new CacheEntry();
			cacheEntry.createdTime = System.currentTimeMillis();
			cacheEntry.loadFlags = flags;
			String locHeader = headerInfo.values[5];
			if (locHeader != null) {
				cacheEntry.locationHeader = locHeader;
			}
			// -1 means no expiry is known yet. The heuristics further down fill it in only if it
			// is still -1 after the headers are read.
			cacheEntry.expiresTime = -1;
			cacheEntry.expiresHeader = headerInfo.values[11];
			if (cacheEntry.expiresHeader != null) {
				try {
					// DateParser throws IllegalArgumentException for bad dates. "-1" and "0" then
					// mean already expired (0), and any other bad value is logged and leaves -1.
					cacheEntry.expiresTime = DateParser
							.parse(cacheEntry.expiresHeader);
				} catch (IllegalArgumentException e) {
					if ("-1".equals(cacheEntry.expiresHeader)
							|| "0".equals(cacheEntry.expiresHeader)) {
						cacheEntry.expiresTime = 0;
					} else {
						Log.e("httpCache", "illegal expires: "
								+ cacheEntry.expiresHeader);
					}
				}
			}
			String imsHeader = headerInfo.values[13];
			if (imsHeader != null) {
				if (imsHeader.length() > 0) {
					cacheEntry.lastModifiedHeader = imsHeader;
				}
			}
			String etagHeader = headerInfo.values[14];
			if (!(etagHeader == null || etagHeader.length() <= 0)) {
				cacheEntry.etagHeader = etagHeader;
			}
			boolean isPrivate = false;
			String ccHeader = headerInfo.values[12];
			if (ccHeader != null) {
				// Splitting on space, comma and semicolon yields empty tokens, which match
				// nothing. Later directives override earlier ones: "max-age=60, no-cache" ends at
				// 0, while "no-cache, max-age=60" ends at now+60000. "no-store" returns null
				// wherever it appears.
				String[] list = ccHeader.toLowerCase().split("[ ,;]");
				for (int i = 0; i < list.length; i++) {
					if ("no-store".equals(list[i])) {
						return null;
					}
					if ("private".equals(list[i])) {
						isPrivate = true;
					}
					if ("no-cache".equals(list[i])) {
						cacheEntry.expiresTime = 0;
						isPrivate = true;
					} else if (list[i].startsWith("max-age")) {
						String age = null;
						// 61 is '=' and 58 is ':', so both "max-age=60" and "max-age:60" work.
						// "max-age" with no separator is skipped. "max-age=" parses an empty
						// string, logs, and sets 0. A negative value leaves expiresTime unchanged,
						// and 0 sets "now" only when flags is non-zero.
						int pos = list[i].indexOf(61);
						if (pos < 0) {
							pos = list[i].indexOf(58);
						}
						if (pos > 0) {
							age = list[i].substring(pos + 1);
							try {
								long seconds = Long.parseLong(age);
								if (seconds > 0) {
									cacheEntry.expiresTime = System.currentTimeMillis() + (seconds * 1000);
								} else if (seconds == 0 && flags != 0) {
									cacheEntry.expiresTime = System.currentTimeMillis();
								}
							} catch (NumberFormatException e2) {
								if ("1d".equals(age)) {
									cacheEntry.expiresTime = System.currentTimeMillis() + 86400000;
								} else {
									Log.e("httpCache","exception in parseHeaders for max-age:" + list[i].substring(pos + 1));
									cacheEntry.expiresTime = 0;
								}
							}
						}
					}
				}
			}
			String pHeader = headerInfo.values[16];
			if (pHeader != null) {
				String[] list = pHeader.toLowerCase().split("[ ,;]");
				for (int i = 0; i < list.length; i++) {
					if ("no-cache".equals(list[i])) {
						cacheEntry.expiresTime = 0;
						break;
					}
				}
			}
			long now = System.currentTimeMillis();
			// Private or no-cache 302/307 responses for URLs beginning with "https" are never
			// stored.
			if (isPrivate
					&& ((code == 302 || code == 307) && url.startsWith("https"))) {
				return null;
			}
			if (cacheEntry.expiresTime == -1) {
				// A private 301 keeps -1 here and is then rejected by the expiresTime<=now check
				// below. A public 301 never expires.
				if (code == 301) {
					if (!isPrivate) {
						cacheEntry.expiresTime = Long.MAX_VALUE;
					}
				} else if (code == 302 || code == 307) {
					cacheEntry.expiresTime = 0;
				} else if (cacheEntry.lastModifiedHeader != null) {
					// If the date cannot be parsed, lastModified stays at now plus one day, the
					// delta is negative, and expiry becomes now plus one day. For example, a
					// Last-Modified 10 days ago (864,000,000 ms) gives now + 172,800,000, which is
					// 2 days. A Last-Modified in the future becomes the expiry itself.
					long lastModified = 86400000 + now;
					try {
						lastModified = DateParser.parse(cacheEntry.lastModifiedHeader);
					} catch (IllegalArgumentException e4) {
						Log.e("httpCache", "illegal lastModified: "+ cacheEntry.lastModifiedHeader);
					}
					// Heuristic freshness: a fifth of the time since the last modification.
					long deltaMillis = now - lastModified;
					if (deltaMillis > 0) {
						cacheEntry.expiresTime = deltaMillis / 5 + now;
					} else {
						cacheEntry.expiresTime = lastModified;
					}
				} else if (isPrivate) {
					// A private response without Last-Modified or explicit freshness is not
					// stored.
					return null;
				} else {
					cacheEntry.expiresTime = 0;
				}
			}
			// An entry already expired at creation is kept only if it carries a validator
			// (Last-Modified or ETag) that allows revalidation. Redirects are dropped outright.
			if (cacheEntry.expiresTime <= now) {
				if (code == 301 || code == 302 || code == 307) {
					return null;
				}
				if (cacheEntry.lastModifiedHeader == null
						&& cacheEntry.etagHeader == null) {
					return null;
				}
			}
			// An entry without validators must stay fresh for more than 30 s. For example,
			// max-age=20 without an ETag or Last-Modified is rejected.
			if (cacheEntry.expiresTime <= now + 30000
					&& cacheEntry.lastModifiedHeader == null
					&& cacheEntry.etagHeader == null) {
				return null;
			}
			cacheEntry.statusCode = code;
			cacheEntry.contentLength = headerInfo.contentLength;
			// These checks apply to 200 only. An empty body is rejected, as are bodies of 1 to 127
			// bytes that expire immediately, and immediately-expiring responses when flags is 0. A
			// negative contentLength passes the first two checks.
			if (cacheEntry.statusCode == 200) {
				if (cacheEntry.contentLength == 0) {
					return null;
				}
				if (cacheEntry.contentLength > 0
						&& cacheEntry.contentLength < 128
						&& cacheEntry.expiresTime == 0) {
					return null;
				}
				if (flags == 0 && cacheEntry.expiresTime == 0) {
					return null;
				}
			}
			cacheEntry.contentType = headerInfo.values[2];
			cacheEntry.contentEncoding = headerInfo.values[3];
			cacheEntry.contentDisposition = headerInfo.values[9];
			cacheEntry.permittedPolicies = headerInfo.values[18];
			// headerKey is the vary key followed by each present CSP header as name~value`. For
			// example "X-WebKit-CSP: default-src 'self'" adds "X-WebKit-CSP~default-src 'self'`".
			// The X-Content-Security-Policy part always precedes the X-WebKit-CSP part.
			StringBuilder sb = new StringBuilder();
			sb.append(headerInfo.getVaryKey());
			String CSPKey = "";
			if (!TextUtils.isEmpty(headerInfo.values[26])) {
				CSPKey = headerInfo.names[26] + "~"
						+ headerInfo.values[26] + "`";
			}
			String webKitCspKey = CSPKey;
			if (!TextUtils.isEmpty(headerInfo.values[27])) {
				webKitCspKey = CSPKey + headerInfo.names[27] + "~"
						+ headerInfo.values[27] + "`";
			}
			sb.append(webKitCspKey);
			cacheEntry.headerKey = sb.toString();
			return cacheEntry;
		}
		CacheStats cacheStats = stats;
		cacheStats.bfCount++;
		cacheEntry = null;
		return cacheEntry;
	}

	@Jni
	public static String parseMimeType(String iMimeType, String url) {
		String mimeType = "";
		String temp = null;
		if (iMimeType != null) {
			if (iMimeType != null) {
				// 59 is ';', so parameters are cut off. For example "Text/HTML; charset=utf-8"
				// becomes "Text/HTML", which matches the pattern and is lowercased below to
				// "text/html".
				int pos = iMimeType.indexOf(59);
				String xMimeType = (pos >= 0 ? iMimeType.substring(0, pos)
						: iMimeType).trim();
				try {
					Matcher m = MIME_PATTERN.matcher(xMimeType);
					if (m.find()) {
						mimeType = m.group(1);
					} else {
						// An unparseable type is replaced by a guess from the URL's file
						// extension, falling back to "text/html" when the map has no entry or
						// gives application/xhtml+xml. For a special URL with a non-empty but
						// invalid type the result stays "".
						mimeType = "";
						if (!UrlHelper.isSpecialUrl(url) || xMimeType.length() == 0) {
							mimeType = MimeTypeHelper.getMimeTypeMap().getMimeTypeFromExtension(MimeTypeHelper.getFileExtension(url));
							if (mimeType == null || mimeType.equals("application/xhtml+xml")) {
								mimeType = "text/html";
							}
						}
					}
				} catch (IllegalStateException ex) {
					mimeType = "";
					if (!UrlHelper.isSpecialUrl(url) || xMimeType.length() == 0) {
						mimeType = MimeTypeHelper.getMimeTypeMap().getMimeTypeFromExtension(MimeTypeHelper.getFileExtension(url));
						if (mimeType == null || mimeType.equals("application/xhtml+xml")) {
							mimeType = "text/html";
						}
					}
				}
			}
			String lowerMimeType = mimeType.toLowerCase();
			// Generic types are re-guessed from the extension and the map's answer is returned as
			// is. The WAP XHTML type is normalized to application/xhtml+xml. Every other result is
			// returned lowercased.
			if ("text/plain".equals(lowerMimeType) || "application/octet-stream".equals(lowerMimeType)) {
				temp = MimeTypeHelper.getMimeTypeMap().getMimeTypeFromExtension(MimeTypeHelper.getFileExtension(url));
				if (temp != null) {
					return temp;
				}
			} else if ("application/vnd.wap.xhtml+xml".equals(lowerMimeType)) {
				return "application/xhtml+xml";
			}
			mimeType = lowerMimeType;
		} else {
			// mimeType is still "" here, so the length test always passes and a null input always
			// guesses from the extension. The map's answer is returned unchanged unless it is
			// missing or application/xhtml+xml, in which case the result is "text/html".
			if (!UrlHelper.isSpecialUrl(url) || mimeType.length() == 0) {
				mimeType = MimeTypeHelper.getMimeTypeMap().getMimeTypeFromExtension(MimeTypeHelper.getFileExtension(url));
				if (mimeType != null && !mimeType.equals("application/xhtml+xml")) {
					return mimeType;
				}
				mimeType = "text/html";
			}
		}
		return mimeType;
	}

	@Jni
	public static long parseExpires(int statusCode, String expiresHeader,
			String ccHeader, String pHeader, String imsHeader, String mimeType) {
		// Follows the same header precedence as createEntry but only computes a time. "no-store"
		// returns whatever was computed so far, max-age=0 always gives now, and no 30-second or
		// validator checks apply.
		long expires = -1;
		if (expiresHeader != null) {
			try {
				expires = DateParser.parse(expiresHeader);
			} catch (IllegalArgumentException e) {
				if ("-1".equals(expiresHeader) || "0".equals(expiresHeader)) {
					expires = 0;
				} else {
					Log.e("httpCache", "illegal expires: " + expiresHeader);
				}
			}
		}
		if (ccHeader != null) {
			String[] list = ccHeader.toLowerCase().split("[ ,;]");
			for (int i = 0; i < list.length; i++) {
				if ("no-store".equals(list[i])) {
					return expires;
				}
				if ("no-cache".equals(list[i])) {
					expires = 0;
				} else if (list[i].startsWith("max-age")) {
					String age = null;
					int pos = list[i].indexOf(61);
					if (pos < 0) {
						pos = list[i].indexOf(58);
					}
					if (pos > 0) {
						age = list[i].substring(pos + 1);
						try {
							long seconds = Long.parseLong(age);
							if (seconds >= 0) {
								expires = System.currentTimeMillis()+ (seconds * 1000);
							}
						} catch (NumberFormatException e2) {
							if ("1d".equals(age)) {
								expires = System.currentTimeMillis() + 86400000;
							} else {
								Log.e("httpCache","exception in parseHeaders for max-age:"+ list[i].substring(pos + 1));
								expires = 0;
							}
						}
					}
				}
			}
		}
		if (pHeader != null && "no-cache".equals(pHeader)) {
			expires = 0;
		}
		if (expires == -1) {
			if (statusCode == 301) {
				expires = Long.MAX_VALUE;
			} else if (statusCode == 302 || statusCode == 307) {
				expires = 0;
			} else if (imsHeader == null) {
				if (mimeType == null
						|| mimeType.startsWith("text/html")) {
					expires = 0;
				} else {
					expires = System.currentTimeMillis() + 86400000;
				}
			} else {
				expires =  86400000 + System.currentTimeMillis();
				try {
					expires = DateParser.parse(imsHeader);
				} catch (IllegalArgumentException e4) {
					Log.e("httpCache", "illegal lastModified: " + imsHeader);
				}
				// The same one-fifth heuristic as createEntry, computed from the parsed date. When
				// the date is in the future it stays the expiry, and when it cannot be parsed the
				// expiry stays at now plus one day.
				long delta = System.currentTimeMillis() - expires;
				if (delta > 0) {
					expires = System.currentTimeMillis() + delta / 5;
				}
			}
		}
		return expires;
	}

	// Private-mode entries are stored under a suffixed key.
	public static String toPrivateUrl(String url) {
		// buildEntry applies this suffix only to non-image responses while privateMode is set.
		return url + "['P]";
	}

	public static void handleMessage(Message msg) {
		// Only what == 1001 is handled. It expects a CacheEntry in obj, marks it SAVED and
		// releases its buffered body; other messages are ignored.
		switch (msg.what) {
		case 1001: {
			CacheEntry cacheEntry = (CacheEntry) msg.obj;
			assert cacheEntry.state == CacheEntry.State.FLUSHING;
			cacheEntry.state = CacheEntry.State.SAVED;
			if (cacheEntry.body != null) {
				cacheEntry.body.release();
			}
			cacheEntry.body = null;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * openFile returns an int descriptor that the writeFile overloads and closeFile take.
	 */
	public static native int openFile(String fileName);

	public static native boolean writeFile(int fd, byte[] data);

	public static native boolean writeFile(int fd, int data, int len);

	public static native boolean closeFile(int fd);

	public final native void nativeDeleteCache(String url);

	/**
	 * Plain counters incremented from this class and other cache code, then read, sent as one stat
	 * record, and zeroed by report(). The 17-slot arrays are indexed 0..16. report reads slots 0,
	 * 1, 3, 4 and 6 of them by name and groups the rest under the "o" items.
	 */
	public static final class CacheStats {
		int h3Count;
		int fhCount;
		int pageCount;
		int netLoadCount;
		int loadCount;
		int prqstCount;
		int bfCount;
		int unmCount;
		int nchCount;
		int phitCount;
		int memHits;
		int memCount;
		int addCount;
		int ttCount;
		int delCount;
		int hit0to3Count;
		int hit3to7Count;
		int hit7to8Count;
		int hit8to10Count;
		int hit10to12Count;
		int hit12to15Count;
		int dcwrCount;
		int total;
		int cacheable;
		int[] sourceCounts = new int[17];
		int[] hostCounts = new int[17];
		long[] sourceSizes = new long[17];
		int[] opCounts = new int[CacheManager.TYPE_COUNT];
		long[] opTimes = new long[CacheManager.TYPE_COUNT];
		long loadTime;
		long totalBytes;
		long readSize;
		long ihmtTime;
		long ccfTotal;
		long ccfCount;
		int[] chunkCounts = new int[5];
		long[] chunkSizes = new long[5];
		long pageSize;
		long pageTime;
		long dftTime;
		long netLoadTime;
		long memTime;
		long umtTotal;
		long umtCount;
		long delTotal;
		int fileNotFound;
		int fileNotFound1;
		int fileNotFound2;
		int noCache;
		long trimSize;
		int trimCount;
		long maxTime;
		long createTime;

		boolean dirty = false;

		/**
		 * Accumulates records for the "core_cache_opt" group between dispatches.
		 */
		private StatGroup statGroup = new StatGroup(StatElement.Type.CORE_STAT,
				"core_cache_opt");

		public synchronized boolean report(boolean mlxfunc) {
			boolean reported;
			// With false, nothing is recorded or reset and false is returned. Otherwise the whole
			// build, merge, dispatch and reset runs inside one try, so an exception midway leaves
			// the remaining counters uncleared yet the method still returns true.
			if (!mlxfunc) {
				reported = false;
			} else {
				try {
					long[] cacheSizes = CacheStore.getCacheSizes();
					long cacheSize = CacheStore.getCacheCount();
					StatRecord record = StatGroup.newRecord();
					int count = sourceCounts[0] + sourceCounts[1];
					if (!"F".equals("")) {
						record.items.put("F", new IntStat(null, "F", count));
						record.cachedString = null;
						record.cachedBytes = null;
					}
					count = sourceCounts[3];
					if (!"C".equals("")) {
						record.items.put("C", new IntStat(null, "C", count));
						record.cachedString = null;
						record.cachedBytes = null;
					}
					count = sourceCounts[4];
					if (!"J".equals("")) {
						record.items.put("J", new IntStat(null, "J", count));
						record.cachedString = null;
						record.cachedBytes = null;
					}
					count = sourceCounts[6];
					if (!"I".equals("")) {
						record.items.put("I", new IntStat(null, "I", count));
						record.cachedString = null;
						record.cachedBytes = null;
					}
					// O is the remainder after the named slots. For example, with total 100, slots
					// 0+1 = 30, 3 = 20, 4 = 10 and 6 = 15, O is 25.
					count = total - sourceCounts[0] - sourceCounts[1]
							- sourceCounts[3] - sourceCounts[4] - sourceCounts[6];
					if (!"O".equals("")) {
						record.items.put("O", new IntStat(null, "O", count));
						record.cachedString = null;
						record.cachedBytes = null;
					}
					if (h3Count > 0) {
						count = h3Count;
						if (!"h3".equals("")) {
							record.items.put("h3", new IntStat(null, "h3", count));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					count = hostCounts[3];
					if (!"hc".equals("")) {
						record.items.put("hc", new IntStat(null, "hc", count));
						record.cachedString = null;
						record.cachedBytes = null;
					}
					count = hostCounts[4];
					if (!"hj".equals("")) {
						record.items.put("hj", new IntStat(null, "hj", count));
						record.cachedString = null;
						record.cachedBytes = null;
					}
					count = hostCounts[6];
					if (!"hi".equals("")) {
						record.items.put("hi", new IntStat(null, "hi", count));
						record.cachedString = null;
						record.cachedBytes = null;
					}
					int hostFlash = hostCounts[0] + hostCounts[1];
					if (hostFlash > 0 && !"hf".equals("")) {
						record.items.put("hf", new IntStat(null, "hf", hostFlash));
						record.cachedString = null;
						record.cachedBytes = null;
					}
					// ho is cacheable minus the host slots that have their own items. It is added
					// only when positive, so a negative remainder is dropped.
					count = cacheable - hostCounts[3] - hostCounts[4]
							- hostCounts[6] - hostFlash;
					if (count > 0 && !"ho".equals("")) {
						record.items.put("ho", new IntStat(null, "ho", count));
						record.cachedString = null;
						record.cachedBytes = null;
					}
					long value;
					if (cacheSizes[0] > 0) {
						// Store sizes are reported in whole megabytes by integer division. For
						// example 5,500,000 bytes gives 5, and a positive size below 1 MB is
						// reported as 0.
						value = cacheSizes[0] / 1048576;
						if (!"T0".equals("")) {
							record.items.put("T0", new LongStat(null, "T0", value));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (cacheSizes[1] > 0) {
						value = cacheSizes[1] / 1048576;
						if (!"T1".equals("")) {
							record.items.put("T1", new LongStat(null, "T1", value));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (cacheSizes[2] > 0) {
						value = cacheSizes[2] / 1048576;
						if (!"T2".equals("")) {
							record.items.put("T2", new LongStat(null, "T2", value));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (!"CC".equals("")) {
						record.items.put("CC", new LongStat(null, "CC", cacheSize));
						record.cachedString = null;
						record.cachedBytes = null;
					}
					// Per-source byte sums are reported in kilobytes, truncated.
					value = sourceSizes[3] / 1024;
					if (!"chs".equals("")) {
						record.items.put("chs", new LongStat(null, "chs", value));
						record.cachedString = null;
						record.cachedBytes = null;
					}
					value = sourceSizes[4] / 1024;
					if (!"jhs".equals("")) {
						record.items.put("jhs", new LongStat(null, "jhs", value));
						record.cachedString = null;
						record.cachedBytes = null;
					}
					value = sourceSizes[6] / 1024;
					if (!"ihs".equals("")) {
						record.items.put("ihs", new LongStat(null, "ihs", value));
						record.cachedString = null;
						record.cachedBytes = null;
					}
					if (hostFlash > 0) {
						value = (sourceSizes[0] + sourceSizes[1]) / 1024;
						if (!"fhs".equals("")) {
							record.items.put("fhs", new LongStat(null, "fhs", value));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					long size = totalBytes - sourceSizes[3] - sourceSizes[4]
							- sourceSizes[6] - sourceSizes[0] - sourceSizes[1];
					if (size > 0) {
						value = size / 1024;
						if (!"ohs".equals("")) {
							record.items.put("ohs", new LongStat(null, "ohs", value));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (pageCount > 0) {
						count = pageCount;
						if (!"P".equals("")) {
							record.items.put("P", new IntStat(null, "P", count));
							record.cachedString = null;
							record.cachedBytes = null;
						}
						// Averages are truncated integer divisions guarded by count>0. For example
						// pageTime 900 over 4 pages gives 225.
						value = pageTime / pageCount;
						if (!"pd".equals("")) {
							record.items.put("pd", new LongStat(null, "pd", value));
							record.cachedString = null;
							record.cachedBytes = null;
						}
						value = pageSize / 1024;
						if (!"pvs".equals("")) {
							record.items.put("pvs", new LongStat(null, "pvs", value));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					// Average time per operation, indexed by the TYPE_* constants.
					if (opCounts[CacheManager.TYPE_INIT] > 0) {
						value = opTimes[CacheManager.TYPE_INIT]
								/ opCounts[CacheManager.TYPE_INIT];
						if (!"qit".equals("")) {
							record.items.put("qit", new LongStat(null, "qit", value));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (opCounts[CacheManager.TYPE_START] > 0) {
						value = opTimes[CacheManager.TYPE_START]
								/ opCounts[CacheManager.TYPE_START];
						if (!"qst".equals("")) {
							record.items.put("qst", new LongStat(null, "qst", value));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (opCounts[CacheManager.TYPE_DATA] > 0) {
						value = opTimes[CacheManager.TYPE_DATA]
								/ opCounts[CacheManager.TYPE_DATA];
						if (!"qdt".equals("")) {
							record.items.put("qdt", new LongStat(null, "qdt", value));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (opCounts[CacheManager.TYPE_UPDATE] > 0) {
						value = opTimes[CacheManager.TYPE_UPDATE]
								/ opCounts[CacheManager.TYPE_UPDATE];
						if (!"qut".equals("")) {
							record.items.put("qut", new LongStat(null, "qut", value));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (opCounts[CacheManager.TYPE_TRANSFER] > 0) {
						value = opTimes[CacheManager.TYPE_TRANSFER]
								/ opCounts[CacheManager.TYPE_TRANSFER];
						if (!"qtrt".equals("")) {
							record.items.put("qtrt", new LongStat(null, "qtrt", value));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (loadCount > 0) {
						value = loadTime / loadCount;
						if (!"clt".equals("")) {
							record.items.put("clt", new LongStat(null, "clt", value));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (netLoadCount > 0) {
						count = netLoadCount;
						if (!"nlc".equals("")) {
							record.items.put("nlc", new IntStat(null, "nlc", count));
							record.cachedString = null;
							record.cachedBytes = null;
						}
						value = netLoadTime / netLoadCount;
						if (!"nlt".equals("")) {
							record.items.put("nlt", new LongStat(null, "nlt", value));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					// Chunk slots are read in the order 0, 2, 3, 1 under the keys cc, cj, ci, cf.
					// Slot 4 is added only when non-zero.
					count = chunkCounts[0];
					if (!"cc".equals("")) {
						record.items.put("cc", new IntStat(null, "cc", count));
						record.cachedString = null;
						record.cachedBytes = null;
					}
					count = chunkCounts[2];
					if (!"cj".equals("")) {
						record.items.put("cj", new IntStat(null, "cj", count));
						record.cachedString = null;
						record.cachedBytes = null;
					}
					count = chunkCounts[3];
					if (!"ci".equals("")) {
						record.items.put("ci", new IntStat(null, "ci", count));
						record.cachedString = null;
						record.cachedBytes = null;
					}
					count = chunkCounts[1];
					if (!"cf".equals("")) {
						record.items.put("cf", new IntStat(null, "cf", count));
						record.cachedString = null;
						record.cachedBytes = null;
					}
					if (chunkCounts[4] > 0) {
						count = chunkCounts[4];
						if (!"co".equals("")) {
							record.items.put("co", new IntStat(null, "co", count));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					value = chunkSizes[0] / 1024;
					if (!"ccs".equals("")) {
						record.items.put("ccs", new LongStat(null, "ccs", value));
						record.cachedString = null;
						record.cachedBytes = null;
					}
					value = chunkSizes[2] / 1024;
					if (!"cjs".equals("")) {
						record.items.put("cjs", new LongStat(null, "cjs", value));
						record.cachedString = null;
						record.cachedBytes = null;
					}
					value = chunkSizes[3] / 1024;
					if (!"cis".equals("")) {
						record.items.put("cis", new LongStat(null, "cis", value));
						record.cachedString = null;
						record.cachedBytes = null;
					}
					value = chunkSizes[1] / 1024;
					if (!"cfs".equals("")) {
						record.items.put("cfs", new LongStat(null, "cfs", value));
						record.cachedString = null;
						record.cachedBytes = null;
					}
					if (chunkSizes[4] > 0) {
						value = chunkSizes[4] / 1024;
						if (!"cos".equals("")) {
							record.items.put("cos", new LongStat(null, "cos", value));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (fhCount > 0) {
						count = fhCount;
						if (!"fh".equals("")) {
							record.items.put("fh", new IntStat(null, "fh", count));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (trimCount > 0) {
						count = trimCount;
						if (!"tc".equals("")) {
							record.items.put("tc", new IntStat(null, "tc", count));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (trimSize > 0) {
						value = trimSize / 1024;
						if (!"ts".equals("")) {
							record.items.put("ts", new LongStat(null, "ts", value));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					count = noCache;
					if (!"nc".equals("")) {
						record.items.put("nc", new IntStat(null, "nc", count));
						record.cachedString = null;
						record.cachedBytes = null;
					}
					value = readSize / 1024;
					if (!"rs".equals("")) {
						record.items.put("rs", new LongStat(null, "rs", value));
						record.cachedString = null;
						record.cachedBytes = null;
					}
					if (fileNotFound > 0) {
						count = fileNotFound;
						if (!"fne".equals("")) {
							record.items.put("fne", new IntStat(null, "fne", count));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (fileNotFound1 > 0) {
						count = fileNotFound1;
						if (!"fne1".equals("")) {
							record.items.put("fne1", new IntStat(null, "fne1", count));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (fileNotFound2 > 0) {
						count = fileNotFound2;
						if (!"fne2".equals("")) {
							record.items.put("fne2", new IntStat(null, "fne2", count));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (ttCount > 0) {
						count = ttCount;
						if (!"tt".equals("")) {
							record.items.put("tt", new IntStat(null, "tt", count));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (maxTime > 0) {
						value = maxTime;
						if (!"mtt".equals("")) {
							record.items.put("mtt", new LongStat(null, "mtt", value));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (createTime > 0) {
						value = createTime;
						if (!"cct".equals("")) {
							record.items.put("cct", new LongStat(null, "cct", value));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					count = memHits;
					if (!"mhit".equals("")) {
						record.items.put("mhit", new IntStat(null, "mhit", count));
						record.cachedString = null;
						record.cachedBytes = null;
					}
					if (memCount > 0) {
						count = memCount;
						if (!"mtc".equals("")) {
							record.items.put("mtc", new IntStat(null, "mtc", count));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (umtCount > 0) {
						value = umtTotal / umtCount;
						if (!"umt".equals("")) {
							record.items.put("umt", new LongStat(null, "umt", value));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (memCount > 0) {
						value = memTime / memCount;
						if (!"mctt".equals("")) {
							record.items.put("mctt", new LongStat(null, "mctt", value));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (delCount > 0) {
						value = delTotal / delCount;
						if (!"delt".equals("")) {
							record.items.put("delt", new LongStat(null, "delt", value));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (dcwrCount > 0) {
						count = dcwrCount;
						if (!"dcwr".equals("")) {
							record.items.put("dcwr", new IntStat(null, "dcwr", count));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (dftTime > 0) {
						value = dftTime;
						if (!"dft".equals("")) {
							record.items.put("dft", new LongStat(null, "dft", value));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					count = addCount;
					if (!"add".equals("")) {
						record.items.put("add", new IntStat(null, "add", count));
						record.cachedString = null;
						record.cachedBytes = null;
					}
					if (hit0to3Count > 0) {
						count = hit0to3Count;
						if (!"hit0to3".equals("")) {
							record.items.put("hit0to3", new IntStat(null, "hit0to3", count));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (hit3to7Count > 0) {
						count = hit3to7Count;
						if (!"hit3to7".equals("")) {
							record.items.put("hit3to7", new IntStat(null, "hit3to7", count));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (hit7to8Count > 0) {
						count = hit7to8Count;
						if (!"hit7to8".equals("")) {
							record.items.put("hit7to8", new IntStat(null, "hit7to8", count));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (hit8to10Count > 0) {
						count = hit8to10Count;
						if (!"hit8to10".equals("")) {
							record.items.put("hit8to10", new IntStat(null, "hit8to10", count));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (hit10to12Count > 0) {
						count = hit10to12Count;
						if (!"hit10to12".equals("")) {
							record.items.put("hit10to12", new IntStat(null, "hit10to12", count));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (hit12to15Count > 0) {
						count = hit12to15Count;
						if (!"hit12to15".equals("")) {
							record.items.put("hit12to15", new IntStat(null, "hit12to15", count));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (ihmtTime > 0) {
						value = ihmtTime;
						if (!"ihmt".equals("")) {
							record.items.put("ihmt", new LongStat(null, "ihmt", value));
							record.cachedString = null;
							record.cachedBytes = null;
						}
						// Cleared immediately after it is recorded, as well as in the general
						// reset below.
						ihmtTime = 0;
					}
					if (unmCount > 0) {
						count = unmCount;
						if (!"unm".equals("")) {
							record.items.put("unm", new IntStat(null, "unm", count));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (nchCount > 0) {
						count = nchCount;
						if (!"nch".equals("")) {
							record.items.put("nch", new IntStat(null, "nch", count));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (ccfCount > 0) {
						value = ccfTotal / ccfCount;
						if (!"ccf".equals("")) {
							record.items.put("ccf", new LongStat(null, "ccf", value));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (bfCount > 0) {
						count = bfCount;
						if (!"bf".equals("")) {
							record.items.put("bf", new IntStat(null, "bf", count));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (prqstCount > 0) {
						count = prqstCount;
						if (!"prqst".equals("")) {
							record.items.put("prqst", new IntStat(null, "prqst", count));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}
					if (phitCount > 0) {
						count = phitCount;
						if (!"phit".equals("")) {
							record.items.put("phit", new IntStat(null, "phit", count));
							record.cachedString = null;
							record.cachedBytes = null;
						}
					}

					// Merge into an existing record whose key fields match, else append.
					StatGroup jlxfunc = statGroup;
					// A stored record matches when every key field holds equal values in both
					// records, with both being null counting as equal. The first match wins: the
					// key fields are removed from the new record and each remaining item is merged
					// into the old item or added to it. Without key fields every report appends a
					// new record.
					if (jlxfunc.keyFields != null && jlxfunc.keyFields.length != 0) {
						boolean merged = false;
						for (StatRecord entry : jlxfunc.records) {
							String[] ownerKeys = jlxfunc.keyFields;
							if (ownerKeys != null && ownerKeys.length != 0) {
								int matched = 0;
								for (String key : ownerKeys) {
									StatElement oldValue = entry.items.get(key);
									StatElement newValue = record.items.get(key);
									if (oldValue == newValue || (oldValue != null && oldValue.equals(newValue))) {
										matched++;
									}
								}
								// merged is recomputed for each stored record, so one that does
								// not match just moves on to the next.
								merged = matched == ownerKeys.length;
							} else {
								merged = false;
							}
							if (!merged) {
								continue;
							}
							String[] leftKeys = jlxfunc.keyFields;
							if (leftKeys != null && leftKeys.length != 0) {
								for (String key2 : leftKeys) {
									record.items.remove(key2);
								}
								record.cachedString = null;
								record.cachedBytes = null;
							}
							for (Map.Entry<String, StatElement> subEntry : record.items.entrySet()) {
								if (entry.items.containsKey(subEntry.getKey())) {
									entry.items.get(subEntry.getKey()).merge(subEntry.getValue());
								} else {
									entry.items.put(subEntry.getKey(), subEntry.getValue());
								}
							}
							entry.cachedString = null;
							entry.cachedBytes = null;
							break;
						}
						if (!merged) {
							jlxfunc.records.add(record);
						}
						jlxfunc.cachedString = null;
						jlxfunc.cachedBytes = null;
					} else {
						jlxfunc.records.add(record);
					}
					if (mlxfunc) {
						StatGroup group = this.statGroup;
						// The group is copied before dispatch, so the copy is unaffected by the
						// reset that follows. On the main thread it is dispatched directly; other
						// threads post it as message 1 to StatHandler. Dispatch is skipped when
						// the embedded SDK is enabled, but the group is still reset. If
						// StatHandler is missing or the group lacks a name or type, records keep
						// accumulating.
						if (StatHandler.getInstance() != null && group.name != null
								&& group.type != null) {
							try {
								StatHandler statHandler = StatHandler.getInstance();
								StatElement copy = group.copy();
								if (!GlobalSettings.getInstance().isEnableEmbeddedSdk() && copy != null) {
									if (Looper.myLooper() == Looper.getMainLooper()) {
										StatHandler.dispatch(copy);
									} else {
										Message msg = statHandler.obtainMessage(1);
										msg.obj = copy;
										statHandler.sendMessage(msg);
									}
								}
							} catch (CloneNotSupportedException e2) {
							}
							group.reset();
						}
					}

					// Every counter field is zeroed, including all 17 slots of each per-source
					// array, so each report covers only the interval since the previous one.
					total = 0;
					for (int i = 0; i <= 16; i++) {
						sourceCounts[i] = 0;
						hostCounts[i] = 0;
						sourceSizes[i] = 0;
					}
					loadCount = 0;
					cacheable = 0;
					pageCount = 0;
					totalBytes = 0;
					h3Count = 0;
					for (int i = 0; i < opCounts.length; i++) {
						opCounts[i] = 0;
						opTimes[i] = 0;
					}
					pageTime = 0;
					loadTime = 0;
					netLoadCount = 0;
					netLoadTime = 0;
					trimCount = 0;
					trimSize = 0;
					ttCount = 0;
					createTime = 0;
					maxTime = 0;
					pageSize = 0;
					fileNotFound = 0;
					fileNotFound1 = 0;
					fileNotFound2 = 0;
					readSize = 0;
					noCache = 0;
					fhCount = 0;
					memHits = 0;
					memCount = 0;
					umtTotal = 0;
					umtCount = 0;
					addCount = 0;
					memTime = 0;
					delTotal = 0;
					delCount = 0;
					dcwrCount = 0;
					dftTime = 0;
					hit0to3Count = 0;
					hit3to7Count = 0;
					hit7to8Count = 0;
					hit8to10Count = 0;
					hit10to12Count = 0;
					hit12to15Count = 0;
					ihmtTime = 0;
					nchCount = 0;
					unmCount = 0;
					ccfTotal = 0;
					ccfCount = 0;
					bfCount = 0;
					prqstCount = 0;
					phitCount = 0;
					for (int i = 0; i < chunkSizes.length; i++) {
						chunkSizes[i] = 0;
						chunkCounts[i] = 0;
					}
				} catch (Exception e) {
				}
				reported = true;
			}
			return reported;
		}
	}
}
