/*
 * Connects a native page loader to the Java network stack for a single URL load. startRequest,
 * reached from native through requestURL, prepares request headers, stored credentials, cache
 * lookup and extra parameters, then dispatches through RequestDispatcher or serves from cache or
 * an intercept response. The network side calls status, headers, data, endData, error and
 * certificate from its own threads, and each becomes a Handler message (or a pendingMessages entry
 * when synchronous) that handleMessage processes in order. Along that path the class drives
 * redirects, HTTP auth retries and cache writes, and forwards everything to native through the
 * nativeLoader handle, which is zeroed once a load completes or fails.
 */
package com.uc.webview.network;

import android.content.Context;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.uc.webkit.CallbackProxy;
import com.uc.webkit.ConfirmResult;
import com.uc.webkit.GlobalSettings;
import com.uc.webkit.ListenerCenter;
import com.uc.webkit.UCMobileWebKit;
import com.uc.webkit.WebView;
import com.uc.webview.business.net.header.HostHeaderInjector;
import com.uc.webview.business.stat.StatCounter;
import com.uc.webview.business.stat.core.StatHandler;
import com.uc.webview.business.stat.core.StatRecord;
import com.uc.webview.business.stat.core.data.IntField;
import com.uc.webview.business.stat.core.data.StatEntry;
import com.uc.webview.business.stat.core.data.StatEntryPool;
import com.uc.webview.business.stat.core.data.StringField;
import com.uc.webview.export.WebResourceResponse;
import com.uc.webview.export.annotations.Jni;
import com.uc.webview.export.extension.UCSettings;
import com.uc.webview.export.internal.interfaces.EventHandler;
import com.uc.webview.export.internal.interfaces.IRequest;
import com.uc.webview.network.policy.BackgroundNetworkPolicy;
import com.uc.webview.network.policy.ConnectionInfo;
import com.uc.webview.network.policy.DomainPolicy;
import com.uc.webview.network.policy.MainLoadTracker;
import com.uc.webview.network.prefetch.PrefetchManager;
import com.uc.webview.utils.QQProxyParamConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.http.HeaderElement;
import org.apache.http.HttpHost;
import org.apache.http.message.BasicHeaderValueParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.util.CharArrayBuffer;

/**
 * Extends Handler through its no-argument constructor, so handleMessage runs on the looper of the
 * thread that builds the listener. The producer methods only post messages, which keeps native
 * callbacks in the order the network delivered them. When synchronous, the same messages go into
 * pendingMessages instead and are run by waitUntilComplete on the waiting thread.
 */
public class LoadListener extends Handler implements LoadEventHandler {
    /**
     * Live-load counter shared by all instances. It goes up in the constructor and down on each
     * path that ends a load and clears nativeLoader: completion, failure, abortCache, release, a
     * failed redirect or a non-network redirect scheme.
     */
    static int instanceCount;
    /**
     * Set through setContext and copied into each instance's context field at construction, so
     * listeners created before setContext is called keep a null context.
     */
    public static Context appContext = null;
    /**
     * Request header name to directive token. checkCache refuses the cache as soon as a request
     * header with that name carries that token among its comma, space or semicolon separated
     * parts.
     */
    public static final HashMap<String, String> NO_CACHE_DIRECTIVES = new NoCacheHeaders();
    /**
     * Request header name to directive token. When matched, checkCache adds the cached validators
     * to the request headers and sends the request to the network instead of serving the entry.
     */
    public static final HashMap<String, String> REVALIDATE_DIRECTIVES = new RevalidateHeaders();
    /**
     * Set when a 301 finishes its body and cleared by each new status line, so it reflects only
     * the latest hop.
     */
    private boolean movedPermanently;
    /**
     * Taken from MimeTypeParser when headers arrive. The value base64 makes data() decode each
     * incoming chunk before buffering it.
     */
    private String transferEncoding;
    /**
     * Set from the status message, optionally replaced by the extension hook in the headers
     * message, and forced to 200 when the user declines resending a POST on a 307.
     */
    private int statusCode;
    private String statusText;
    /**
     * Non-null while a cached entry is being loaded in place of the network. It blocks creation of
     * a new cache entry in the headers step, keeps waitUntilComplete looping, and is dropped on
     * each redirect.
     */
    private CacheLoader cacheLoader;
    private String errorDescription;
    /**
     * Request remembered between handleSslErrorRequest and the SSL error message. If the load was
     * cancelled in between, that message answers the request with handleSslErrorResponse(true).
     * The field is cleared either way.
     */
    private RequestWrapper sslErrorRequest;
    private IRequest request;
    private int networkEngine;
    private String method;
    /**
     * Latest response headers. The redirect steps read the Location value from slot 5, and
     * createResponse copies every stored header into the native response.
     */
    private HeaderInfo responseHeaders;
    /**
     * Extra parameter map passed to startRequest. It is kept so that redirects without a live
     * request wrapper can dispatch again with the same parameters.
     */
    private HashMap<String, String> extraParams;
    private ConnectionInfo connectionInfo;
    /**
     * RealRequestUrl parameter, normalized only when it has a network scheme. getRealUrl reports
     * it only for proxy requests.
     */
    private String realUrl;
    private String realMethod;
    private String docUrl;
    private boolean proxyCacheEnabled;
    /**
     * Dispatch flag: 1 for a pre-read request, 4 when the PreReadFlag parameter is present,
     * otherwise 0.
     */
    private int requestFlag;
    /**
     * Hop counter for the redirect limit. The hop that brings it to 16 fails with -9, so fifteen
     * redirects are followed and the sixteenth is refused.
     */
    private int redirectDepth;
    /**
     * Content length from the headers, with -1 (unknown) stored as 0. It is passed to
     * nativeCreateResponse.
     */
    public long contentLength;
    boolean cancelled;
    /**
     * True when a retried request that carried credentials is challenged again with the same kind
     * of challenge, 401 for server or 407 for proxy.
     */
    boolean authFailed;
    /**
     * Cache policy used by checkCache: 1 uses any entry, 2 validates main resources, 3 is
     * cache-only, and any other value applies expiry rules.
     */
    int cacheMode;
    /**
     * Challenge parsed from WWW-Authenticate on a 401. While it is set, the response is not
     * delivered to native and body data is not flushed, because the request is going to be retried
     * or prompted.
     */
    AuthHeader authHeader;
    SslError sslError;
    RequestWrapper currentRequest;
    CallbackProxy callbackProxy;
    String username;
    String password;
    private Map<String, String> uploadFields = null;
    private Map<String, byte[]> uploadData = null;
    private long uploadTotalLength = 0L;
    /**
     * Filled by data() on the delivering thread and drained by flushData on the handler thread.
     * Appends are synchronized on the builder, and status() clears it so leftover bytes from a
     * previous response are dropped.
     */
    private final ByteArrayBuilder dataBuilder = new ByteArrayBuilder();
    private boolean cacheable = false;
    public boolean interceptLoaded = false;
    /**
     * Marks a response served from the HTTP cache. It suppresses the extension hook on headers and
     * becomes the ResourceLocation business header, HttpCache or Network.
     */
    boolean fromCache = false;
    private int errorCode = 0;
    /**
     * Starts at -1 until the WebViewID parameter is parsed. It is used to look up the WebView
     * whose callback proxy receives resource, auth, certificate and confirm messages.
     */
    int webViewId = -1;
    /**
     * Incremented for every followed redirect, including a resent POST, and reported as the
     * redirectCount business header. Unlike redirectDepth it is not used as a limit.
     */
    private int redirectCount = 0;
    private int failCount = 0;
    /**
     * Reported as the NetMI business header. It keeps 99 until setNetMI replaces it.
     */
    private int netMI = 99;
    private String proxySecondConnect = null;
    private boolean pic2Proxy = false;
    private boolean picWapDeny = false;
    /**
     * Defaults to 16, the catch-all stats bucket. Type 0 gets special handling across the class:
     * cache loads put at the front of the queue, recorded network events, redirect history and the
     * MainLoadTracker finish call.
     */
    private int resourceType = 16;
    private boolean fromPrefetch = false;
    private long receivedBytes = 0L;
    private NetworkEventRecorder networkEvents = null;
    /**
     * Entry found by checkCache for the current URL, possibly null. A 304 reply is answered from
     * it, and its presence is passed to createCacheEntry.
     */
    private CacheEntry cachedEntry = null;
    /**
     * Entry being written from the network body. It is created in the headers step, fed by
     * flushData, and then committed, emptied or aborted when the load ends.
     */
    CacheEntry cacheEntry = null;
    /**
     * Redirect chain for type-0 loads that have a callback proxy. The starting URL is added before
     * the first hop, and the list is handed to the proxy when a non-redirect status arrives.
     */
    private ArrayList<String> redirectUrls = new ArrayList<>();
    private PerformanceStats performanceStats = null;
    public int preConnect = 0;
    private Context context = LoadListener.appContext;
    private String url;
    HttpHost host;
    private Map<String, String> requestHeaders;
    /**
     * Native loader handle. Zero means the native side has already been told the load completed or
     * failed, so later steps skip native calls that check it.
     */
    int nativeLoader;
    private String mimeType;
    private String encoding;
    private String responseDetail;
    private boolean synchronous;
    /**
     * Created only for synchronous listeners. Every posting path checks synchronous before
     * touching it.
     */
    private Vector<Message> pendingMessages;
    private boolean mainResource;
    private boolean proxyRequest;
    /**
     * Set when a text upload field is registered. The first response or error reports UploadResult
     * once and clears it.
     */
    private boolean uploading;

    /**
     * Called from native with the loader handle. The stored URL is normalized while host is
     * derived from the raw argument. With a null URL both stay null, and startRequest then reports
     * -70 unless an intercept key is supplied.
     */
    @Jni
    LoadListener(String url, int nativeLoader, boolean synchronous, boolean mainResource) {
        instanceCount++;
        if (url != null) {
            this.url = UrlUtils.normalize(url);
            host = UrlUtils.toHost(url);
        }
        requestHeaders = new HashMap<>();
        this.nativeLoader = nativeLoader;
        mimeType = "";
        encoding = "";
        responseDetail = "";
        this.synchronous = synchronous;
        if (synchronous) {
            pendingMessages = new Vector<>();
        }
        this.mainResource = mainResource;
        proxyRequest = false;
        uploading = false;
        performanceStats = new PerformanceStats();
    }

    @Override
    public final String referer() {
        // The lookup is case-sensitive, so only a header stored exactly as Referer is returned.
        return requestHeaders != null ? requestHeaders.get("Referer") : null;
    }

    @Override
    public final boolean isProxySecondConnect() {
        // True only when the ProxySecondConnect parameter was exactly the string 1.
        return proxySecondConnect != null && proxySecondConnect.equals("1");
    }

    @Override
    public final String getRealUrl() {
        // For proxy requests with a RealRequestUrl parameter this returns that value. Otherwise it
        // returns the current URL, which redirects keep updating.
        String currentUrl = this.url;
        return proxyRequest && realUrl != null ? realUrl : currentUrl;
    }

    @Override
    public final String getRealMethod() {
        String currentMethod = method;
        // Same rule as getRealUrl, applied to the RealHttpMethod parameter.
        return proxyRequest && realMethod != null ? realMethod : currentMethod;
    }

    @Override
    public final boolean isPic2Proxy() {
        return pic2Proxy;
    }

    @Override
    public final boolean isPicWapDeny() {
        return picWapDeny;
    }

    @Override
    public final String getDocUrl() {
        return docUrl;
    }

    @Override
    public final void setFromPrefetch() {
        // Causes each response built afterwards to carry the FromPrefetch=1 business header.
        fromPrefetch = true;
    }

    @Override
    public final RequestWrapper getCurrentRequest() {
        return currentRequest;
    }

    @Override
    protected void finalize() {}

    @Override
    public void handleMessage(Message message) {
        boolean firstInQueue = true;
        String realm = null;
        handle: switch (message.what) {
            // Upload progress. The values packed by uploadProgress are forwarded to native
            // unchanged.
            case 99:
                {
                    UploadProgress progress = (UploadProgress) message.obj;
                    nativeHttpUploadDataLen(nativeLoader, progress.type, progress.index, progress.sent, progress.total);
                    break;
                }
            // Response headers. Everything is skipped once the load is cancelled.
            case 100:
                {
                    HeaderInfo headers = (HeaderInfo) message.obj;
                    if (!cancelled) {
                        try {
                            // When an extension is installed and the response is not from cache,
                            // it receives a map with the URL under key 1, the status under key 4
                            // and the headers under key 3. It may return a replacement status and
                            // headers, and a null header result ends processing of this message.
                            // Any exception leaves the original values in place.
                            if (ExtensionBridge.getInstance().extension != null && !fromCache) {
                                Map map = new HashMap<>();
                                map.put("1", this.url);
                                map.put("4", statusCode);
                                map.put("3", headers.toMap());
                                Map result = (Map) ExtensionBridge.getInstance().extension.invoke(3, new Object[]{map});
                                if (result != null) {
                                    statusCode = (Integer) result.get("4");
                                    headers = convertHeaders((Map) result.get("3"));
                                    new StringBuilder("response url=").append(this.url);
                                    if (headers == null) {
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {}
                        // The first response after an upload reports UploadResult 1 once. The
                        // error paths report 0 instead.
                        if (uploading) {
                            ListenerCenter.onStateChanged(3, "UploadResult", "1");
                            uploading = false;
                        }
                        responseHeaders = headers;
                        long length = headers.contentLength;
                        if (length != -1L) {
                            this.contentLength = length;
                        } else {
                            this.contentLength = 0L;
                        }
                        // Content type comes from slot 2 and content disposition from slot 9, the
                        // slots that the header conversion fills for those names.
                        MimeTypeParser.Result mime = MimeTypeParser.getInstance().parse(headers.values[2], this.url,
                                headers.values[9]);
                        mimeType = mime.mimeType;
                        encoding = mime.encoding;
                        transferEncoding = mime.transferEncoding;
                        // A 401 is a server challenge and a 407 a proxy challenge. proxyAuth says
                        // which kind, so it can be compared with the kind of the previous
                        // challenge.
                        boolean needsAuth = statusCode == 401 || statusCode == 407;
                        boolean proxyAuth = statusCode == 407;
                        authFailed = false;
                        // A previous 401 left authHeader set, so this response answers a retried
                        // request. The challenge is cleared here and set again below if a new 401
                        // arrives.
                        if (authHeader != null) {
                            authFailed = needsAuth && proxyAuth == authHeader.proxy;
                            authHeader = null;
                            // A successful retry stores the Authorization header it sent, keyed by
                            // host, with the URL's path prefix. startRequest and the redirect
                            // steps reuse it for later requests under that prefix.
                            if (statusCode == 200 && this.currentRequest != null) {
                                HttpAuthManager authManager = HttpAuthManager.getInstance();
                                HttpHost currentHost = this.host;
                                String currentUrl = this.url;
                                String authorization = this.currentRequest.headers.get("Authorization");
                                AuthCredential credential = authManager.credentials.get(currentHost);
                                if (credential == null) {
                                    credential = new AuthCredential();
                                    authManager.credentials.put(currentHost, credential);
                                }
                                credential.path = HttpAuthManager.getPathPrefix(currentUrl);
                                credential.authorization = authorization;
                            }
                        }
                        if (statusCode == 401) {
                            // Slot 7 holds WWW-Authenticate. A null result leaves authHeader
                            // unset, and the 401 is then delivered like an ordinary response.
                            authHeader = parseAuthHeader(headers.values[7]);
                        }
                        // Only GET responses with status 200, 301, 302 or 307 open a cache entry.
                        // It also needs a live native loader, a cacheable request and no cache
                        // replay already in progress. For example, a POST or a 404 never creates
                        // one.
                        if (CacheManager.isEnabled() && cacheable
                                && (statusCode == 200 || statusCode == 302 || statusCode == 301 || statusCode == 307)
                                && nativeLoader != 0 && cacheLoader == null && this.currentRequest != null
                                && this.currentRequest.method.equals("GET")) {
                            this.cacheEntry = CacheManager.createCacheEntry(this.url, statusCode, headers, mimeType,
                                    this.cachedEntry != null, resourceType);
                        }
                        if (this.networkEvents != null) {
                            this.networkEvents.responseStart = System.currentTimeMillis();
                        }
                        // Redirect statuses 301, 302, 303 and 307 are not delivered here, because
                        // the redirect step builds their response and passes it to
                        // nativeRedirectedToUrl. A pending auth challenge also holds the response
                        // back.
                        if (!cancelled && (statusCode < 301 || statusCode > 303) && statusCode != 307 && authHeader == null) {
                            int response = createResponse();
                            nativeReceivedResponse(nativeLoader, response);
                        }
                    }
                    break;
                }
            case 110:
                // Flush of buffered body data. It is skipped for cancelled or detached loads,
                // pending challenges and any 3xx status, and the held bytes are dropped when
                // status() clears the builder for the next response.
                if (nativeLoader != 0 && !(cancelled || authHeader != null || statusCode > 300 && statusCode < 400)) {
                    flushData();
                }
                break;
            case 120:
                // End of data. A cancelled load does nothing further.
                if (!cancelled) {
                    // The callback proxy is found lazily by webViewId the first time it is needed.
                    // It stays null when no WebView with that id is registered.
                    if (this.callbackProxy == null) {
                        WebView view = WebView.viewRegistry.find(webViewId);
                        if (view != null) {
                            this.callbackProxy = view.getCallbackProxy();
                        }
                    }
                    // Reports the raw byte count and URL to the resource client as message 149.
                    // This happens only when a resource client exists and UCSettings enables
                    // callbacks for all resources. A NoSuchMethodError from either check is
                    // treated as disabled.
                    notifyResource: {
                        if (this.callbackProxy != null) {
                            if (this.callbackProxy == null) {
                                WebView view = WebView.viewRegistry.find(webViewId);
                                if (view != null) {
                                    this.callbackProxy = view.getCallbackProxy();
                                }
                            }
                            CallbackProxy proxy = this.callbackProxy;
                            String loadedUrl = this.url;
                            long bytes = this.receivedBytes;
                            try {
                                if (proxy.resourceClient == null) {
                                    break notifyResource;
                                }
                                if (!UCSettings.getEnableAllResourceCallBack()) {
                                    break notifyResource;
                                }
                            } catch (NoSuchMethodError e) {
                                break notifyResource;
                            }
                            Message resourceMessage = proxy.obtainMessage(149);
                            resourceMessage.obj = new Long(bytes);
                            resourceMessage.getData().putString("url", loadedUrl);
                            proxy.sendMessage(resourceMessage);
                        }
                    }
                    try {
                        // Breaking to finish leads to the redirect scheduling after this block,
                        // while falling out of the switch leads to the cache commit and native
                        // completion. The 301, 302, 303 and 307 cases take the first path.
                        finish: {
                            switch (statusCode) {
                                case 301:
                                    movedPermanently = true;
                                    break finish;
                                case 302:
                                case 303:
                                case 307:
                                    break finish;
                                case 304:
                                    // A 304 with a cached entry is answered from that entry. The
                                    // CacheLoader runs inline when synchronous, otherwise it goes
                                    // to CacheThread as message 101, at the front of the queue for
                                    // type 0. Leaving through handle skips native completion here.
                                    // Without a cached entry the 304 completes as an ordinary
                                    // response.
                                    if (CacheManager.isEnabled() && cacheable && this.cachedEntry != null) {
                                        CacheEntry entry = this.cachedEntry;
                                        cacheLoader = new CacheLoader(this, entry);
                                        fromCache = true;
                                        if (isSynchronous()) {
                                            cacheLoader.load();
                                        } else {
                                            Message loadMessage = CacheThread.getHandler().obtainMessage(101, cacheLoader);
                                            if (resourceType == 0) {
                                                CacheThread.getHandler().sendMessageAtFrontOfQueue(loadMessage);
                                            } else {
                                                loadMessage.sendToTarget();
                                            }
                                        }
                                        // Only resource types 0 and 1 count toward
                                        // notModifiedLoads.
                                        if (resourceType != 0 && resourceType != 1) {
                                            break handle;
                                        }
                                        CacheManager.getStats().notModifiedLoads++;
                                        break handle;
                                    }
                                    break;
                                case 401:
                                    // A 401 with a usable challenge. If the request went out
                                    // without Authorization but a stored value exists for this
                                    // host, the request is resent once with it. Otherwise the
                                    // listener joins the queue for a user prompt.
                                    if (authHeader != null) {
                                        HttpAuthManager authManager = HttpAuthManager.getInstance();
                                        HttpHost currentHost = this.host;
                                        AuthCredential credential = authManager.credentials.get(currentHost);
                                        String savedAuthorization;
                                        if (credential == null) {
                                            savedAuthorization = null;
                                        } else {
                                            savedAuthorization = credential.authorization;
                                        }
                                        // The stored value is taken without checking its path,
                                        // unlike startRequest. Putting it into requestHeaders
                                        // means a second 401 on the same load cannot loop back
                                        // into this branch.
                                        if (requestHeaders.get("Authorization") == null && savedAuthorization != null) {
                                            requestHeaders.put("Authorization", savedAuthorization);
                                            HttpAuthManager.applyCredentials(this, this.host.getHostName(), authHeader.realm,
                                                    username, password);
                                            // The retry rebuilds the request from the wrapper's
                                            // own URL, method, headers, UC headers and upload
                                            // maps, with null maps replaced by empty ones, and
                                            // sends it on the same network. The wrapper's upload
                                            // maps are then reset to empty.
                                            RequestWrapper current = this.currentRequest;
                                            RequestDispatcher.getInstance();
                                            EventHandler eventHandler = current.request.getEventHandler();
                                            String requestUrl = current.url;
                                            String requestMethod = current.method;
                                            Map<String, String> headers = current.headers;
                                            Map<String, String> ucHeaders = current.request.getUCHeaders();
                                            Map<String, String> fields = current.uploadFields;
                                            Map data = current.uploadData;
                                            long totalLength = current.uploadTotalLength;
                                            int requestType = current.request.getRequestType();
                                            int loadtype = current.request.getLoadtype();
                                            Map fieldMap = fields == null ? new HashMap<>() : fields;
                                            Map dataMap = data == null ? new HashMap<>() : data;
                                            IRequest retry = current.network.formatRequest(eventHandler, requestUrl,
                                                    requestMethod, false, headers, ucHeaders, fieldMap, dataMap, totalLength,
                                                    requestType, loadtype);
                                            current.network.sendRequest(retry);
                                            current.uploadData = new HashMap<>();
                                            current.uploadFields = new HashMap<>();
                                            current.uploadTotalLength = 0L;
                                            break handle;
                                        }
                                        // Loaders waiting for credentials are serialized in
                                        // pendingLoaders. Only the loader whose offer makes the
                                        // queue size 1 opens a prompt, and later ones wait for
                                        // their turn.
                                        synchronized (authManager.pendingLoaders) {
                                            authManager.pendingLoaders.offer(this);
                                            if (authManager.pendingLoaders.size() != 1) {
                                                firstInQueue = false;
                                            }
                                        }
                                        if (firstInQueue) {
                                            LoadListener listener;
                                            synchronized (authManager.pendingLoaders) {
                                                listener = authManager.pendingLoaders.peek();
                                            }
                                            if (listener != null) {
                                                // inProgress marks a prompt in progress. The assert
                                                // expects that no other prompt holds it.
                                                synchronized (authManager.lock) {
                                                    assert !authManager.inProgress;
                                                    authManager.inProgress = true;
                                                }
                                                if (listener.callbackProxy == null) {
                                                    WebView view = WebView.viewRegistry.find(listener.webViewId);
                                                    if (view != null) {
                                                        listener.callbackProxy = view.getCallbackProxy();
                                                    }
                                                }
                                                CallbackProxy proxy = listener.callbackProxy;
                                                String hostName = listener.host.getHostName();
                                                if (listener.authHeader != null) {
                                                    realm = listener.authHeader.realm;
                                                }
                                                // With no view or WebViewClient to ask, the auth
                                                // manager cancels the pending request at once
                                                // instead of prompting.
                                                if (proxy == null || proxy.webViewClient == null) {
                                                    authManager.cancel();
                                                } else {
                                                    // The prompt goes to the callback proxy as message
                                                    // 104, carrying the auth manager together with the
                                                    // host name and realm.
                                                    new StringBuilder("onReceivedHttpAuthRequest use=")
                                                            .append(authManager.useHttpAuthUsernamePassword());
                                                    Message authMessage = proxy.obtainMessage(104, authManager);
                                                    authMessage.getData().putString("host", hostName);
                                                    authMessage.getData().putString("realm", realm);
                                                    proxy.sendMessage(authMessage);
                                                }
                                            }
                                        }
                                        break handle;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Finalizes the cache entry written during this response. A 200 with
                            // no body bytes is emptied and its file deleted. An entry with a
                            // buffer is marked complete and committed through a SaveTask. An entry
                            // aborted in flushData has a null buffer and is only dropped.
                            if (this.cacheEntry != null) {
                                CacheEntry entry = this.cacheEntry;
                                if (entry.receivedLength == 0L && entry.statusCode == 200) {
                                    assert entry.state == CacheEntry.State.COMPLETE;
                                    entry.state = CacheEntry.State.EMPTY;
                                    if (entry.buffer != null) {
                                        entry.buffer.release();
                                    }
                                    entry.buffer = null;
                                    CacheFiles.delete(entry.url);
                                } else if (entry.buffer != null) {
                                    entry.state = CacheEntry.State.COMPLETE;
                                    assert entry.buffer.length == entry.receivedLength;
                                    CacheManager.commit(new CacheEntry.SaveTask(entry));
                                }
                                this.cacheEntry = null;
                            }
                            // Completion. For type 0 the recorded network events are serialized
                            // for native first, then native is told the load is complete and the
                            // handle is cleared.
                            this.currentRequest = null;
                            if (resourceType == 0) {
                                String events = this.networkEvents.serialize();
                                nativeSetRecordedNetworkEvent(nativeLoader, events);
                            }
                            nativeHttpCompleted(nativeLoader);
                            instanceCount--;
                            nativeLoader = 0;
                            if (resourceType == 0) {
                                MainLoadTracker.finish();
                            }
                            break;
                        }
                        // A 307 on a POST asks the user before resending the body, through message
                        // 150. Other redirects go straight to message 140. In synchronous mode
                        // both are queued for waitUntilComplete.
                        if (statusCode == 307) {
                            if (this.currentRequest != null && this.currentRequest.method.equals("POST")) {
                                Message confirm = obtainMessage(150);
                                if (synchronous) {
                                    pendingMessages.add(confirm);
                                    break;
                                }
                                sendMessage(confirm);
                                break;
                            }
                            Message redirect = obtainMessage(140);
                            if (synchronous) {
                                pendingMessages.add(redirect);
                                break;
                            }
                            sendMessage(redirect);
                            break;
                        }
                        Message redirect = obtainMessage(140);
                        if (synchronous) {
                            pendingMessages.add(redirect);
                            break;
                        }
                        sendMessage(redirect);
                        break;
                    } catch (Throwable e) {
                        throw e;
                    }
                }
                break;
            case 130:
                {
                    // Network error. The code and description come from the error() call, and the
                    // error path repeats most of this in fail().
                    int code = message.arg1;
                    String description = (String) message.obj;
                    // In embedded SDK mode, codes -40 to -49 and codes below -50 become -7, so -45
                    // and -51 both report -7 while -50 and -9 are kept. The description is cut to
                    // start at detail=, and becomes empty when that marker is missing or sits at
                    // position 0.
                    if (GlobalSettings.getInstance().isEnableEmbeddedSdk()) {
                        if (code <= -40 && code >= -49 || code < -50) {
                            code = -7;
                        }
                        if (description.indexOf("detail=") > 0) {
                            description = description.substring(description.indexOf("detail="));
                        } else {
                            description = "";
                        }
                    }
                    if (uploading) {
                        ListenerCenter.onStateChanged(3, "UploadResult", "0");
                        uploading = false;
                    }
                    errorCode = code;
                    errorDescription = description;
                    this.currentRequest = null;
                    // Native hears about the failure only while the handle is live. abortCache
                    // then frees any partly buffered cache body.
                    if (nativeLoader != 0) {
                        nativeHttpFailed(nativeLoader, errorCode, errorDescription);
                        instanceCount--;
                        nativeLoader = 0;
                    }
                    abortCache();
                    break;
                }
            case 140:
                {
                    // Redirect. The per-hop timing fields are reset so the next request records
                    // fresh phases, while redirectCount keeps the total.
                    redirectCount++;
                    if (this.networkEvents != null) {
                        NetworkEventRecorder events = this.networkEvents;
                        events.requestStart = 0L;
                        events.dnsStart = 0L;
                        events.dnsEnd = 0L;
                        events.connectStart = 0L;
                        events.connectEnd = 0L;
                        events.sendStart = 0L;
                        events.responseStart = 0L;
                        events.sslTime = 0L;
                        events.sslStart = 0L;
                        events.sslEnd = 0L;
                        events.sendEnd = 0L;
                        events.proxyStart = 0L;
                        events.proxyEnd = 0L;
                        events.pushTime = 0L;
                    }
                    if (!cancelled) {
                        // A host forbidden by the background network policy ends the load with
                        // -50. That error travels as a new message, so it is handled after this
                        // one returns.
                        if (this.host != null && BackgroundNetworkPolicy.getInstance()
                                .isForbidden(this.host.getHostName(),
                                GlobalSettings.getInstance().getBoolValue("UBISiIsInterVersion"))) {
                            new StringBuilder("background cutnet doRedirect return. url=").append(this.url);
                            error(-50, "background forbidden");
                            break;
                        }
                        // Clears the events recorded so far under the recorder's lock, so the next
                        // hop starts with an empty list.
                        NetworkEventRecorder events = this.networkEvents;
                        synchronized (events.lock) {
                            NetworkEventRecorder.EventList list = events.eventList;
                            list.names.clear();
                            list.events.clear();
                        }
                        // The pre-increment makes the 16th hop fail with -9. In embedded SDK mode
                        // the description becomes empty, because the text has no detail= marker.
                        if (++redirectDepth >= 16) {
                            String description = "Redirect Too Many";
                            if (GlobalSettings.getInstance().isEnableEmbeddedSdk()) {
                                description = "Redirect Too Many".indexOf("detail=") > 0
                                        ? "Redirect Too Many".substring("Redirect Too Many".indexOf("detail=")) : "";
                            }
                            if (uploading) {
                                ListenerCenter.onStateChanged(3, "UploadResult", "0");
                                uploading = false;
                            }
                            errorCode = -9;
                            errorDescription = description;
                            this.currentRequest = null;
                            if (nativeLoader != 0) {
                                nativeHttpFailed(nativeLoader, errorCode, errorDescription);
                                instanceCount--;
                                nativeLoader = 0;
                            }
                            abortCache();
                            break;
                        }
                        // Slot 5 holds Location. A redirect status without one falls to the end of
                        // this case and completes as an ordinary response.
                        String location = responseHeaders.values[5];
                        if (location != null) {
                            int response = createResponse();
                            // Native resolves the Location against the current URL, using the
                            // response built from this hop's headers. A null result means it could
                            // not continue.
                            String redirectUrl = nativeRedirectedToUrl(nativeLoader, this.url, location, response);
                            if (this.callbackProxy == null) {
                                WebView view = WebView.viewRegistry.find(webViewId);
                                if (view != null) {
                                    this.callbackProxy = view.getCallbackProxy();
                                }
                            }
                            // The starting URL is recorded once before the first target, so the
                            // chain reads start, hop1, hop2 and so on.
                            if (this.callbackProxy != null && resourceType == 0) {
                                if (redirectUrls.size() == 0) {
                                    String firstUrl = this.url;
                                    redirectUrls.add(firstUrl);
                                }
                                redirectUrls.add(redirectUrl);
                            }
                            if (!cancelled) {
                                // An unresolved redirect cancels the network request and marks the
                                // listener cancelled. The handle is cleared without a native
                                // failure call.
                                if (redirectUrl == null) {
                                    new StringBuilder("Redirection failed for ").append(responseHeaders.values[5]);
                                    if (this.currentRequest != null) {
                                        RequestWrapper current = this.currentRequest;
                                        if (current.request != null) {
                                            current.request.cancel();
                                        }
                                        this.currentRequest = null;
                                    }
                                    cancelled = true;
                                    instanceCount--;
                                    nativeLoader = 0;
                                    break;
                                }
                                // A target outside the network schemes is checked by
                                // ForwardChecker against the Referer. If blocked it fails with
                                // -71. Otherwise it is reported as onUrlScheme and the current
                                // load completes natively.
                                if (!UrlUtils.isNetworkScheme(redirectUrl)) {
                                    if (ForwardChecker.getInstance().isBlocked(redirectUrl, requestHeaders.get("Referer"))) {
                                        error(-71, "");
                                        break;
                                    }
                                    ListenerCenter.onStateChanged(1, "onUrlScheme", redirectUrl);
                                    nativeHttpCompleted(nativeLoader);
                                    instanceCount--;
                                    nativeLoader = 0;
                                    break;
                                }
                                if (this.url != null && redirectUrl != null) {
                                    // For type 0, RedirectHistory records the source URL mapped to
                                    // the target.
                                    if (resourceType == 0) {
                                        RedirectHistory history = RedirectHistory.getInstance();
                                        String fromUrl = this.url;
                                        synchronized (history.lock) {
                                            history.redirects.put(fromUrl, redirectUrl);
                                        }
                                    }
                                    String fromUrl = this.url;
                                    ParsedUrl from = new ParsedUrl(fromUrl);
                                    ParsedUrl to = new ParsedUrl(redirectUrl);
                                    String rewritten;
                                    if (from.host != null && to.host != null && !from.host.endsWith(to.host)) {
                                        if (DomainPolicy.getInstance().checkHost(from.host) == 0) {
                                            RedirectReporter.getInstance().report(from.host, to.host, "");
                                            String safeHost;
                                            if (DomainPolicy.getInstance().checkRedirect(from.host, to.host) == 0) {
                                                safeHost = SafeHostResolver.resolve(from.host);
                                            } else {
                                                safeHost = null;
                                            }
                                            if (safeHost != null) {
                                                rewritten = safeHost + ":" + from.authority + from.path;
                                            } else {
                                                rewritten = redirectUrl;
                                            }
                                            new StringBuilder("unexp redirect true currentUrl=").append(fromUrl)
                                                    .append(",redirectTo=").append(redirectUrl).append(",new redirect=")
                                                    .append(rewritten);
                                            HttpLog.write("unexp redirect true currentUrl=" + fromUrl + ",redirectTo="
                                                    + redirectUrl + ",new redirect=" + rewritten);
                                        } else {
                                            rewritten = redirectUrl;
                                        }
                                    } else {
                                        rewritten = redirectUrl;
                                    }
                                    redirectUrl = rewritten;
                                }
                                // The redirect response itself may have opened a cache entry, for
                                // example a cacheable 301, and it is finalized before the URL
                                // changes.
                                if (this.cacheEntry != null) {
                                    CacheEntry entry = this.cacheEntry;
                                    if (entry.receivedLength == 0L && entry.statusCode == 200) {
                                        assert entry.state == CacheEntry.State.COMPLETE;
                                        entry.state = CacheEntry.State.EMPTY;
                                        if (entry.buffer != null) {
                                            entry.buffer.release();
                                        }
                                        entry.buffer = null;
                                        CacheFiles.delete(entry.url);
                                    } else if (entry.buffer != null) {
                                        entry.state = CacheEntry.State.COMPLETE;
                                        assert entry.buffer.length == entry.receivedLength;
                                        CacheManager.commit(new CacheEntry.SaveTask(entry));
                                    }
                                    this.cacheEntry = null;
                                }
                                // From here on url and host describe the redirect target, so the
                                // credential lookup, cache check and dispatch below all use the
                                // new address.
                                if (redirectUrl != null) {
                                    this.url = UrlUtils.normalize(redirectUrl);
                                    this.host = UrlUtils.toHost(redirectUrl);
                                }
                                // Stored credentials are applied again for the new host and path.
                                // When none matches, the previous hop's Authorization value is
                                // dropped, so it never reaches another host.
                                HttpAuthManager authManager = HttpAuthManager.getInstance();
                                HttpHost currentHost = this.host;
                                String currentUrl = this.url;
                                AuthCredential credential = authManager.credentials.get(currentHost);
                                String authorization;
                                if (credential != null && HttpAuthManager.getPathPrefix(currentUrl).startsWith(credential.path)) {
                                    authorization = credential.authorization;
                                } else {
                                    authorization = null;
                                }
                                if (authorization != null) {
                                    requestHeaders.put("Authorization", authorization);
                                } else {
                                    requestHeaders.remove("Authorization");
                                }
                                // A cache load set up for the old URL is dropped.
                                if (cacheLoader != null) {
                                    cacheLoader = null;
                                }
                                // When the cache is enabled and the request is cacheable,
                                // checkCache may answer the new URL from cache and end this
                                // branch. Otherwise, or when caching does not apply, the request
                                // goes to the network.
                                if (CacheManager.isEnabled() && cacheable ? !checkCache(requestHeaders) : true) {
                                    // A live request wrapper follows the redirect itself. A POST
                                    // on a 307 gets its upload body attached again first. A false
                                    // return is treated as too many redirects.
                                    if (this.currentRequest != null) {
                                        if (method.endsWith("POST") && 307 == statusCode) {
                                            this.currentRequest.uploadData = uploadData;
                                            this.currentRequest.uploadTotalLength = uploadTotalLength;
                                            this.currentRequest.uploadFields = uploadFields;
                                        }
                                        if (!this.currentRequest.redirect(this.url, statusCode, requestHeaders)) {
                                            String description = "Redirect Too Many";
                                            if (GlobalSettings.getInstance().isEnableEmbeddedSdk()) {
                                                description = "Redirect Too Many".indexOf("detail=") > 0
                                                        ? "Redirect Too Many"
                                                        .substring("Redirect Too Many".indexOf("detail=")) : "";
                                            }
                                            if (uploading) {
                                                ListenerCenter.onStateChanged(3, "UploadResult", "0");
                                                uploading = false;
                                            }
                                            errorCode = -9;
                                            errorDescription = description;
                                            this.currentRequest = null;
                                            if (nativeLoader != 0) {
                                                nativeHttpFailed(nativeLoader, errorCode, errorDescription);
                                                instanceCount--;
                                                nativeLoader = 0;
                                            }
                                            abortCache();
                                        }
                                        break;
                                    }
                                    // Without a wrapper, a fresh dispatch is made with the updated
                                    // headers after HostHeaderInjector adjusts them for the new
                                    // host. No upload body is sent, and a refused dispatch fails
                                    // with -12.
                                    HostHeaderInjector.getInstance().inject(this.host.getHostName(), resourceType,
                                            requestHeaders);
                                    RequestDispatcher.getInstance();
                                    if (!RequestDispatcher.dispatch(this.url, method, proxyRequest, requestHeaders,
                                            extraParams, null, null, 0L, this, 0, 0)) {
                                        String description = "Bad Url Error!";
                                        if (GlobalSettings.getInstance().isEnableEmbeddedSdk()) {
                                            description = "Bad Url Error!".indexOf("detail=") > 0
                                                    ? "Bad Url Error!".substring("Bad Url Error!".indexOf("detail="))
                                                    : "";
                                        }
                                        if (uploading) {
                                            ListenerCenter.onStateChanged(3, "UploadResult", "0");
                                            uploading = false;
                                        }
                                        errorCode = -12;
                                        errorDescription = description;
                                        this.currentRequest = null;
                                        if (nativeLoader != 0) {
                                            nativeHttpFailed(nativeLoader, errorCode, errorDescription);
                                            instanceCount--;
                                            nativeLoader = 0;
                                        }
                                        abortCache();
                                    }
                                }
                            }
                            break;
                        }
                        // The redirect status had no Location, so its response and buffered body
                        // are delivered and the load completes.
                        if (authHeader == null) {
                            int response = createResponse();
                            nativeReceivedResponse(nativeLoader, response);
                        }
                        flushData();
                        nativeHttpCompleted(nativeLoader);
                        instanceCount--;
                        nativeLoader = 0;
                    }
                    break;
                }
            case 150:
                {
                    // Confirmation for resending a POST on a 307. A missing or empty text resource
                    // falls back to the built-in English question.
                    String redirectingUrl = this.url;
                    String textResource = UCMobileWebKit.getResourceProvider().getTextResource("post_redirect_confirm");
                    if (textResource == null || textResource.length() == 0) {
                        textResource = "This web page is being redirected to a new location. Would you like to resend the form data you have typed to the new location?";
                    }
                    if (this.callbackProxy == null) {
                        WebView view = WebView.viewRegistry.find(webViewId);
                        if (view != null) {
                            this.callbackProxy = view.getCallbackProxy();
                        }
                    }
                    this.callbackProxy = this.callbackProxy;
                    boolean resend;
                    CallbackProxy proxy;
                    // The question is sent with sendSyncMessage, and the ConfirmResult is read
                    // right after that call returns. With no WebChromeClient the resend is treated
                    // as declined.
                    if (this.callbackProxy != null && (proxy = this.callbackProxy).webChromeClient != null) {
                        ConfirmResult result = new ConfirmResult(proxy, false);
                        Message confirmMessage = proxy.obtainMessage(113, result);
                        confirmMessage.getData().putString("message", textResource);
                        confirmMessage.getData().putString("url", redirectingUrl);
                        confirmMessage.getData().putBoolean("notitle", true);
                        proxy.sendSyncMessage(confirmMessage);
                        resend = result.getResult();
                    } else {
                        resend = false;
                    }
                    // An accepted resend follows the same redirect steps as message 140, using the
                    // fail() helper for its error exits.
                    if (resend) {
                        redirectCount++;
                        if (this.networkEvents != null) {
                            NetworkEventRecorder events = this.networkEvents;
                            events.requestStart = 0L;
                            events.dnsStart = 0L;
                            events.dnsEnd = 0L;
                            events.connectStart = 0L;
                            events.connectEnd = 0L;
                            events.sendStart = 0L;
                            events.responseStart = 0L;
                            events.sslTime = 0L;
                            events.sslStart = 0L;
                            events.sslEnd = 0L;
                            events.sendEnd = 0L;
                            events.proxyStart = 0L;
                            events.proxyEnd = 0L;
                            events.pushTime = 0L;
                        }
                        if (!cancelled) {
                            if (this.host != null && BackgroundNetworkPolicy.getInstance()
                                    .isForbidden(this.host.getHostName(),
                                    GlobalSettings.getInstance().getBoolValue("UBISiIsInterVersion"))) {
                                new StringBuilder("background cutnet doRedirect return. url=").append(this.url);
                                error(-50, "background forbidden");
                                break;
                            }
                            NetworkEventRecorder events = this.networkEvents;
                            synchronized (events.lock) {
                                NetworkEventRecorder.EventList list = events.eventList;
                                list.names.clear();
                                list.events.clear();
                            }
                            // The hop limit is shared with plain redirects, because both paths
                            // raise the same redirectDepth.
                            if (++redirectDepth >= 16) {
                                String description = "Redirect Too Many";
                                if (GlobalSettings.getInstance().isEnableEmbeddedSdk()) {
                                    description = "Redirect Too Many".indexOf("detail=") > 0
                                            ? "Redirect Too Many".substring("Redirect Too Many".indexOf("detail=")) : "";
                                }
                                if (uploading) {
                                    ListenerCenter.onStateChanged(3, "UploadResult", "0");
                                    uploading = false;
                                }
                                errorCode = -9;
                                errorDescription = description;
                                this.currentRequest = null;
                                if (nativeLoader != 0) {
                                    nativeHttpFailed(nativeLoader, errorCode, errorDescription);
                                    instanceCount--;
                                    nativeLoader = 0;
                                }
                                abortCache();
                                break;
                            }
                            String location = responseHeaders.values[5];
                            if (location != null) {
                                int response = createResponse();
                                String redirectUrl = nativeRedirectedToUrl(nativeLoader, this.url, location, response);
                                if (this.callbackProxy == null) {
                                    WebView view = WebView.viewRegistry.find(webViewId);
                                    if (view != null) {
                                        this.callbackProxy = view.getCallbackProxy();
                                    }
                                }
                                if (this.callbackProxy != null && resourceType == 0) {
                                    if (redirectUrls.size() == 0) {
                                        String firstUrl = this.url;
                                        redirectUrls.add(firstUrl);
                                    }
                                    redirectUrls.add(redirectUrl);
                                }
                                if (!cancelled) {
                                    if (redirectUrl == null) {
                                        new StringBuilder("Redirection failed for ").append(responseHeaders.values[5]);
                                        if (this.currentRequest != null) {
                                            RequestWrapper current = this.currentRequest;
                                            if (current.request != null) {
                                                current.request.cancel();
                                            }
                                            this.currentRequest = null;
                                        }
                                        cancelled = true;
                                        instanceCount--;
                                        nativeLoader = 0;
                                        break;
                                    }
                                    if (!UrlUtils.isNetworkScheme(redirectUrl)) {
                                        if (ForwardChecker.getInstance().isBlocked(redirectUrl, requestHeaders.get("Referer"))) {
                                            error(-71, "");
                                            break;
                                        }
                                        ListenerCenter.onStateChanged(1, "onUrlScheme", redirectUrl);
                                        nativeHttpCompleted(nativeLoader);
                                        instanceCount--;
                                        nativeLoader = 0;
                                        break;
                                    }
                                    if (this.url != null && redirectUrl != null) {
                                        if (resourceType == 0) {
                                            RedirectHistory history = RedirectHistory.getInstance();
                                            String fromUrl = this.url;
                                            synchronized (history.lock) {
                                                history.redirects.put(fromUrl, redirectUrl);
                                            }
                                        }
                                        String fromUrl = this.url;
                                        ParsedUrl from = new ParsedUrl(fromUrl);
                                        ParsedUrl to = new ParsedUrl(redirectUrl);
                                        String rewritten;
                                        if (from.host != null && to.host != null && !from.host.endsWith(to.host)) {
                                            if (DomainPolicy.getInstance().checkHost(from.host) == 0) {
                                                RedirectReporter.getInstance().report(from.host, to.host, "");
                                                String safeHost;
                                                if (DomainPolicy.getInstance().checkRedirect(from.host, to.host) == 0) {
                                                    safeHost = SafeHostResolver.resolve(from.host);
                                                } else {
                                                    safeHost = null;
                                                }
                                                if (safeHost != null) {
                                                    rewritten = safeHost + ":" + from.authority + from.path;
                                                } else {
                                                    rewritten = redirectUrl;
                                                }
                                                new StringBuilder("unexp redirect true currentUrl=").append(fromUrl)
                                                        .append(",redirectTo=").append(redirectUrl)
                                                        .append(",new redirect=").append(rewritten);
                                                HttpLog.write("unexp redirect true currentUrl=" + fromUrl + ",redirectTo="
                                                        + redirectUrl + ",new redirect=" + rewritten);
                                            } else {
                                                rewritten = redirectUrl;
                                            }
                                        } else {
                                            rewritten = redirectUrl;
                                        }
                                        redirectUrl = rewritten;
                                    }
                                    if (this.cacheEntry != null) {
                                        CacheEntry entry = this.cacheEntry;
                                        if (entry.receivedLength == 0L && entry.statusCode == 200) {
                                            assert entry.state == CacheEntry.State.COMPLETE;
                                            entry.state = CacheEntry.State.EMPTY;
                                            if (entry.buffer != null) {
                                                entry.buffer.release();
                                            }
                                            entry.buffer = null;
                                            CacheFiles.delete(entry.url);
                                        } else if (entry.buffer != null) {
                                            entry.state = CacheEntry.State.COMPLETE;
                                            assert entry.buffer.length == entry.receivedLength;
                                            CacheManager.commit(new CacheEntry.SaveTask(entry));
                                        }
                                        this.cacheEntry = null;
                                    }
                                    if (redirectUrl != null) {
                                        this.url = UrlUtils.normalize(redirectUrl);
                                        this.host = UrlUtils.toHost(redirectUrl);
                                    }
                                    HttpAuthManager authManager = HttpAuthManager.getInstance();
                                    HttpHost currentHost = this.host;
                                    String currentUrl = this.url;
                                    AuthCredential credential = authManager.credentials.get(currentHost);
                                    String authorization;
                                    if (credential != null
                                            && HttpAuthManager.getPathPrefix(currentUrl).startsWith(credential.path)) {
                                        authorization = credential.authorization;
                                    } else {
                                        authorization = null;
                                    }
                                    if (authorization != null) {
                                        requestHeaders.put("Authorization", authorization);
                                    } else {
                                        requestHeaders.remove("Authorization");
                                    }
                                    if (cacheLoader != null) {
                                        cacheLoader = null;
                                    }
                                    if (CacheManager.isEnabled() && cacheable ? !checkCache(requestHeaders) : true) {
                                        if (this.currentRequest != null) {
                                            // The 307 resend is the case that carries the body, so
                                            // the upload maps are reattached to the wrapper before
                                            // it redirects.
                                            if (method.endsWith("POST") && 307 == statusCode) {
                                                this.currentRequest.uploadData = uploadData;
                                                this.currentRequest.uploadTotalLength = uploadTotalLength;
                                                this.currentRequest.uploadFields = uploadFields;
                                            }
                                            if (!this.currentRequest.redirect(this.url, statusCode, requestHeaders)) {
                                                fail(-9, "Redirect Too Many");
                                            }
                                            break;
                                        }
                                        HostHeaderInjector.getInstance().inject(this.host.getHostName(), resourceType,
                                                requestHeaders);
                                        RequestDispatcher.getInstance();
                                        if (!RequestDispatcher.dispatch(this.url, method, proxyRequest, requestHeaders,
                                                extraParams, null, null, 0L, this, 0, 0)) {
                                            fail(-12, "Bad Url Error!");
                                        }
                                    }
                                }
                                break;
                            }
                            // A resend target without Location completes with the 307's own
                            // response and buffered body.
                            notifyReceivedResponse();
                            flushData();
                            nativeHttpCompleted(nativeLoader);
                            instanceCount--;
                            nativeLoader = 0;
                        }
                        break;
                    }
                    // A declined resend turns the load into a finished 200. endData posts message
                    // 120, which takes the ordinary completion path.
                    statusCode = 200;
                    endData();
                    break;
                }
            case 160:
                {
                    // Status line. Major and minor versions are unpacked but only the code and
                    // reason are kept.
                    HashMap status = (HashMap) message.obj;
                    ((Integer) status.get("major")).intValue();
                    ((Integer) status.get("minor")).intValue();
                    int code = (Integer) status.get("code");
                    String reason = (String) status.get("reason");
                    if (!cancelled) {
                        statusCode = code;
                        statusText = reason;
                        movedPermanently = false;
                        // A final status (anything except 301, 302 and 307) for type 0 hands the
                        // collected redirect chain to the callback proxy. The list object is
                        // shared, not copied.
                        if (!(statusCode == 301 || statusCode == 302 || statusCode == 307) && resourceType == 0) {
                            if (this.callbackProxy == null) {
                                WebView view = WebView.viewRegistry.find(webViewId);
                                if (view != null) {
                                    this.callbackProxy = view.getCallbackProxy();
                                }
                            }
                            if (this.callbackProxy != null) {
                                if (this.callbackProxy == null) {
                                    WebView view = WebView.viewRegistry.find(webViewId);
                                    if (view != null) {
                                        this.callbackProxy = view.getCallbackProxy();
                                    }
                                }
                                CallbackProxy proxy = this.callbackProxy;
                                ArrayList<String> urls = redirectUrls;
                                new StringBuilder("downloadlist setRedirectList list=").append(urls.toString());
                                proxy.redirectList = urls;
                            }
                        }
                    }
                    break;
                }
            case 170:
                {
                    // Certificate. Only the main resource reports it, to the WebViewClient as
                    // message 124.
                    SslCertificate certificate = (SslCertificate) message.obj;
                    if (mainResource) {
                        if (this.callbackProxy == null) {
                            WebView view = WebView.viewRegistry.find(webViewId);
                            if (view != null) {
                                this.callbackProxy = view.getCallbackProxy();
                            }
                        }
                        if (this.callbackProxy != null) {
                            if (this.callbackProxy == null) {
                                WebView view = WebView.viewRegistry.find(webViewId);
                                if (view != null) {
                                    this.callbackProxy = view.getCallbackProxy();
                                }
                            }
                            CallbackProxy proxy = this.callbackProxy;
                            if (proxy.webViewClient != null) {
                                proxy.sendMessage(proxy.obtainMessage(124, certificate));
                            }
                        }
                    }
                    break;
                }
            case 180:
                {
                    SslError error = (SslError) message.obj;
                    // An SSL error on a live load is stored and the listener is queued with
                    // SslErrorDispatcher. On a cancelled load the remembered request is answered
                    // with true.
                    if (!cancelled) {
                        sslError = error;
                        SslErrorDispatcher dispatcher = SslErrorDispatcher.getInstance();
                        if (this != null) {
                            dispatcher.queue.add(this);
                        }
                    } else if (sslErrorRequest != null) {
                        RequestWrapper pending = sslErrorRequest;
                        if (pending.request != null) {
                            pending.request.handleSslErrorResponse(true);
                        }
                    }
                    sslErrorRequest = null;
                    break;
                }
            // Relays an onHttpAuth state change with the key from the posted bundle.
            case 190:
                ListenerCenter.onStateChanged(1, message.getData().getString("key"));
                break;
            case 191:
                {
                    Bundle data = message.getData();
                    ListenerCenter.onStateChanged(1, data.getString("key"), data.getString("domain"),
                            data.getString("ip"), data.getInt("type"));
                    break;
                }
            case 192:
                {
                    // Relays DNS cache statistics as a type-2 state change.
                    new StringBuilder("DNS statistics LoadListener str=").append((String) message.obj);
                    ListenerCenter.onStateChanged(2, "dnscache", (String) message.obj);
                    break;
                }
            default:
                break;
        }
    }

    @Override
    public final Context context() {
        return context;
    }

    @Override
    public boolean isSynchronous() {
        return synchronous;
    }

    @Override
    public final boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void headers(Object headers) {
        if (!cancelled) {
            Message message = obtainMessage(100, headers);
            if (synchronous) {
                pendingMessages.add(message);
            } else {
                sendMessage(message);
            }
        }
    }

    @Override
    public void status(int major, int minor, int code, String reason) {
        HashMap map = new HashMap<>();
        map.put("major", major);
        map.put("minor", minor);
        map.put("code", code);
        map.put("reason", reason);
        dataBuilder.clear();
        Message message = obtainMessage(160, map);
        if (synchronous) {
            pendingMessages.add(message);
        } else {
            sendMessage(message);
        }
    }

    @Override
    public void certificate(SslCertificate certificate) {
        Message message = obtainMessage(170, certificate);
        if (synchronous) {
            pendingMessages.add(message);
        } else {
            sendMessage(message);
        }
    }

    @Override
    public void error(int id, String description) {
        Message message = obtainMessage(130, id, 0, description);
        if (synchronous) {
            pendingMessages.add(message);
        } else {
            sendMessage(message);
        }
    }

    /**
     * Inline version of the error message, used by the POST resend path. It applies the same
     * embedded SDK code and description mapping, reports the failure to native once, and frees any
     * buffered cache body.
     */
    private void fail(int code, String description) {
        if (GlobalSettings.getInstance().isEnableEmbeddedSdk()) {
            if (code <= -40 && code >= -49 || code < -50) {
                code = -7;
            }
            if (description.indexOf("detail=") > 0) {
                description = description.substring(description.indexOf("detail="));
            } else {
                description = "";
            }
        }
        if (uploading) {
            ListenerCenter.onStateChanged(3, "UploadResult", "0");
            uploading = false;
        }
        errorCode = code;
        errorDescription = description;
        currentRequest = null;
        if (nativeLoader != 0) {
            nativeHttpFailed(nativeLoader, errorCode, errorDescription);
            instanceCount--;
            nativeLoader = 0;
        }
        if (this.cacheEntry != null) {
            CacheEntry entry = this.cacheEntry;
            if (entry.buffer != null) {
                CacheBuffer buffer = entry.buffer;
                for (ByteArrayBuilder.Chunk chunk : buffer.chunks) {
                    if (chunk.pointer != 0) {
                        ByteArrayBuilder.nativeDelete(chunk.pointer);
                        chunk.pointer = 0;
                        chunk.length = 0;
                    }
                }
                buffer.chunks.clear();
                buffer.length = 0L;
                entry.buffer = null;
                entry.state = CacheEntry.State.ABORTED;
            }
            this.cacheEntry = null;
        }
        if (nativeLoader != 0) {
            instanceCount--;
            nativeLoader = 0;
        }
    }

    @Override
    public void data(byte[] bytes, int length) {
        receivedBytes += (long) length;
        if ("base64".equalsIgnoreCase(transferEncoding)) {
            // Only the first length bytes are valid, so a longer buffer is trimmed before
            // decoding. For example, a 16-byte buffer with length 8 becomes an 8-byte copy.
            if (length < bytes.length) {
                byte[] trimmed = new byte[length];
                System.arraycopy(bytes, 0, trimmed, 0, length);
                bytes = trimmed;
            }
            bytes = Base64Codec.decode(bytes);
            length = bytes.length;
        }
        boolean wasEmpty;
        synchronized (dataBuilder) {
            wasEmpty = dataBuilder.isEmpty();
            dataBuilder.append(bytes, 0, length);
        }
        // only the first chunk of a batch schedules a flush
        if (wasEmpty) {
            // Because only an append to an empty builder posts message 110, a burst of chunks
            // produces one flush message, and that flush drains everything added until it runs.
            Message message = obtainMessage(110);
            if (synchronous) {
                pendingMessages.add(message);
            } else {
                sendMessage(message);
            }
        }
        CacheManager.Stats stats = CacheManager.getStats();
        long received = length;
        synchronized (stats) {
            stats.receivedBytes = received + stats.receivedBytes;
        }
    }

    @Override
    public void endData() {
        Message message = obtainMessage(120);
        if (synchronous) {
            pendingMessages.add(message);
        } else {
            sendMessage(message);
        }
    }

    @Override
    public final synchronized void onStateChanged(int type, Bundle bundle) {
        if (this.performanceStats != null) {
            PerformanceStats stats = this.performanceStats;
            switch (type) {
                case 1:
                    {
                        String key = bundle.getString("key");
                        if (key.equals("onHttpAuth")) {
                            Message message = obtainMessage(190);
                            message.setData(bundle);
                            if (synchronous) {
                                pendingMessages.add(message);
                                break;
                            }
                            sendMessage(message);
                            break;
                        }
                        if (key.equals("onReceiveDNSInformation")) {
                            Message message = obtainMessage(191);
                            message.setData(bundle);
                            if (synchronous) {
                                pendingMessages.add(message);
                                break;
                            }
                            sendMessage(message);
                        }
                        break;
                    }
                case 2:
                    {
                        // Counts accumulate per integer key, so key 3 reported with 5 and then 2
                        // holds 7. ReleaseLoadListener reports the totals.
                        int key = bundle.getInt("key");
                        int value = bundle.getInt("value");
                        synchronized (stats) {
                            if (stats.counts.containsKey(key)) {
                                int current = stats.counts.get(key).intValue();
                                stats.counts.put(key, current + value);
                            } else {
                                stats.counts.put(key, value);
                            }
                            break;
                        }
                    }
                default:
                    break;
            }
        }
    }

    @Override
    public boolean handleSslErrorRequest(SslError error) {
        boolean handled = true;
        if (isSynchronous()) {
            RequestWrapper current = this.currentRequest;
            if (current.request != null) {
                current.request.handleSslErrorResponse(false);
            }
        } else {
            Message message = obtainMessage(180, error);
            if (synchronous) {
                pendingMessages.add(message);
            } else {
                sendMessage(message);
            }
            if (!cancelled) {
                sslErrorRequest = this.currentRequest;
            }
            if (cancelled) {
                handled = false;
            }
        }
        return handled;
    }

    @Override
    public final void setCurrentRequest(RequestWrapper currentRequest) {
        this.currentRequest = currentRequest;
    }

    private void notifyReceivedResponse() {
        // Builds the response and delivers it to native. It does nothing while an auth challenge
        // is pending, matching the check made before the inline delivery on plain redirects.
        int index = 2;
        if (authHeader == null) {
            int status = statusCode;
            long[] timings = null;
            if (this.networkEvents != null) {
                NetworkEventRecorder events = this.networkEvents;
                timings = new long[17];
                for (int i = 0; i < 17; i++) {
                    timings[i] = 0L;
                }
                timings[1] = events.requestStart;
                if (events.dnsStart != 0L) {
                    timings[2] = events.dnsStart;
                } else {
                    timings[2] = 0L;
                }
                if (events.dnsEnd != 0L) {
                    timings[3] = events.dnsEnd;
                } else {
                    timings[3] = timings[2];
                }
                if (events.connectStart != 0L) {
                    timings[4] = events.connectStart;
                } else {
                    timings[4] = timings[3];
                }
                if (events.connectEnd != 0L) {
                    timings[5] = events.connectEnd;
                } else {
                    timings[5] = timings[4];
                }
                if (events.sendStart != 0L) {
                    timings[6] = events.sendStart;
                } else {
                    timings[6] = timings[5];
                }
                if (events.responseStart != 0L) {
                    timings[7] = events.responseStart;
                } else {
                    timings[7] = timings[6];
                }
                if (events.createTime != 0L) {
                    timings[8] = events.createTime;
                } else {
                    timings[8] = 0L;
                }
                if (events.sslTime != 0L) {
                    timings[9] = events.sslTime;
                    timings[10] = events.sslTime;
                } else {
                    timings[9] = 0L;
                    timings[10] = 0L;
                }
                if (events.sslStart != 0L) {
                    timings[11] = events.sslStart;
                }
                if (events.sslEnd != 0L) {
                    timings[12] = events.sslEnd;
                }
                if (events.sendEnd != 0L) {
                    timings[13] = events.sendEnd;
                }
                if (events.proxyStart != 0L) {
                    timings[14] = events.proxyStart;
                }
                if (events.proxyEnd != 0L) {
                    timings[15] = events.proxyEnd;
                }
                if (events.pushTime != 0L) {
                    timings[16] = events.pushTime;
                }
                for (; index < 17; index++) {
                    if (timings[index] < 0L) {
                        timings[index] = 0L;
                    }
                }
                timings[0] = SystemClock.elapsedRealtime();
            }
            int response = nativeCreateResponse(url, status, statusText, mimeType, contentLength, encoding,
                    responseDetail, timings, fromCache);
            nativeSetResponseBusinessHeader(response, "preConnect", String.valueOf(preConnect));
            nativeSetResponseBusinessHeader(response, "redirectCount", "" + redirectCount);
            nativeSetResponseBusinessHeader(response, "failCount", "" + failCount);
            nativeSetResponseBusinessHeader(response, "NetMI", String.valueOf(netMI));
            nativeSetResponseBusinessHeader(response, "ResourceLocation", fromCache ? "HttpCache" : "Network");
            if (fromPrefetch) {
                nativeSetResponseBusinessHeader(response, "FromPrefetch", "1");
            }
            if (responseHeaders != null) {
                responseHeaders.visit(new ResponseHeaderWriter(this, response));
            }
            nativeReceivedResponse(nativeLoader, response);
        }
    }

    @Override
    public final NetworkEventRecorder getNetworkEvents() {
        return networkEvents;
    }

    /**
     * Builds a native response for the current status and headers and returns its handle without
     * delivering it. The redirect step passes this handle to nativeRedirectedToUrl, and the
     * headers step delivers it.
     */
    private int createResponse() {
        int index = 2;
        int status = statusCode;
        long[] timings = null;
        // Timing slots: 1 request start, 2 and 3 DNS, 4 and 5 connect, 6 send start, 7 response
        // start, 8 creation, 9 and 10 SSL time, 11 and 12 SSL phases, 13 send end, 14 and 15
        // proxy, 16 push. With no event recorder the array stays null.
        if (this.networkEvents != null) {
            NetworkEventRecorder events = this.networkEvents;
            timings = new long[17];
            for (int i = 0; i < 17; i++) {
                timings[i] = 0L;
            }
            timings[1] = events.requestStart;
            if (events.dnsStart != 0L) {
                timings[2] = events.dnsStart;
            } else {
                // A missing phase inherits the previous phase's value. For example, with DNS and
                // connect unset and sendStart 1050, slots 2 to 5 become 0 and slots 6 and 7 become
                // 1050.
                timings[2] = 0L;
            }
            if (events.dnsEnd != 0L) {
                timings[3] = events.dnsEnd;
            } else {
                timings[3] = timings[2];
            }
            if (events.connectStart != 0L) {
                timings[4] = events.connectStart;
            } else {
                timings[4] = timings[3];
            }
            if (events.connectEnd != 0L) {
                timings[5] = events.connectEnd;
            } else {
                timings[5] = timings[4];
            }
            if (events.sendStart != 0L) {
                timings[6] = events.sendStart;
            } else {
                timings[6] = timings[5];
            }
            if (events.responseStart != 0L) {
                timings[7] = events.responseStart;
            } else {
                timings[7] = timings[6];
            }
            if (events.createTime != 0L) {
                timings[8] = events.createTime;
            } else {
                timings[8] = 0L;
            }
            if (events.sslTime != 0L) {
                timings[9] = events.sslTime;
                timings[10] = events.sslTime;
            } else {
                timings[9] = 0L;
                timings[10] = 0L;
            }
            if (events.sslStart != 0L) {
                timings[11] = events.sslStart;
            }
            if (events.sslEnd != 0L) {
                timings[12] = events.sslEnd;
            }
            if (events.sendEnd != 0L) {
                timings[13] = events.sendEnd;
            }
            if (events.proxyStart != 0L) {
                timings[14] = events.proxyStart;
            }
            if (events.proxyEnd != 0L) {
                timings[15] = events.proxyEnd;
            }
            if (events.pushTime != 0L) {
                timings[16] = events.pushTime;
            }
            // Negative values are clamped to 0 starting at slot 2. Slot 1 is passed as recorded.
            for (; index < 17; index++) {
                if (timings[index] < 0L) {
                    timings[index] = 0L;
                }
            }
            // Slot 0 is stamped with SystemClock.elapsedRealtime, a different clock from the
            // currentTimeMillis values held in the other slots.
            timings[0] = SystemClock.elapsedRealtime();
        }
        int response = nativeCreateResponse(url, status, statusText, mimeType, contentLength, encoding, responseDetail,
                timings, fromCache);
        // Business headers travel with every response: preConnect, redirectCount, failCount, NetMI
        // and ResourceLocation, plus FromPrefetch for prefetched loads.
        nativeSetResponseBusinessHeader(response, "preConnect", String.valueOf(preConnect));
        nativeSetResponseBusinessHeader(response, "redirectCount", "" + redirectCount);
        nativeSetResponseBusinessHeader(response, "failCount", "" + failCount);
        nativeSetResponseBusinessHeader(response, "NetMI", String.valueOf(netMI));
        nativeSetResponseBusinessHeader(response, "ResourceLocation", fromCache ? "HttpCache" : "Network");
        if (fromPrefetch) {
            nativeSetResponseBusinessHeader(response, "FromPrefetch", "1");
        }
        if (responseHeaders != null) {
            responseHeaders.visit(new ResponseHeaderWriter(this, response));
        }
        return response;
    }

    final void flushData() {
        // Drains the body builder chunk by chunk into native. While a cache entry is receiving, a
        // chunk can instead move into the entry's buffer, which then owns its native memory. Any
        // chunk not kept is freed here.
        if (!cancelled) {
            while (true) {
                ByteArrayBuilder.Chunk chunk = dataBuilder.pollChunk();
                if (chunk == null) {
                    return;
                }
                nativeAddData(nativeLoader, chunk.pointer, chunk.length);
                if (this.cacheEntry != null) {
                    CacheEntry entry = this.cacheEntry;
                    assert entry.state == CacheEntry.State.RECEIVING;
                    // the cache keeps the chunk while the entry stays within 1 MB
                    boolean kept;
                    // The limit check uses the length before the chunk is added, so an entry can
                    // end slightly above 1 MB. For example, 1,040,000 received plus a 16,384-byte
                    // chunk is kept, and the next chunk is refused. A declared length over
                    // 1,048,576 refuses the first chunk.
                    if (entry.buffer != null && Math.max(entry.contentLength, entry.receivedLength) <= 1048576L) {
                        CacheBuffer buffer = entry.buffer;
                        buffer.length += (long) chunk.length;
                        buffer.chunks.add(chunk);
                        entry.receivedLength += (long) chunk.length;
                        kept = true;
                    } else {
                        kept = false;
                        // Past the limit the entry is dropped, so a truncated body is never
                        // committed to the cache.
                        if (entry.buffer != null) {
                            entry.buffer.release();
                            entry.buffer = null;
                            entry.state = CacheEntry.State.ABORTED;
                        }
                    }
                    if (kept) {
                        continue;
                    }
                }
                if (chunk.pointer != 0) {
                    ByteArrayBuilder.nativeDelete(chunk.pointer);
                    chunk.pointer = 0;
                    chunk.length = 0;
                }
            }
        }
    }

    final void abortCache() {
        // Frees every native chunk held by the cache buffer, marks the entry aborted and drops it.
        // A handle that is still live is also cleared here without a native call.
        if (this.cacheEntry != null) {
            CacheEntry entry = this.cacheEntry;
            if (entry.buffer != null) {
                CacheBuffer buffer = entry.buffer;
                for (ByteArrayBuilder.Chunk chunk : buffer.chunks) {
                    if (chunk.pointer != 0) {
                        ByteArrayBuilder.nativeDelete(chunk.pointer);
                        chunk.pointer = 0;
                        chunk.length = 0;
                    }
                }
                buffer.chunks.clear();
                buffer.length = 0L;
                entry.buffer = null;
                entry.state = CacheEntry.State.ABORTED;
            }
            this.cacheEntry = null;
        }
        if (nativeLoader != 0) {
            instanceCount--;
            nativeLoader = 0;
        }
    }

    private static AuthHeader parseAuthHeader(String header) {
        // Scans the header for Basic and Digest keywords outside double quotes, recording at most
        // 256 start positions. Each challenge runs from its start to the next recorded start or
        // the end, so a Basic inside a quoted realm never starts a challenge.
        if (header != null) {
            int count = 0;
            int[] starts = new int[256];
            int length = header.length();
            if (length > 0) {
                boolean quoted = false;
                for (int i = 0; i < length && count < 256; i++) {
                    if (header.charAt(i) == '"') {
                        quoted = !quoted;
                    } else if (!quoted) {
                        if (header.regionMatches(true, i, "Basic", 0, 5)) {
                            starts[count] = i;
                            count++;
                        } else if (header.regionMatches(true, i, "Digest", 0, 6)) {
                            starts[count] = i;
                            count++;
                        }
                    }
                }
            }
            if (count > 0) {
                AuthHeader parsed;
                // prefer a supported Digest challenge over Basic
                for (int i = 0; i < count; i++) {
                    if (header.regionMatches(true, starts[i], "Digest", 0, 6)) {
                        String challenge = header.substring(starts[i], i + 1 < count ? starts[i + 1] : length);
                        parsed = new AuthHeader(challenge);
                        // A challenge is acceptable when its scheme is 1, or when its scheme is 2
                        // with a realm, algorithm md5 and qop either absent or auth.
                        if (parsed.scheme == 1 || parsed.scheme == 2 && parsed.realm != null
                                && parsed.algorithm.equals("md5") && (parsed.qop == null || parsed.qop.equals("auth"))) {
                            return parsed;
                        }
                    }
                }
                for (int i = 0; i < count; i++) {
                    if (header.regionMatches(true, starts[i], "Basic", 0, 5)) {
                        String challenge = header.substring(starts[i], i + 1 < count ? starts[i + 1] : length);
                        parsed = new AuthHeader(challenge);
                        if (parsed.scheme == 1 || parsed.scheme == 2 && parsed.realm != null
                                && parsed.algorithm.equals("md5") && (parsed.qop == null || parsed.qop.equals("auth"))) {
                            return parsed;
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public final void waitUntilComplete() {
        long start = SystemClock.elapsedRealtime();
        int timeout = 10000;
        while (true) {
            if (currentRequest != null) {
                currentRequest.request.waitUntilComplete(timeout);
                currentRequest.waiting = false;
            } else if (cacheLoader == null && !interceptLoaded) {
                return;
            }
            while (!pendingMessages.isEmpty()) {
                handleMessage(pendingMessages.remove(0));
            }
            if (currentRequest != null && !currentRequest.waiting) {
                return;
            }
            int elapsed = (int) (SystemClock.elapsedRealtime() - start);
            if (elapsed > timeout) {
                break;
            }
            // timeout is reduced by the total time since start, not by the time of this pass. For
            // example, passes ending 3,000 and 5,000 ms after start leave 7,000 and then 2,000.
            timeout -= elapsed;
        }
    }

    public static void setContext(Context context) {
        LoadListener.appContext = context;
    }

    @Override
    public final boolean isMainResource() {
        return mainResource;
    }

    public final boolean startRequest(String method, String[] names, String[] values, int resourceType,
            boolean proxyRequest, int cacheMode, boolean preRead, boolean proxyCacheEnabled, HashMap map) {
        String interceptId;
        if (map != null) {
            interceptId = (String) map.get("ShouldInterceptRequest");
        } else {
            interceptId = null;
        }
        // An intercept id names a prepared WebResourceResponse. When found, it is loaded by an
        // InterceptResponseLoader, inline when synchronous or on LoaderExecutor otherwise. When
        // missing, the miss is logged and the request continues to the network.
        if (interceptId != null) {
            WebResourceResponse response = RequestDispatcher.getInstance()
                    .getInterceptResponse(Integer.valueOf(interceptId).intValue());
            if (response != null) {
                HttpLog.write("Network :requestURL Load from InterceptResponse. id:" + interceptId + "," + response);
                InterceptResponseLoader loader = new InterceptResponseLoader(this, response);
                if (isSynchronous()) {
                    interceptLoaded = true;
                    loader.load();
                    return true;
                }
                LoaderExecutor loaderExecutor = LoaderExecutor.getInstance();
                LoaderTask task = new LoaderTask(loader);
                loaderExecutor.executor.execute(task);
                return true;
            }
            HttpLog.write("Network :requestURL: " + this.url + ", InterceptResponse id:" + interceptId
                    + " can not find in map.");
        }
        // Requires a non-empty host name or an intercept key. A load with neither fails with -70.
        if (this.host != null && !TextUtils.isEmpty(this.host.getHostName()) || map.get("ShouldInterceptRequest") != null) {
            if (uploading) {
                ListenerCenter.onStateChanged(3, "UploadStart", "1");
            }
            if (proxyRequest) {
                CacheManager.getStats().proxyRequests++;
            }
            CacheManager.Stats stats = CacheManager.getStats();
            int typeIndex;
            // Types outside 0 to 16 are counted in bucket 16, so 20 and -1 both land there.
            if (resourceType >= 0 && resourceType <= 16) {
                typeIndex = resourceType;
            } else {
                typeIndex = 16;
            }
            stats.requestsByType[typeIndex]++;
            stats.requests++;
            this.resourceType = resourceType;
            this.method = method;
            this.proxyRequest = proxyRequest;
            this.proxyCacheEnabled = proxyCacheEnabled;
            this.cacheMode = cacheMode;
            // Proxy requests never read or write the HTTP cache, and requests with an intercept
            // key are excluded as well.
            cacheable = CacheManager.isCacheable(resourceType) && !proxyRequest;
            boolean useCache = CacheManager.canUseCache(resourceType) && !proxyRequest;
            if (map != null && map.get("ShouldInterceptRequest") != null) {
                cacheable = false;
                useCache = false;
            }
            // The recorder is recreated for each request and stamped with the creation time. An
            // ins event is recorded under that time, or under ins1 if the name is already present.
            this.networkEvents = new NetworkEventRecorder();
            NetworkEventRecorder events = this.networkEvents;
            events.createTime = System.currentTimeMillis();
            long createTime = events.createTime;
            synchronized (events.lock) {
                if (!events.eventList.names.contains("ins")) {
                    "ins".equals("done");
                    NetworkEventRecorder.EventList list = events.eventList;
                    list.names.add("ins");
                    ArrayList<NetworkEventRecorder.Event> recorded = list.events;
                    recorded.add(events.new Event("ins", createTime));
                } else {
                    String name = new StringBuilder().append("ins").append("1").toString();
                    name.startsWith("done");
                    NetworkEventRecorder.EventList list = events.eventList;
                    list.names.add(name);
                    ArrayList<NetworkEventRecorder.Event> recorded = list.events;
                    recorded.add(events.new Event(name, createTime));
                }
            }
            this.networkEvents.url = this.url;
            // Request headers come as parallel arrays, and pairs with a null or empty name or
            // value are skipped.
            if (names.length > 0) {
                for (int i = 0; i < names.length; i++) {
                    if (names[i] != null && names[i].length() > 0 && values[i] != null && values[i].length() > 0) {
                        requestHeaders.put(names[i], values[i]);
                    }
                }
            }
            // ForwardChecker is consulted with the URL and the Referer. A blocked request fails
            // with -71.
            if (ForwardChecker.getInstance().isBlocked(this.url, requestHeaders.get("Referer"))) {
                error(-71, "");
            } else {
                HttpAuthManager authManager = HttpAuthManager.getInstance();
                HttpHost currentHost = this.host;
                String currentUrl = this.url;
                AuthCredential credential = authManager.credentials.get(currentHost);
                String authorization;
                // A stored credential is applied only when the URL's path prefix starts with the
                // stored path, so a credential saved under /a/ covers /a/b/ but not /c/.
                if (credential != null && HttpAuthManager.getPathPrefix(currentUrl).startsWith(credential.path)) {
                    authorization = credential.authorization;
                } else {
                    authorization = null;
                }
                if (authorization != null) {
                    requestHeaders.put("Authorization", authorization);
                }
                PrefetchManager.getInstance();
                PrefetchManager.onRequest(resourceType, requestHeaders.get("Referer"), this.url);
                if (map != null) {
                    // The extra map is kept for redirects and read for the real URL and method,
                    // picture proxy flags, document URL, registration, reload stats, access cause
                    // and WebView id.
                    extraParams = (HashMap) map;
                    String realRequestUrl = extraParams.get("RealRequestUrl");
                    if (UrlUtils.isNetworkScheme(realRequestUrl)) {
                        realUrl = UrlUtils.normalize(realRequestUrl);
                    } else {
                        realUrl = realRequestUrl;
                    }
                    realMethod = extraParams.get("RealHttpMethod");
                    String pic2ProxyFlag = extraParams.get("Pic2Proxy");
                    pic2Proxy = pic2ProxyFlag != null && pic2ProxyFlag.equals("1");
                    String wapDenyFlag = extraParams.get("PicWapDeny");
                    picWapDeny = wapDenyFlag != null && wapDenyFlag.equals("1");
                    docUrl = extraParams.get("DocUrl");
                    RealUrlRegistry registry = RealUrlRegistry.getInstance();
                    String requestUrl = this.url;
                    String fallbackUrl = this.url;
                    // The registry records the request URL with its effective URL, the real URL
                    // for proxy requests, together with a flag saying whether the type is 0.
                    registry.register(requestUrl, this.proxyRequest && realUrl != null ? realUrl : fallbackUrl,
                            this.resourceType == 0);
                    proxySecondConnect = extraParams.get("ProxySecondConnect");
                    // A proxied type-0 force reload adds a stat entry with rn set to the
                    // ForceReload count, ht set to the host and num set to 1. When the handler and
                    // the record's category and action exist, a copy is sent (directly on the main
                    // looper, through handler message 1 elsewhere, never in embedded SDK mode) and
                    // the record is reset.
                    if (this.proxyRequest && this.resourceType == 0 && extraParams.containsKey("ForceReload")) {
                        Object lock = ParsedUrl.LOCK;
                        String pageUrl = this.url;
                        String statUrl = this.proxyRequest && realUrl != null ? realUrl : pageUrl;
                        ParsedUrl parsed = new ParsedUrl(statUrl);
                        ForceReloadStats reloadStats = ForceReloadStats.getInstance();
                        String statHost = parsed.host;
                        int reloadCount = Integer.parseInt(extraParams.get("ForceReload"));
                        synchronized (reloadStats.record) {
                            StatEntry entry = StatEntryPool.obtain();
                            if (!"rn".equals("")) {
                                entry.fields.put("rn", new IntField(null, "rn", reloadCount));
                                entry.cachedString = null;
                                entry.cachedBytes = null;
                            }
                            if (!"ht".equals("")) {
                                entry.fields.put("ht", new StringField(null, "ht", statHost));
                                entry.cachedString = null;
                                entry.cachedBytes = null;
                            }
                            if (!"num".equals("")) {
                                entry.fields.put("num", new IntField(null, "num", 1));
                                entry.cachedString = null;
                                entry.cachedBytes = null;
                            }
                            reloadStats.record.add(entry);
                            StatRecord record = reloadStats.record;
                            if (StatHandler.getInstance() != null && record.category != null && record.action != null) {
                                try {
                                    StatHandler handler = StatHandler.getInstance();
                                    StatRecord copy = record.copy();
                                    if (!GlobalSettings.getInstance().isEnableEmbeddedSdk() && copy != null) {
                                        if (Looper.myLooper() == Looper.getMainLooper()) {
                                            StatHandler.send(copy);
                                        } else {
                                            Message message = handler.obtainMessage(1);
                                            message.obj = copy;
                                            handler.sendMessage(message);
                                        }
                                    }
                                } catch (CloneNotSupportedException e) {}
                                record.reset();
                            }
                        }
                    }
                    // BFAccessNetworkCause values 1 to 5 each bump their own counter key. Other
                    // values and unparsable text are ignored.
                    try {
                        String cause = extraParams.get("BFAccessNetworkCause");
                        if (!TextUtils.isEmpty(cause)) {
                            StatCounter counter = StatCounter.getInstance();
                            switch (Integer.parseInt(cause)) {
                                case 1:
                                    counter.increment("h_4");
                                    break;
                                case 2:
                                    counter.increment("h_1");
                                    break;
                                case 3:
                                    counter.increment("h_2");
                                    break;
                                case 4:
                                    counter.increment("h_153");
                                    break;
                                case 5:
                                    counter.increment("h_154");
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (Exception e) {}
                    // A missing or unparsable WebViewID keeps the id at -1, so no callback proxy
                    // is found.
                    try {
                        String viewId = extraParams.get("WebViewID");
                        if (!TextUtils.isEmpty(viewId)) {
                            webViewId = Integer.parseInt(viewId);
                        }
                    } catch (Exception e) {}
                }
                QQProxyParamConfig.getInstance();
                if (!preRead && extraParams != null && !extraParams.containsKey("PreReadFlag")
                        && extraParams.containsKey("networkPrefetch")) {
                    Integer.parseInt(extraParams.get("networkPrefetch"));
                }
                if (CacheManager.isEnabled()) {
                    // Non-proxy requests of types 3 and 4 record a Referer-to-URL pair when the
                    // URL is under 120 characters and the Referer is 10 to 79 characters. A
                    // Referer of 9 characters is skipped.
                    if (!proxyRequest && (resourceType == 3 || resourceType == 4)) {
                        String pageUrl = this.url;
                        String referer;
                        if (requestHeaders != null) {
                            referer = requestHeaders.get("Referer");
                        } else {
                            referer = null;
                        }
                        if (pageUrl.length() < 120 && referer != null && referer.length() > 9 && referer.length() < 80) {
                            PrefetchManager.addPair(new PrefetchManager.ReferrerPair(referer, pageUrl));
                        }
                    }
                    // A true return means checkCache already started a cache load, posted a
                    // synthetic 304 or reported a cache-only miss, so no network request is made.
                    if (useCache && checkCache(requestHeaders)) {
                        return true;
                    }
                    // The main-document prefetch hook runs only after the cache missed.
                    if (resourceType == 0) {
                        PrefetchManager.onMainDocument(this.url);
                    }
                }
                // Hosts uc.gre and uc.cmd are never dispatched and fail with -58.
                if (this.host != null
                        && ("uc.gre".equals(this.host.getHostName()) || "uc.cmd".equals(this.host.getHostName()))) {
                    error(-58, "-58");
                } else {
                    if (extraParams != null && extraParams.get("BFAccessNetworkCause") != null) {
                        StatCounter.getInstance().increment("h_18");
                    }
                    int flag = 0;
                    if (preRead) {
                        flag = 1;
                    } else if (extraParams != null && extraParams.containsKey("PreReadFlag")) {
                        flag = 4;
                    }
                    requestFlag = flag;
                    if (this.host != null && BackgroundNetworkPolicy.getInstance()
                            .isForbidden(this.host.getHostName(),
                            GlobalSettings.getInstance().getBoolValue("UBISiIsInterVersion"))) {
                        new StringBuilder("background cutnet requestURL return. url=").append(this.url);
                        error(-50, "background forbidden");
                    } else {
                        RequestDispatcher.getInstance();
                        // The upload body registered through setUploadMap goes with this first
                        // dispatch. A refused dispatch fails with -72.
                        if (!RequestDispatcher.dispatch(this.url, method, proxyRequest, requestHeaders, extraParams,
                                uploadFields, uploadData, uploadTotalLength, this, resourceType, flag)) {
                            error(-72, "");
                        }
                    }
                }
            }
        } else {
            error(-70, "");
        }
        return true;
    }

    @Jni
    public boolean requestURL(String method, String[] names, String[] values, int resourceType, boolean proxyRequest,
            int cacheMode, boolean preRead, boolean proxyCacheEnabled, HashMap map) {
        return startRequest(method, names, values, resourceType, proxyRequest, cacheMode, preRead, proxyCacheEnabled,
                map);
    }

    private void loadFromCache(boolean validate, Map<String, String> conditionalHeaders, CacheEntry entry,
            boolean conditional) {
        if (validate) {
            CacheThread.ValidateRequest validateRequest = new CacheThread.ValidateRequest();
            validateRequest.entry = entry;
            validateRequest.url = this.url;
            validateRequest.method = method;
            validateRequest.headers = conditionalHeaders;
            validateRequest.uploadFields = uploadFields;
            validateRequest.uploadData = uploadData;
            validateRequest.uploadLength = uploadTotalLength;
            validateRequest.time = System.currentTimeMillis();
            CacheManager.getStats().validationRequests++;
            CacheManager.validate(validateRequest);
        }
        CacheManager.Stats stats = CacheManager.getStats();
        int type = this.resourceType;
        long length = entry.receivedLength;
        if (type < 0 || type > 16) {
            type = 16;
        }
        stats.cacheHitsByType[type]++;
        stats.cacheBytesByType[type] += length;
        stats.cacheBytes = length + stats.cacheBytes;
        stats.cacheHits++;
        if (proxyCacheEnabled) {
            CacheManager.getStats().proxyCacheHits++;
        }
        // a conditional request answered from cache is reported as 304
        if (conditional && entry.statusCode == 200) {
            status(1, 1, 304, "");
            HeaderInfo info = new HeaderInfo();
            if (!TextUtils.isEmpty(entry.location)) {
                String location = entry.location;
                info.values[5] = location;
                info.names[5] = "location";
            }
            if (!TextUtils.isEmpty(entry.mimeType)) {
                String contentType = entry.mimeType;
                info.values[2] = contentType;
                info.names[2] = "content-type";
            }
            if (!TextUtils.isEmpty(entry.encoding)) {
                String contentEncoding = entry.encoding;
                info.values[3] = contentEncoding;
                info.names[3] = "content-encoding";
            }
            if (!TextUtils.isEmpty(entry.expiresString)) {
                String expires = entry.expiresString;
                info.values[11] = expires;
                info.names[11] = "expires";
            }
            if (!TextUtils.isEmpty(entry.contentDisposition)) {
                String disposition = entry.contentDisposition;
                info.values[9] = disposition;
                info.names[9] = "content-disposition";
            }
            if (!TextUtils.isEmpty(entry.crossDomainPolicy)) {
                String policy = entry.crossDomainPolicy;
                info.values[18] = policy;
                info.names[18] = "x-permitted-cross-domain-policies";
            }
            if (!TextUtils.isEmpty(entry.lastModified)) {
                String lastModified = entry.lastModified;
                info.values[13] = lastModified;
                info.names[13] = "last-modified";
            }
            if (!TextUtils.isEmpty(entry.etag)) {
                String etag = entry.etag;
                info.values[14] = etag;
                info.names[14] = "etag";
            }
            if (!TextUtils.isEmpty(entry.extraHeaders)) {
                // Extra headers are stored as name~value pairs separated by backticks. For
                // example, a~1`b~2`c yields a=1 and b=2, and c is dropped, as is any pair whose
                // value contains another tilde.
                String[] pairs = entry.extraHeaders.split("`");
                for (int i = 0; i < pairs.length; i++) {
                    String[] pair = pairs[i].split("~");
                    if (pair.length == 2) {
                        String name = pair[0];
                        String value = pair[1];
                        info.extraNames.add(name);
                        info.extraValues.add(value);
                    }
                }
            }
            headers(info);
            endData();
            CacheManager.getStats().revalidatedHits++;
        } else {
            // Any other hit loads the cached body through a CacheLoader, the same way as the 304
            // path in handleMessage.
            cacheLoader = new CacheLoader(this, entry);
            fromCache = true;
            if (isSynchronous()) {
                cacheLoader.load();
            } else {
                Message message = CacheThread.getHandler().obtainMessage(101, cacheLoader);
                if (this.resourceType == 0) {
                    CacheThread.getHandler().sendMessageAtFrontOfQueue(message);
                } else {
                    message.sendToTarget();
                }
            }
        }
    }

    private boolean checkCache(Map<String, String> headers) {
        // Only GET, or a missing method, may use the cache. The request headers map passed in is
        // modified in place when validators are added.
        boolean result = false;
        if (method == null || method.equals("GET")) {
            CacheEntry entry = null;
            // Type 6 with proxy caching looks up the URL plus __UCPROXY__ first. A hit there is
            // served without background validation.
            if (proxyCacheEnabled && resourceType == 6) {
                entry = CacheManager.getCacheEntryForUrl(this.url + "__UCPROXY__");
            }
            boolean validate;
            if (entry == null) {
                entry = CacheManager.getCacheEntryForUrl(this.url);
                validate = true;
            } else {
                validate = false;
            }
            // Stored even when null, so a later 304 knows whether an entry exists.
            cachedEntry = entry;
            for (Map.Entry<String, String> header : headers.entrySet()) {
                String key = header.getKey();
                String value = header.getValue();
                for (String name : NO_CACHE_DIRECTIVES.keySet()) {
                    if (key.equalsIgnoreCase(name)) {
                        // Directive values are lowercased and split on space, comma and semicolon.
                        // For example, max-age=0, no-cache gives max-age=0, an empty token and
                        // no-cache, and a lookup token of no-cache matches the last one.
                        String[] tokens = value.toLowerCase().split("[ ,;]");
                        for (int i = 0; i < tokens.length; i++) {
                            if (NO_CACHE_DIRECTIVES.get(name).equals(tokens[i])) {
                                return result;
                            }
                        }
                    }
                }
                // A revalidation directive copies the cached Last-Modified and ETag into the
                // request, unless the caller set them, and returns false so the network answers.
                for (String name : REVALIDATE_DIRECTIVES.keySet()) {
                    if (key.equalsIgnoreCase(name)) {
                        String[] tokens = value.toLowerCase().split("[ ,;]");
                        for (int i = 0; i < tokens.length; i++) {
                            if (REVALIDATE_DIRECTIVES.get(name).equals(tokens[i])) {
                                if (entry != null) {
                                    String lastModified = entry.lastModified;
                                    String etag = entry.etag;
                                    if (lastModified != null && !headers.containsKey("If-Modified-Since")) {
                                        headers.put("If-Modified-Since", lastModified);
                                    }
                                    if (etag != null && !headers.containsKey("If-None-Match")) {
                                        headers.put("If-None-Match", etag);
                                        return result;
                                    }
                                }
                                return result;
                            }
                        }
                    }
                }
            }
            boolean conditional;
            // Computed before any validators are added below, so it is true only when the caller
            // supplied them. In that case a cached 200 is answered as a 304.
            if (headers.get("If-Modified-Since") == null && headers.get("If-None-Match") == null) {
                conditional = false;
            } else {
                conditional = true;
            }
            switch (cacheMode) {
                // Mode 1 uses any stored entry regardless of age.
                case 1:
                    if (entry != null) {
                        loadFromCache(false, headers, entry, conditional);
                        return true;
                    }
                    break;
                case 2:
                    if (entry != null) {
                        // Mode 2 serves a subresource that is still fresh by expires, or by a
                        // tempExpires not yet passed. Main resources always go to the network
                        // here, with validators added.
                        if (!mainResource) {
                            if (entry.expires > System.currentTimeMillis()) {
                                loadFromCache(false, headers, entry, conditional);
                                return true;
                            }
                            if (entry.tempExpires >= System.currentTimeMillis()) {
                                loadFromCache(false, headers, entry, conditional);
                                return true;
                            }
                        }
                        String lastModified = entry.lastModified;
                        String etag = entry.etag;
                        if (lastModified != null && !headers.containsKey("If-Modified-Since")) {
                            headers.put("If-Modified-Since", lastModified);
                        }
                        if (etag != null && !headers.containsKey("If-None-Match")) {
                            headers.put("If-None-Match", etag);
                        }
                        // A stale subresource that has a tempExpires is served while a background
                        // validation runs.
                        if (!mainResource && entry.tempExpires > 0L) {
                            loadFromCache(validate, headers, entry, conditional);
                            return true;
                        }
                    }
                    return result;
                case 3:
                    // Mode 3 is cache-only. A miss fails with -14, and true is returned either way
                    // so no network request follows.
                    if (entry != null) {
                        loadFromCache(false, headers, entry, conditional);
                    } else {
                        error(-14, "");
                    }
                    return true;
                default:
                    break;
            }
            if (entry != null) {
                // Default rules. A fresh entry is served. A stale entry without validators goes to
                // the network. For example, with expires an hour ago, tempExpires 0 and etag abc,
                // If-None-Match abc is added, and a subresource is served and validated while a
                // main resource goes to the network.
                if (Math.max(entry.expires, entry.tempExpires) <= System.currentTimeMillis()) {
                    if (entry.etag == null && entry.lastModified == null) {
                        return result;
                    }
                    String lastModified = entry.lastModified;
                    String etag = entry.etag;
                    if (lastModified != null && !headers.containsKey("If-Modified-Since")) {
                        headers.put("If-Modified-Since", lastModified);
                    }
                    if (etag != null && !headers.containsKey("If-None-Match")) {
                        headers.put("If-None-Match", etag);
                    }
                    if (!mainResource) {
                        loadFromCache(validate, headers, entry, conditional);
                        result = true;
                    }
                    return result;
                }
                loadFromCache(false, headers, entry, conditional);
                result = true;
            }
        }
        return result;
    }

    @Jni
    public boolean setUploadMap(String text, byte[] data, int type, int index) {
        if (uploadData == null) {
            uploadData = new HashMap<>();
        }
        if (uploadFields == null) {
            uploadFields = new HashMap<>();
        }
        if (type == 0) {
            uploadData.put(String.valueOf(index), data);
        } else if (type == 1) {
            uploading = true;
            uploadFields.put(String.valueOf(index), text);
        }
        return true;
    }

    @Jni
    public void setUploadFileTotalLen(long length) {
        this.uploadTotalLength = length;
    }

    @Override
    public final void uploadProgress(int index, long sent, long total) {
        UploadProgress progress = new UploadProgress();
        progress.type = 1;
        progress.index = index;
        progress.sent = sent;
        progress.total = total;
        if (!hasMessages(99) || sent == total) {
            Message message = obtainMessage(99, 0, 0, progress);
            if (synchronous) {
                pendingMessages.add(message);
            } else {
                sendMessage(message);
            }
        }
    }

    @Jni
    public void ReleaseLoadListener() {
        PerformanceStats stats = this.performanceStats;
        synchronized (stats) {
            for (Map.Entry<Integer, Integer> entry : stats.counts.entrySet()) {
                ListenerCenter.onStateChanged(2, "performance", entry.getKey().intValue(), entry.getValue().intValue());
            }
        }
        if (this.currentRequest != null) {
            RequestWrapper current = this.currentRequest;
            if (current.request != null) {
                current.request.cancel();
            }
            this.currentRequest = null;
        }
        cancelled = true;
        if (this.cacheEntry != null) {
            CacheEntry entry = this.cacheEntry;
            if (entry.buffer != null) {
                CacheBuffer buffer = entry.buffer;
                for (ByteArrayBuilder.Chunk chunk : buffer.chunks) {
                    if (chunk.pointer != 0) {
                        ByteArrayBuilder.nativeDelete(chunk.pointer);
                        chunk.pointer = 0;
                        chunk.length = 0;
                    }
                }
                buffer.chunks.clear();
                buffer.length = 0L;
                entry.buffer = null;
                entry.state = CacheEntry.State.ABORTED;
            }
            this.cacheEntry = null;
        }
        if (nativeLoader != 0) {
            instanceCount--;
            nativeLoader = 0;
        }
        if (uploadFields != null) {
            uploadFields.clear();
            uploadFields = null;
        }
        if (uploadData != null) {
            uploadData.clear();
            uploadData = null;
        }
        uploadTotalLength = 0L;
    }

    @Override
    public final void setPreConnect(int preConnect) {
        this.preConnect = preConnect;
    }

    @Override
    public final void setFailCount(int count) {
        failCount = count;
    }

    @Override
    public final void setNetMI(int value) {
        netMI = value;
    }

    @Override
    public final void setConnectionInfo(ConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    @Override
    public final ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    @Override
    public int getNetworkEngin() {
        return networkEngine;
    }

    @Override
    public void setNetworkEngin(int engine) {
        networkEngine = engine;
    }

    @Override
    public void setResourceType(int resourceType) {
        this.resourceType = resourceType;
    }

    @Override
    public int getResourceType() {
        return resourceType;
    }

    @Override
    public void setRequest(IRequest request) {
        this.request = request;
    }

    @Override
    public void headers(Map<String, List<String>> map) {
        if (map != null) {
            HeaderInfo info = new HeaderInfo();
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                String key = entry.getKey();
                if (key != null) {
                    List<String> value = entry.getValue();
                    if (value != null) {
                        String joined = "";
                        String current = "";
                        for (int i = 0; i < value.size(); i++) {
                            if (value.get(i) != null) {
                                current = value.get(i);
                                if (value.size() != 1) {
                                    String prefix = joined + ";";
                                    joined = prefix + current;
                                }
                                if (key.equalsIgnoreCase("Set-Cookie")) {
                                    String lowerKey = key.toLowerCase();
                                    // Names map to fixed slots: 0 transfer-encoding, 1
                                    // content-length, 2 content-type, 3 content-encoding, 4
                                    // connection, 5 location, 6 proxy-connection, 7
                                    // www-authenticate, 8 proxy-authenticate, 9
                                    // content-disposition, 11 expires, 12 cache-control, 13
                                    // last-modified and 14 etag. Unlisted names go to the extra
                                    // lists.
                                    switch (lowerKey.hashCode()) {
                                        case -1964881738:
                                            if (lowerKey.equals("x-content-security-policy")) {
                                                info.values[26] = current;
                                                info.names[26] = key;
                                            }
                                            break;
                                        case -1555150275:
                                            if (lowerKey.equals("access-control-max-age")) {
                                                info.values[23] = current;
                                                info.names[23] = key;
                                            }
                                            break;
                                        case -1345594014:
                                            if (lowerKey.equals("x-permitted-cross-domain-policies")) {
                                                info.values[18] = current;
                                                info.names[18] = key;
                                            }
                                            break;
                                        case -1309235404:
                                            if (lowerKey.equals("expires")) {
                                                info.values[11] = current;
                                                info.names[11] = key;
                                            }
                                            break;
                                        case -1267267485:
                                            if (lowerKey.equals("content-disposition")) {
                                                info.values[9] = current;
                                                info.names[9] = key;
                                            }
                                            break;
                                        case -1132779846:
                                            if (lowerKey.equals("content-length")) {
                                                info.values[1] = current;
                                                info.names[1] = key;
                                                try {
                                                    // An unparsable length leaves contentLength at its
                                                    // default, while the raw text is still stored in
                                                    // slot 1.
                                                    info.contentLength = Long.parseLong(current);
                                                } catch (NumberFormatException e) {}
                                            }
                                            break;
                                        case -996968093:
                                            if (lowerKey.equals("access-control-allow-origin")) {
                                                info.values[20] = current;
                                                info.names[20] = key;
                                            }
                                            break;
                                        case -980228804:
                                            if (lowerKey.equals("pragma")) {
                                                info.values[16] = current;
                                                info.names[16] = key;
                                            }
                                            break;
                                        case -775651618:
                                            if (lowerKey.equals("connection")) {
                                                info.values[4] = current;
                                                info.names[4] = key;
                                                String lowerValue = current.toLowerCase();
                                                // Close is checked first, so a value naming both
                                                // close and keep-alive sets 1, not 2.
                                                if (lowerValue.indexOf("Close".toLowerCase()) >= 0) {
                                                    info.connection = 1;
                                                    break;
                                                }
                                                if (lowerValue.indexOf("Keep-Alive".toLowerCase()) >= 0) {
                                                    info.connection = 2;
                                                }
                                            }
                                            break;
                                        case -301767724:
                                            if (lowerKey.equals("proxy-authenticate")) {
                                                info.values[8] = current;
                                                info.names[8] = key;
                                            }
                                            break;
                                        case -243037365:
                                            if (lowerKey.equals("www-authenticate")) {
                                                info.values[7] = current;
                                                info.names[7] = key;
                                            }
                                            break;
                                        case -231917857:
                                            if (lowerKey.equals("access-control-allow-credentials")) {
                                                info.values[21] = current;
                                                info.names[21] = key;
                                            }
                                            break;
                                        case -208775662:
                                            if (lowerKey.equals("cache-control")) {
                                                info.names[12] = key;
                                                if (info.values[12] != null && info.values[12].length() > 0) {
                                                    // Cache-control is the only slot that accumulates. A
                                                    // second value is appended after a comma, so
                                                    // no-cache and then max-age=0 become
                                                    // no-cache,max-age=0.
                                                    info.values[12] = info.values[12] + "," + current;
                                                    break;
                                                }
                                                info.values[12] = current;
                                            }
                                            break;
                                        case 3123477:
                                            if (lowerKey.equals("etag")) {
                                                info.values[14] = current;
                                                info.names[14] = key;
                                            }
                                            break;
                                        case 150043680:
                                            if (lowerKey.equals("last-modified")) {
                                                info.values[13] = current;
                                                info.names[13] = key;
                                            }
                                            break;
                                        case 211181701:
                                            if (lowerKey.equals("keep-alive")) {
                                                info.values[19] = current;
                                                info.names[19] = key;
                                            }
                                            break;
                                        case 285929373:
                                            if (lowerKey.equals("proxy-connection")) {
                                                info.values[6] = current;
                                                info.names[6] = key;
                                                String lowerValue = current.toLowerCase();
                                                if (lowerValue.indexOf("Close".toLowerCase()) >= 0) {
                                                    info.connection = 1;
                                                    break;
                                                }
                                                if (lowerValue.indexOf("Keep-Alive".toLowerCase()) >= 0) {
                                                    info.connection = 2;
                                                }
                                            }
                                            break;
                                        case 785670158:
                                            if (lowerKey.equals("content-type")) {
                                                info.values[2] = current;
                                                info.names[2] = key;
                                            }
                                            break;
                                        case 1085444827:
                                            if (lowerKey.equals("refresh")) {
                                                info.values[17] = current;
                                                info.names[17] = key;
                                            }
                                            break;
                                        case 1156508905:
                                            if (lowerKey.equals("access-control-allow-headers")) {
                                                info.values[25] = current;
                                                info.names[25] = key;
                                            }
                                            break;
                                        case 1237214767:
                                            if (lowerKey.equals("set-cookie")) {
                                                info.names[15] = key;
                                                info.cookies.add(current);
                                            }
                                            break;
                                        case 1274458357:
                                            if (lowerKey.equals("transfer-encoding")) {
                                                info.values[0] = current;
                                                info.names[0] = key;
                                                CharArrayBuffer buffer = new CharArrayBuffer(current.length());
                                                buffer.append(current);
                                                HeaderElement[] elements = BasicHeaderValueParser.DEFAULT.parseElements(buffer,
                                                        new ParserCursor(0, current.length()));
                                                int length = elements.length;
                                                // Only the last listed coding decides. gzip, chunked
                                                // sets -2 because chunked is last, while identity or
                                                // a list ending in something else sets -1.
                                                if (!"identity".equalsIgnoreCase(current) && length > 0) {
                                                    length--;
                                                    if ("chunked".equalsIgnoreCase(elements[length].getName())) {
                                                        info.transferLength = -2L;
                                                        break;
                                                    }
                                                }
                                                info.transferLength = -1L;
                                            }
                                            break;
                                        case 1316735253:
                                            if (lowerKey.equals("access-control-allow-methods")) {
                                                info.values[24] = current;
                                                info.names[24] = key;
                                            }
                                            break;
                                        case 1397189435:
                                            if (lowerKey.equals("accept-ranges")) {
                                                info.values[10] = current;
                                                info.names[10] = key;
                                            }
                                            break;
                                        case 1857009962:
                                            if (lowerKey.equals("x-webkit-csp")) {
                                                info.values[27] = current;
                                                info.names[27] = key;
                                            }
                                            break;
                                        case 1901043637:
                                            if (lowerKey.equals("location")) {
                                                info.values[5] = current;
                                                info.names[5] = key;
                                            }
                                            break;
                                        case 2095084583:
                                            if (lowerKey.equals("content-encoding")) {
                                                info.values[3] = current;
                                                info.names[3] = key;
                                            }
                                            break;
                                        case 2140737398:
                                            if (lowerKey.equals("access-control-expose-headers")) {
                                                info.values[22] = current;
                                                info.names[22] = key;
                                            }
                                            break;
                                        default:
                                            {
                                                info.extraNames.add(key);
                                                info.extraValues.add(current);
                                                break;
                                            }
                                    }
                                }
                            }
                        }
                        new StringBuilder("to uc header key=").append(key).append(",value=").append(joined);
                        // Set-Cookie was already handled per value. In embedded SDK mode, any
                        // header whose first value is gzip (case ignored) is dropped entirely.
                        // This is evaluated as embedded-and-gzip, or Set-Cookie.
                        if (GlobalSettings.getInstance().isEnableEmbeddedSdk()
                                && value.get(0).toLowerCase().equals("gzip") || key.equalsIgnoreCase("Set-Cookie")) {
                            continue;
                        }
                        String lowerKey = key.toLowerCase();
                        // The switch runs on the lowercase name's hash, and each case confirms
                        // with equals. A different name that happens to share a listed hash is
                        // stored in no slot and not in the extras either.
                        switch (lowerKey.hashCode()) {
                            case -1964881738:
                                if (lowerKey.equals("x-content-security-policy")) {
                                    info.values[26] = current;
                                    info.names[26] = key;
                                }
                                continue;
                            case -1555150275:
                                if (lowerKey.equals("access-control-max-age")) {
                                    info.values[23] = current;
                                    info.names[23] = key;
                                }
                                continue;
                            case -1345594014:
                                if (lowerKey.equals("x-permitted-cross-domain-policies")) {
                                    info.values[18] = current;
                                    info.names[18] = key;
                                }
                                continue;
                            case -1309235404:
                                if (lowerKey.equals("expires")) {
                                    info.values[11] = current;
                                    info.names[11] = key;
                                }
                                continue;
                            case -1267267485:
                                if (lowerKey.equals("content-disposition")) {
                                    info.values[9] = current;
                                    info.names[9] = key;
                                }
                                continue;
                            case -1132779846:
                                if (lowerKey.equals("content-length")) {
                                    info.values[1] = current;
                                    info.names[1] = key;
                                    try {
                                        info.contentLength = Long.parseLong(current);
                                    } catch (NumberFormatException e) {}
                                }
                                continue;
                            case -996968093:
                                if (lowerKey.equals("access-control-allow-origin")) {
                                    info.values[20] = current;
                                    info.names[20] = key;
                                }
                                continue;
                            case -980228804:
                                if (lowerKey.equals("pragma")) {
                                    info.values[16] = current;
                                    info.names[16] = key;
                                }
                                continue;
                            case -775651618:
                                if (lowerKey.equals("connection")) {
                                    info.values[4] = current;
                                    info.names[4] = key;
                                    String lowerValue = current.toLowerCase();
                                    if (lowerValue.indexOf("Close".toLowerCase()) >= 0) {
                                        info.connection = 1;
                                        continue;
                                    }
                                    if (lowerValue.indexOf("Keep-Alive".toLowerCase()) >= 0) {
                                        info.connection = 2;
                                    }
                                }
                                continue;
                            case -301767724:
                                if (lowerKey.equals("proxy-authenticate")) {
                                    info.values[8] = current;
                                    info.names[8] = key;
                                }
                                continue;
                            case -243037365:
                                if (lowerKey.equals("www-authenticate")) {
                                    info.values[7] = current;
                                    info.names[7] = key;
                                }
                                continue;
                            case -231917857:
                                if (lowerKey.equals("access-control-allow-credentials")) {
                                    info.values[21] = current;
                                    info.names[21] = key;
                                }
                                continue;
                            case -208775662:
                                if (lowerKey.equals("cache-control")) {
                                    info.names[12] = key;
                                    if (info.values[12] != null && info.values[12].length() > 0) {
                                        // Multiple cache-control entries with different letter
                                        // case land in the same slot, and the name stored is the
                                        // last spelling seen.
                                        info.values[12] = info.values[12] + "," + current;
                                        continue;
                                    }
                                    info.values[12] = current;
                                }
                                continue;
                            case 3123477:
                                if (lowerKey.equals("etag")) {
                                    info.values[14] = current;
                                    info.names[14] = key;
                                }
                                continue;
                            case 150043680:
                                if (lowerKey.equals("last-modified")) {
                                    info.values[13] = current;
                                    info.names[13] = key;
                                }
                                continue;
                            case 211181701:
                                if (lowerKey.equals("keep-alive")) {
                                    info.values[19] = current;
                                    info.names[19] = key;
                                }
                                continue;
                            case 285929373:
                                if (lowerKey.equals("proxy-connection")) {
                                    info.values[6] = current;
                                    info.names[6] = key;
                                    String lowerValue = current.toLowerCase();
                                    if (lowerValue.indexOf("Close".toLowerCase()) >= 0) {
                                        info.connection = 1;
                                        continue;
                                    }
                                    if (lowerValue.indexOf("Keep-Alive".toLowerCase()) >= 0) {
                                        info.connection = 2;
                                    }
                                }
                                continue;
                            case 785670158:
                                if (lowerKey.equals("content-type")) {
                                    info.values[2] = current;
                                    info.names[2] = key;
                                }
                                continue;
                            case 1085444827:
                                if (lowerKey.equals("refresh")) {
                                    info.values[17] = current;
                                    info.names[17] = key;
                                }
                                continue;
                            case 1156508905:
                                if (lowerKey.equals("access-control-allow-headers")) {
                                    info.values[25] = current;
                                    info.names[25] = key;
                                }
                                continue;
                            case 1237214767:
                                if (lowerKey.equals("set-cookie")) {
                                    info.names[15] = key;
                                    info.cookies.add(current);
                                }
                                continue;
                            case 1274458357:
                                if (lowerKey.equals("transfer-encoding")) {
                                    info.values[0] = current;
                                    info.names[0] = key;
                                    CharArrayBuffer buffer = new CharArrayBuffer(current.length());
                                    buffer.append(current);
                                    HeaderElement[] elements = BasicHeaderValueParser.DEFAULT.parseElements(buffer,
                                            new ParserCursor(0, current.length()));
                                    int length = elements.length;
                                    if (!"identity".equalsIgnoreCase(current) && length > 0) {
                                        length--;
                                        if ("chunked".equalsIgnoreCase(elements[length].getName())) {
                                            info.transferLength = -2L;
                                            continue;
                                        }
                                    }
                                    // With a transfer-encoding that is not chunked last,
                                    // transferLength -1 records that the body is not
                                    // chunk-delimited.
                                    info.transferLength = -1L;
                                }
                                continue;
                            case 1316735253:
                                if (lowerKey.equals("access-control-allow-methods")) {
                                    info.values[24] = current;
                                    info.names[24] = key;
                                }
                                continue;
                            case 1397189435:
                                if (lowerKey.equals("accept-ranges")) {
                                    info.values[10] = current;
                                    info.names[10] = key;
                                }
                                continue;
                            case 1857009962:
                                if (lowerKey.equals("x-webkit-csp")) {
                                    info.values[27] = current;
                                    info.names[27] = key;
                                }
                                continue;
                            case 1901043637:
                                if (lowerKey.equals("location")) {
                                    info.values[5] = current;
                                    info.names[5] = key;
                                }
                                continue;
                            case 2095084583:
                                if (lowerKey.equals("content-encoding")) {
                                    info.values[3] = current;
                                    info.names[3] = key;
                                }
                                continue;
                            case 2140737398:
                                if (lowerKey.equals("access-control-expose-headers")) {
                                    info.values[22] = current;
                                    info.names[22] = key;
                                }
                                continue;
                            default:
                                {
                                    info.extraNames.add(key);
                                    info.extraValues.add(current);
                                    continue;
                                }
                        }
                    }
                }
            }
            // The converted headers are posted as message 100, not processed inline.
            headers(info);
        }
    }

    private static HeaderInfo convertHeaders(Map<String, List<String>> map) {
        // Same name-to-slot conversion as headers(Map), but it returns the result instead of
        // posting it and has no gzip rule. A null map gives null, which the headers message treats
        // as the extension discarding the response.
        HeaderInfo info;
        if (map == null) {
            info = null;
        } else {
            info = new HeaderInfo();
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                String key = entry.getKey();
                if (key != null) {
                    List<String> value = entry.getValue();
                    if (value != null) {
                        String joined = "";
                        String current = "";
                        for (int i = 0; i < value.size(); i++) {
                            if (value.get(i) != null) {
                                current = value.get(i);
                                if (value.size() == 1) {
                                    joined = current;
                                } else {
                                    String prefix = joined + ";";
                                    joined = prefix + current;
                                }
                                if (key.equalsIgnoreCase("Set-Cookie")) {
                                    String lowerKey = key.toLowerCase();
                                    switch (lowerKey.hashCode()) {
                                        case -1964881738:
                                            if (lowerKey.equals("x-content-security-policy")) {
                                                info.values[26] = current;
                                                info.names[26] = key;
                                            }
                                            break;
                                        case -1555150275:
                                            if (lowerKey.equals("access-control-max-age")) {
                                                info.values[23] = current;
                                                info.names[23] = key;
                                            }
                                            break;
                                        case -1345594014:
                                            if (lowerKey.equals("x-permitted-cross-domain-policies")) {
                                                info.values[18] = current;
                                                info.names[18] = key;
                                            }
                                            break;
                                        case -1309235404:
                                            if (lowerKey.equals("expires")) {
                                                info.values[11] = current;
                                                info.names[11] = key;
                                            }
                                            break;
                                        case -1267267485:
                                            if (lowerKey.equals("content-disposition")) {
                                                info.values[9] = current;
                                                info.names[9] = key;
                                            }
                                            break;
                                        case -1132779846:
                                            if (lowerKey.equals("content-length")) {
                                                info.values[1] = current;
                                                info.names[1] = key;
                                                try {
                                                    info.contentLength = Long.parseLong(current);
                                                } catch (NumberFormatException e) {}
                                            }
                                            break;
                                        case -996968093:
                                            if (lowerKey.equals("access-control-allow-origin")) {
                                                info.values[20] = current;
                                                info.names[20] = key;
                                            }
                                            break;
                                        case -980228804:
                                            if (lowerKey.equals("pragma")) {
                                                info.values[16] = current;
                                                info.names[16] = key;
                                            }
                                            break;
                                        case -775651618:
                                            if (lowerKey.equals("connection")) {
                                                info.values[4] = current;
                                                info.names[4] = key;
                                                String lowerValue = current.toLowerCase();
                                                if (lowerValue.indexOf("Close".toLowerCase()) >= 0) {
                                                    info.connection = 1;
                                                    break;
                                                }
                                                if (lowerValue.indexOf("Keep-Alive".toLowerCase()) >= 0) {
                                                    info.connection = 2;
                                                }
                                            }
                                            break;
                                        case -301767724:
                                            if (lowerKey.equals("proxy-authenticate")) {
                                                info.values[8] = current;
                                                info.names[8] = key;
                                            }
                                            break;
                                        case -243037365:
                                            if (lowerKey.equals("www-authenticate")) {
                                                info.values[7] = current;
                                                info.names[7] = key;
                                            }
                                            break;
                                        case -231917857:
                                            if (lowerKey.equals("access-control-allow-credentials")) {
                                                info.values[21] = current;
                                                info.names[21] = key;
                                            }
                                            break;
                                        case -208775662:
                                            if (lowerKey.equals("cache-control")) {
                                                info.names[12] = key;
                                                if (info.values[12] != null && info.values[12].length() > 0) {
                                                    info.values[12] = info.values[12] + "," + current;
                                                    break;
                                                }
                                                info.values[12] = current;
                                            }
                                            break;
                                        case 3123477:
                                            if (lowerKey.equals("etag")) {
                                                info.values[14] = current;
                                                info.names[14] = key;
                                            }
                                            break;
                                        case 150043680:
                                            if (lowerKey.equals("last-modified")) {
                                                info.values[13] = current;
                                                info.names[13] = key;
                                            }
                                            break;
                                        case 211181701:
                                            if (lowerKey.equals("keep-alive")) {
                                                info.values[19] = current;
                                                info.names[19] = key;
                                            }
                                            break;
                                        case 285929373:
                                            if (lowerKey.equals("proxy-connection")) {
                                                info.values[6] = current;
                                                info.names[6] = key;
                                                String lowerValue = current.toLowerCase();
                                                if (lowerValue.indexOf("Close".toLowerCase()) >= 0) {
                                                    info.connection = 1;
                                                    break;
                                                }
                                                if (lowerValue.indexOf("Keep-Alive".toLowerCase()) >= 0) {
                                                    info.connection = 2;
                                                }
                                            }
                                            break;
                                        case 785670158:
                                            if (lowerKey.equals("content-type")) {
                                                info.values[2] = current;
                                                info.names[2] = key;
                                            }
                                            break;
                                        case 1085444827:
                                            if (lowerKey.equals("refresh")) {
                                                info.values[17] = current;
                                                info.names[17] = key;
                                            }
                                            break;
                                        case 1156508905:
                                            if (lowerKey.equals("access-control-allow-headers")) {
                                                info.values[25] = current;
                                                info.names[25] = key;
                                            }
                                            break;
                                        case 1237214767:
                                            if (lowerKey.equals("set-cookie")) {
                                                info.names[15] = key;
                                                info.cookies.add(current);
                                            }
                                            break;
                                        case 1274458357:
                                            if (lowerKey.equals("transfer-encoding")) {
                                                info.values[0] = current;
                                                info.names[0] = key;
                                                CharArrayBuffer buffer = new CharArrayBuffer(current.length());
                                                buffer.append(current);
                                                HeaderElement[] elements = BasicHeaderValueParser.DEFAULT.parseElements(buffer,
                                                        new ParserCursor(0, current.length()));
                                                int length = elements.length;
                                                if (!"identity".equalsIgnoreCase(current) && length > 0) {
                                                    length--;
                                                    if ("chunked".equalsIgnoreCase(elements[length].getName())) {
                                                        info.transferLength = -2L;
                                                        break;
                                                    }
                                                }
                                                info.transferLength = -1L;
                                            }
                                            break;
                                        case 1316735253:
                                            if (lowerKey.equals("access-control-allow-methods")) {
                                                info.values[24] = current;
                                                info.names[24] = key;
                                            }
                                            break;
                                        case 1397189435:
                                            if (lowerKey.equals("accept-ranges")) {
                                                info.values[10] = current;
                                                info.names[10] = key;
                                            }
                                            break;
                                        case 1857009962:
                                            if (lowerKey.equals("x-webkit-csp")) {
                                                info.values[27] = current;
                                                info.names[27] = key;
                                            }
                                            break;
                                        case 1901043637:
                                            if (lowerKey.equals("location")) {
                                                info.values[5] = current;
                                                info.names[5] = key;
                                            }
                                            break;
                                        case 2095084583:
                                            if (lowerKey.equals("content-encoding")) {
                                                info.values[3] = current;
                                                info.names[3] = key;
                                            }
                                            break;
                                        case 2140737398:
                                            if (lowerKey.equals("access-control-expose-headers")) {
                                                info.values[22] = current;
                                                info.names[22] = key;
                                            }
                                            break;
                                        default:
                                            {
                                                info.extraNames.add(key);
                                                info.extraValues.add(current);
                                                break;
                                            }
                                    }
                                }
                            }
                        }
                        // All names other than Set-Cookie take their last non-null value through
                        // this switch. Set-Cookie values were added individually above.
                        if (!key.equalsIgnoreCase("Set-Cookie")) {
                            String lowerKey = key.toLowerCase();
                            switch (lowerKey.hashCode()) {
                                case -1964881738:
                                    if (lowerKey.equals("x-content-security-policy")) {
                                        info.values[26] = current;
                                        info.names[26] = key;
                                    }
                                    continue;
                                case -1555150275:
                                    if (lowerKey.equals("access-control-max-age")) {
                                        info.values[23] = current;
                                        info.names[23] = key;
                                    }
                                    continue;
                                case -1345594014:
                                    if (lowerKey.equals("x-permitted-cross-domain-policies")) {
                                        info.values[18] = current;
                                        info.names[18] = key;
                                    }
                                    continue;
                                case -1309235404:
                                    if (lowerKey.equals("expires")) {
                                        info.values[11] = current;
                                        info.names[11] = key;
                                    }
                                    continue;
                                case -1267267485:
                                    if (lowerKey.equals("content-disposition")) {
                                        info.values[9] = current;
                                        info.names[9] = key;
                                    }
                                    continue;
                                case -1132779846:
                                    if (lowerKey.equals("content-length")) {
                                        info.values[1] = current;
                                        info.names[1] = key;
                                        try {
                                            info.contentLength = Long.parseLong(current);
                                        } catch (NumberFormatException e) {}
                                    }
                                    continue;
                                case -996968093:
                                    if (lowerKey.equals("access-control-allow-origin")) {
                                        info.values[20] = current;
                                        info.names[20] = key;
                                    }
                                    continue;
                                case -980228804:
                                    if (lowerKey.equals("pragma")) {
                                        info.values[16] = current;
                                        info.names[16] = key;
                                    }
                                    continue;
                                case -775651618:
                                    if (lowerKey.equals("connection")) {
                                        info.values[4] = current;
                                        info.names[4] = key;
                                        String lowerValue = current.toLowerCase();
                                        if (lowerValue.indexOf("Close".toLowerCase()) >= 0) {
                                            info.connection = 1;
                                            continue;
                                        }
                                        if (lowerValue.indexOf("Keep-Alive".toLowerCase()) >= 0) {
                                            info.connection = 2;
                                        }
                                    }
                                    continue;
                                case -301767724:
                                    if (lowerKey.equals("proxy-authenticate")) {
                                        info.values[8] = current;
                                        info.names[8] = key;
                                    }
                                    continue;
                                case -243037365:
                                    if (lowerKey.equals("www-authenticate")) {
                                        info.values[7] = current;
                                        info.names[7] = key;
                                    }
                                    continue;
                                case -231917857:
                                    if (lowerKey.equals("access-control-allow-credentials")) {
                                        info.values[21] = current;
                                        info.names[21] = key;
                                    }
                                    continue;
                                case -208775662:
                                    if (lowerKey.equals("cache-control")) {
                                        info.names[12] = key;
                                        if (info.values[12] != null && info.values[12].length() > 0) {
                                            info.values[12] = info.values[12] + "," + current;
                                            continue;
                                        }
                                        info.values[12] = current;
                                    }
                                    continue;
                                case 3123477:
                                    if (lowerKey.equals("etag")) {
                                        info.values[14] = current;
                                        info.names[14] = key;
                                    }
                                    continue;
                                case 150043680:
                                    if (lowerKey.equals("last-modified")) {
                                        info.values[13] = current;
                                        info.names[13] = key;
                                    }
                                    continue;
                                case 211181701:
                                    if (lowerKey.equals("keep-alive")) {
                                        info.values[19] = current;
                                        info.names[19] = key;
                                    }
                                    continue;
                                case 285929373:
                                    if (lowerKey.equals("proxy-connection")) {
                                        info.values[6] = current;
                                        info.names[6] = key;
                                        String lowerValue = current.toLowerCase();
                                        if (lowerValue.indexOf("Close".toLowerCase()) >= 0) {
                                            info.connection = 1;
                                            continue;
                                        }
                                        if (lowerValue.indexOf("Keep-Alive".toLowerCase()) >= 0) {
                                            info.connection = 2;
                                        }
                                    }
                                    continue;
                                case 785670158:
                                    if (lowerKey.equals("content-type")) {
                                        info.values[2] = current;
                                        info.names[2] = key;
                                    }
                                    continue;
                                case 1085444827:
                                    if (lowerKey.equals("refresh")) {
                                        info.values[17] = current;
                                        info.names[17] = key;
                                    }
                                    continue;
                                case 1156508905:
                                    if (lowerKey.equals("access-control-allow-headers")) {
                                        info.values[25] = current;
                                        info.names[25] = key;
                                    }
                                    continue;
                                case 1237214767:
                                    if (lowerKey.equals("set-cookie")) {
                                        info.names[15] = key;
                                        info.cookies.add(current);
                                    }
                                    continue;
                                case 1274458357:
                                    if (lowerKey.equals("transfer-encoding")) {
                                        info.values[0] = current;
                                        info.names[0] = key;
                                        CharArrayBuffer buffer = new CharArrayBuffer(current.length());
                                        buffer.append(current);
                                        HeaderElement[] elements = BasicHeaderValueParser.DEFAULT.parseElements(buffer,
                                                new ParserCursor(0, current.length()));
                                        int length = elements.length;
                                        if (!"identity".equalsIgnoreCase(current) && length > 0) {
                                            length--;
                                            if ("chunked".equalsIgnoreCase(elements[length].getName())) {
                                                info.transferLength = -2L;
                                                continue;
                                            }
                                        }
                                        info.transferLength = -1L;
                                    }
                                    continue;
                                case 1316735253:
                                    if (lowerKey.equals("access-control-allow-methods")) {
                                        info.values[24] = current;
                                        info.names[24] = key;
                                    }
                                    continue;
                                case 1397189435:
                                    if (lowerKey.equals("accept-ranges")) {
                                        info.values[10] = current;
                                        info.names[10] = key;
                                    }
                                    continue;
                                case 1857009962:
                                    if (lowerKey.equals("x-webkit-csp")) {
                                        info.values[27] = current;
                                        info.names[27] = key;
                                    }
                                    continue;
                                case 1901043637:
                                    if (lowerKey.equals("location")) {
                                        info.values[5] = current;
                                        info.names[5] = key;
                                    }
                                    continue;
                                case 2095084583:
                                    if (lowerKey.equals("content-encoding")) {
                                        info.values[3] = current;
                                        info.names[3] = key;
                                    }
                                    continue;
                                case 2140737398:
                                    if (lowerKey.equals("access-control-expose-headers")) {
                                        info.values[22] = current;
                                        info.names[22] = key;
                                    }
                                    continue;
                                default:
                                    {
                                        info.extraNames.add(key);
                                        info.extraValues.add(current);
                                        continue;
                                    }
                            }
                        }
                    }
                }
            }
        }
        return info;
    }

    private native void nativeAddData(int loader, int pointer, int length);

    /**
     * Returns an integer handle for the new native response. The business-header, response-header
     * and delivery calls all refer to it.
     */
    private native int nativeCreateResponse(String url, int statusCode, String statusText, String mimeType,
            long contentLength, String encoding, String detail, long[] timings, boolean fromCache);

    private native void nativeError(int loader, String description, String url);

    private native void nativeFinished();

    private native void nativeReceivedResponse(int loader, int response);

    /**
     * Returns the target URL native will follow, or null when the redirect cannot continue.
     */
    private native String nativeRedirectedToUrl(int loader, String url, String location, int response);

    private native void nativeSetResponseBusinessHeader(int response, String name, String value);

    /**
     * Package-visible so code outside this class can write ordinary headers into a response
     * handle.
     */
    final native void nativeSetResponseHeader(int response, String name, String value);

    public native void nativeHttpCompleted(int loader);

    public native void nativeHttpFailed(int loader, int code, String description);

    public native void nativeHttpUploadDataLen(int loader, int type, int index, long sent, long total);

    public native void nativeSetRecordedNetworkEvent(int loader, String events);

    /**
     * Per-key integer counters summed by onStateChanged type 2. Access is synchronized on the
     * instance, and ReleaseLoadListener reports the totals.
     */
    private final class PerformanceStats {
        HashMap<Integer, Integer> counts = null;

        public PerformanceStats() {
            counts = new HashMap<>();
        }
    }

    /**
     * Progress snapshot carried by message 99. type is always 1 as built by uploadProgress, and
     * the four values go to nativeHttpUploadDataLen unchanged.
     */
    final class UploadProgress {
        public int type;
        public int index;
        public long sent;
        public long total;
    }
}
