/*
 * Routes network activity from HttpURLConnection hooks, OkHttp 2 and OkHttp 3 interceptors,
 * WebView callbacks and JavaScript-intercepted requests to per-source recorders, through one
 * process-wide instance. Every post method returns early while the manager has no settings and
 * does nothing unless network monitoring is enabled. Each one also catches exceptions and
 * OutOfMemoryError, so a recording failure is logged instead of being thrown into the app's
 * networking code. initialize() installs the instance as the JVM's URLStreamHandlerFactory,
 * wrapping the platform http and https handlers captured by reflection. Finished NetworkEvent
 * objects reach the event log through postNetworkEvent, optionally passing through a user filter
 * first.
 */
package com.jalvibex.library;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import com.jalvibex.library.network.NetworkEventFilter;
import com.jalvibex.library.network.NetworkEventListener;
import com.jalvibex.library.network.data.BufferInfo;
import com.jalvibex.library.network.data.JalvibexNetworkEvent;
import com.jalvibex.library.network.data.JalvibexNetworkEventImpl;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;

import okhttp3.Interceptor;
import okhttp3.Response;

public class EventDispatcher implements LogCollector2, URLStreamHandlerFactory {
    //region Constants

    private static final String TAG = "o2";

    //endregion

    //region Singleton implementation (double-checked locking)

    private static EventDispatcher instance;

    /**
     * Lazily creates the shared instance; the second null check under the class lock keeps two
     * racing first callers from each constructing one.
     */
    public static EventDispatcher getInstance() {
        if (instance == null) {
            synchronized (EventDispatcher.class) {
                if (instance == null) {
                    instance = new EventDispatcher();
                }
            }
        }

        return instance;
    }

    //endregion

    //region StateMonitor implementation

    @Override
    public void stop() {

    }

    @Override
    public void start() {

    }

    /**
     * Keeps no trace events of its own: the lifecycle hooks are empty and this returns null rather
     * than an empty map, so a caller merging collectors' results sees null here.
     */
    @Override
    public HashMap<String, TraceEvent> getTraceEvents() {
        return null;
    }

    //endregion

    //region URLStreamHandlerFactory implementation

    private URLStreamHandler httpStreamHandler;
    private URLStreamHandler httpsStreamHandler;

    /**
     * Returning null for any protocol other than http or https lets URL fall back to its default
     * handler lookup. The factory is registered only after both platform handlers were captured,
     * so the wrapper built here always receives non-null handlers.
     */
    @Override
    public URLStreamHandler createURLStreamHandler(String s) {
        if (!"http".equalsIgnoreCase(s) && !"https".equalsIgnoreCase(s)) {
            return null;
        }

        return new ReflectiveUrlStreamHandler(httpsStreamHandler, httpStreamHandler);
    }

    //endregion

    //region Member variables and initializers

    private final Object filterLock = new Object();
    /**
     * HttpURLConnection hooks feed urlConnectionEvents, both OkHttp versions share
     * interceptorEvents, JavaScript bridge traffic goes to jsInterceptEvents or webSocketEvents,
     * and WebView callbacks go to webViewEvents.
     */
    private final HttpUrlConnectionLogger urlConnectionEvents = new HttpUrlConnectionLogger();
    private final NetworkEventRecorder interceptorEvents = new NetworkEventRecorder();
    private final NetworkEventReporter jsInterceptEvents = new NetworkEventReporter();

    private final NetworkEventRecorder2 webViewEvents = new NetworkEventRecorder2();
    private final WebSocketEventReporter webSocketEvents = new WebSocketEventReporter();

    private boolean initialized;
    private NetworkEventFilter eventFilter;

    //endregion

    //region Public API

    public WebSocketEventReporter getWebSocketEvents() {
        return webSocketEvents;
    }

    /**
     * Runs its body once; initialized is set even when a handler could not be read or the factory
     * could not be registered, so later calls do not retry.
     */
    public void initialize() {
        if (initialized) {
            return;
        }

        // The standard handlers must be read before this object becomes the factory, because URLs
        // built afterwards would get their handler from createURLStreamHandler instead of the
        // platform.
        httpStreamHandler = getStandardStreamHandler("http://www.google.com");
        httpsStreamHandler = getStandardStreamHandler("https://www.google.com");

        // URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error if a
        // factory is already set, which is why Throwable rather than Exception is caught.
        if (httpStreamHandler != null && httpsStreamHandler != null) {
            try {
                URL.setURLStreamHandlerFactory(this);
            } catch (Throwable e) {
                Logger.error(TAG, "initialize() method failed", e);
            }
        }

        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Writes under filterLock, pairing with the locked read in postNetworkEvent.
     */
    public void setEventFilter(NetworkEventFilter eventFilter) {
        synchronized (filterLock) {
            this.eventFilter = eventFilter;
        }
    }

    /**
     * Settings are checked for null first because isNetworkMonitorEnabled() is called on them; the
     * other post methods below follow the same guard and catch pattern.
     */
    public void postWebViewLoadEvent(NetworkEventType type, String method, String url) {
        if (JalvibexManager.getInstance().getSettings() == null) {
            return;
        }

        try {
            if (JalvibexManager.getInstance().getSettings().isNetworkMonitorEnabled()) {
                webViewEvents.addNetworkEvent(type, method, url);
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(TAG, "postWebViewLoadEvent() method failed", e);
        }
    }

    public void postWebViewError(int code, String description, String url, String method) {
        if (JalvibexManager.getInstance().getSettings() == null) {
            return;
        }

        try {
            if (JalvibexManager.getInstance().getSettings().isNetworkMonitorEnabled()) {
                webViewEvents.addErrorCodeEvent(code, description, url, method);
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(TAG, "postWebViewError() method failed", e);
        }
    }

    public void postWebViewResourceError(WebResourceRequest request, WebResourceError error, String method) {
        if (JalvibexManager.getInstance().getSettings() == null) {
            return;
        }

        try {
            if (JalvibexManager.getInstance().getSettings().isNetworkMonitorEnabled()) {
                webViewEvents.addWebResourceErrorEvent(request, error, method);
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(TAG, "postWebViewError() method failed", e);
        }
    }

    /**
     * Only a requestType of exactly "ws" goes to the WebSocket reporter and stops there; a null or
     * any other type falls through to jsInterceptEvents.
     */
    public void postJSInterceptedEvent(String key, NetworkEvent2 event) {
        if (JalvibexManager.getInstance().getSettings() == null) {
            return;
        }

        try {
            if (JalvibexManager.getInstance().getSettings().isNetworkMonitorEnabled()) {
                // WebSocket events go to the WebSocket reporter
                String type = event.requestType;
                if (type != null && type.equals("ws")) {
                    webSocketEvents.dispatchEvent(key, event);
                    return;
                }

                jsInterceptEvents.dispatch(key, event);
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(TAG, "postJSIntercepteedEvent() method failed", e);
        }
    }

    public void postInputStreamClosedEvent(final HttpURLConnection urlCon, final BufferInfo bufferInfo, String referer) {
        if (JalvibexManager.getInstance().getSettings() == null) {
            return;
        }

        try {
            if (JalvibexManager.getInstance().getSettings().isNetworkMonitorEnabled()) {
                urlConnectionEvents.logInputStreamClosed(urlCon, bufferInfo, referer);
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(TAG, "postInputStreamClosedEvent() method failed", e);
        }
    }

    public void postCompleteEvent(final HttpURLConnection urlCon,
                                  final BufferInfo responseBody, final Exception error, String referer) {
        if (JalvibexManager.getInstance().getSettings() == null) {
            return;
        }

        try {
            if (JalvibexManager.getInstance().getSettings().isNetworkMonitorEnabled()) {
                urlConnectionEvents.logResponse(urlCon, responseBody, error, referer);
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(TAG, "postCompleteEvent() method failed", e);
        }
    }

    /**
     * The OkHttp 2 and OkHttp 3 variants differ only in the chain and response types and hand off
     * to the same recorder's overloads.
     */
    public void postOkHttp2CompleteEvent(com.squareup.okhttp.Interceptor.Chain chain, com.squareup.okhttp.Response response,
                                         String referer, Exception e) {
        if (JalvibexManager.getInstance().getSettings() == null) {
            return;
        }

        try {
            if (JalvibexManager.getInstance().getSettings().isNetworkMonitorEnabled()) {
                interceptorEvents.recordResponse(chain, response, referer, e);
            }
        } catch (Exception | OutOfMemoryError exception) {
            Logger.error(TAG, "postCompleteEvent() method failed", exception);
        }
    }

    public void postOkHttp3CompleteEvent(Interceptor.Chain chain, Response response, String referer, Exception e) {
        if (JalvibexManager.getInstance().getSettings() == null) {
            return;
        }

        try {
            if (JalvibexManager.getInstance().getSettings().isNetworkMonitorEnabled()) {
                interceptorEvents.recordResponse(chain, response, referer, e);
            }
        } catch (Exception | OutOfMemoryError exception) {
            Logger.error(TAG, "postCompleteEvent() method failed", exception);
        }
    }

    public void postBeforeEvent(final HttpURLConnection urlCon, String referer) {
        if (JalvibexManager.getInstance().getSettings() == null) {
            return;
        }

        try {
            if (JalvibexManager.getInstance().getSettings().isNetworkMonitorEnabled()) {
                urlConnectionEvents.logRequestBefore(urlCon, referer);
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(TAG, "postBeforeEvent() method failed", e);
        }
    }

    public void postOkHttp2BeforeEvent(com.squareup.okhttp.Interceptor.Chain chain, String referer) {
        if (JalvibexManager.getInstance().getSettings() == null) {
            return;
        }

        try {
            if (JalvibexManager.getInstance().getSettings().isNetworkMonitorEnabled()) {
                interceptorEvents.recordRequest(chain, referer);
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(TAG, "postBeforeEvent() method failed", e);
        }
    }

    public void postOkHttp3BeforeEvent(Interceptor.Chain chain, String referer) {
        if (JalvibexManager.getInstance().getSettings() == null) {
            return;
        }

        try {
            if (JalvibexManager.getInstance().getSettings().isNetworkMonitorEnabled()) {
                interceptorEvents.recordRequest(chain, referer);
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(TAG, "postBeforeEvent() method failed", e);
        }
    }

    public void addEvent(NetworkEvent event) { postNetworkEvent(event); }

    /**
     * Reads the filter under the lock but calls it outside, so a slow filter cannot block
     * setEventFilter. With a filter set and the event not yet marked filtered, the event is
     * wrapped and reaches the log only if the filter passes it to eventListener; otherwise it is
     * logged directly.
     */
    public void postNetworkEvent(final NetworkEvent event) {
        NetworkEventFilter eventFilter = null;

        synchronized (filterLock) {
            eventFilter = this.eventFilter;
        }

        if (eventFilter != null && !event.isFiltered) {
            eventFilter.filter(new JalvibexNetworkEventImpl(event), eventListener);
        } else {
            JalvibexManager.getInstance().getEventLog().addNetworkEvent(event);
        }
    }

    //endregion

    //region Private API

    private final NetworkEventListener eventListener = new NetworkEventListener() {
        // Only events wrapped by this class can be unwrapped and logged; other JalvibexNetworkEvent
        // implementations are ignored.
        @Override
        public void onEvent(JalvibexNetworkEvent event) {
            if (event instanceof JalvibexNetworkEventImpl) {
                JalvibexNetworkEventImpl impl = (JalvibexNetworkEventImpl)event;
                JalvibexManager.getInstance().getEventLog().addNetworkEvent(impl.getEvent());
            }
        }
    };

    /**
     * Parses a sample URL so the platform attaches its default handler, then reads the URL's
     * private "handler" field by reflection. Any failure is logged and yields null, which keeps
     * initialize() from installing the factory.
     */
    private URLStreamHandler getStandardStreamHandler(String url) {
        try {
            URL baseUrl = new URL(url);
            Field handlerField = ReflectionUtils.findField(baseUrl.getClass(), "handler");
            handlerField.setAccessible(true);
            Object urlConnectionBaseHandler = handlerField.get(baseUrl);
            return (URLStreamHandler) urlConnectionBaseHandler;
        } catch (Exception e) {
            Logger.error(TAG, "Failed to get standard URLStreamHandler for " + url, e);
        }

        return null;
    }

    //endregion
}
