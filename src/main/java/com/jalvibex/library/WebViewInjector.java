package com.jalvibex.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;

public class WebViewInjector {

    private static final String logTag = "z5";

    private final AbstractLifecycleCallbacks lifecycleCallbacks;
    private static boolean reflectionDisabled = false;

    public WebViewInjector() {
        lifecycleCallbacks = new AbstractLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                onActivityStarted2(activity);
            }
        };
    }

    /**
     * Installs hierarchy listeners to provided node and each of its children.
     *
     * @param root Root node for hierarchy listeners installation.
     */
    public static void installListeners(ViewGroup root) {
        installHierarchyListener(root);
    }

    /**
     * Removes installed hierarchy listeners from provided node and all of its children recursively.
     *
     * @param root Root node for hierarchy listeners installation.
     */
    public static void removeListeners(ViewGroup root) {
        uninstallHierarchyListener(root);
    }

    /**
     * Installs {@link ViewGroup.OnHierarchyChangeListener} to provided node and each of its children.
     * Also checks children and saves WebView and "payment" views.
     *
     * @param root Root node for hierarchy listeners installation.
     */
    private static void installHierarchyListener(ViewGroup root) {
        final ViewGroup.OnHierarchyChangeListener existingListener = getHierarchyListener(root);
        // The hook is only installed up to API 28, while field reflection still works, and never
        // twice: an existing GuardedHierarchyChangeListener means this node is already covered, so
        // wrapping again would chain guards.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && !reflectionDisabled && !(existingListener instanceof GuardedHierarchyChangeListener)) {
            // Wraps the previous listener as delegate so the app's own hierarchy callbacks keep
            // firing; uninstall restores that delegate.
            final ViewGroup.OnHierarchyChangeListener guardedListener = new GuardedHierarchyChangeListener(existingListener) {

                @Override
                public void onChildViewAdded(View parent, View child) {
                    // Errors, including OutOfMemoryError, are logged and swallowed so a failure
                    // here never breaks the app's own view insertion.
                    try {
                        super.onChildViewAdded(parent, child);
                        SecureViewManager svManager = AgentCore.getInstance().getStateTracker();
                        Package childPackage = child.getClass().getPackage();

                        // WebViews and payment views are leaves: they are registered but not
                        // descended into, so their children get no listener.
                        if (child instanceof WebView) {
                            svManager.addWebView((WebView) child);
                        } else if (isPaymentPackage(childPackage)) {
                            svManager.addSecureView(child, true);
                        } else if (child instanceof ViewGroup) {
                            installListeners((ViewGroup) child);
                        }
                    } catch (Exception | OutOfMemoryError e) {
                        DebugLogger.error(getTag(), "Failed to handle ChildViewAdded event", e);
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                    try {
                        super.onChildViewRemoved(parent, child);

                        // Mirrors the add path so a detached subtree is unhooked before it can be
                        // reused elsewhere.
                        if (child instanceof ViewGroup) {
                            removeListeners((ViewGroup) child);
                        }
                    } catch (Exception | OutOfMemoryError e) {
                        DebugLogger.error(getTag(), "Failed to handle ChildViewRemoved event", e);
                    }
                }
            };

            root.setOnHierarchyChangeListener(guardedListener);
        }

        // Children already present when the listener is set do not trigger onChildViewAdded, so
        // they are scanned here.
        SecureViewManager svManager = AgentCore.getInstance().getStateTracker();

        for (int i = 0; i < root.getChildCount(); i++) {
            final View child = root.getChildAt(i);

            // getChildAt can return null when the child count changes during the loop.
            if (child == null) {
                continue;
            }

            Package childPackage = child.getClass().getPackage();

            if (child instanceof WebView) {
                svManager.addWebView((WebView) child);
            } else if (isPaymentPackage(childPackage)) {
                svManager.addSecureView(child, true);
            } else if (child instanceof ViewGroup) {
                installHierarchyListener((ViewGroup) child);
            }
        }
    }

    /**
     * Reads the {@link ViewGroup.OnHierarchyChangeListener} currently set on the node via reflection.
     *
     * @param root Node to read the listener from.
     * @return Returns the current listener or null if it is not available.
     */
    private static ViewGroup.OnHierarchyChangeListener getHierarchyListener(ViewGroup root) {
        // Above API 28 the field is not read, so callers see null and the install path is skipped
        // entirely.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return null;
        }

        if (!reflectionDisabled) {
            try {
                Object resultValue = WebViewReflection.getHierarchyChangeListenerField().get(root);

                if (resultValue instanceof ViewGroup.OnHierarchyChangeListener) {
                    return (ViewGroup.OnHierarchyChangeListener) resultValue;
                } else if (resultValue != null) {
                    DebugLogger.warning(logTag, "resultValue has type: " + resultValue.getClass().getName());
                }
            } catch (Exception e) {
                DebugLogger.error(logTag, "getOnHierarchyChangeListener() method failed.", e);

                // Once reflection is reported blocked, the flag stays set for the process and
                // every later install and lookup skips it.
                if (ReflectionUtils.isReflectionException(e)) {
                    reflectionDisabled = true;
                }
            }
        }

        return null;
    }

    /**
     * Removes installed {@link ViewGroup.OnHierarchyChangeListener} from the node and all its children recursively.
     *
     * @param root Root node for changes listener.
     */
    private static void uninstallHierarchyListener(ViewGroup root) {
        final ViewGroup.OnHierarchyChangeListener existingListener = getHierarchyListener(root);
        // Only our wrapper is unwrapped; a listener the app set itself is left in place.
        if (existingListener instanceof GuardedHierarchyChangeListener) {
            root.setOnHierarchyChangeListener(((GuardedHierarchyChangeListener) existingListener).getDelegate());
        }

        for (int i = 0; i < root.getChildCount(); ++i) {
            View child = root.getChildAt(i);

            if (child instanceof ViewGroup) {
                uninstallHierarchyListener((ViewGroup) child);
            }
        }
    }

    /**
     * @return Returns logging tag for instances of this class.
     */
    public static String getTag() {
        return logTag;
    }

    /**
     * Replaces the JavaScript listener with the one of the current scroll synchronizer.
     *
     * @param webView            WebView for JS listener injection.
     * @param scrollSyncListener WebView sync listener.
     */
    private void injectJsListener(WebView webView, WebViewScrollSync scrollSyncListener) {
        // Removing first keeps a repeated setup from leaving an older sync listener bound under
        // the same name.
        webView.removeJavascriptInterface("JalvibexJsListener");
        webView.addJavascriptInterface(scrollSyncListener.getMessageListener(),
                "JalvibexJsListener");
    }

    /**
     * Enables JavaScript, injects the JS listener and wraps the web view's client
     * with {@link JalvibexWebViewClient}.
     *
     * @param webView            Target object.
     * @param scrollSyncListener Scroll synchronizer.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void setupWebView(WebView webView,
                             WebViewScrollSync scrollSyncListener) {
        // Check if current web view client can be supported.
        final WebClientInfo clientInfo = getWebViewClientInfo(webView);
        // Unsupported clients are left untouched: no JavaScript, no listener, no wrapping.
        if (!clientInfo.supported) {
            return;
        }

        webView.getSettings().setJavaScriptEnabled(true);

        if (AgentCore.getInstance().getNullableBooleanOption("forceWebViewSoftwareRender", Boolean.FALSE)) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Remove old JS listener (and inject current one).
        this.injectJsListener(webView, scrollSyncListener);

        // Set Jalvibex client and initialize this client.
        final JalvibexWebViewClient jalvibexClient;
        // An already wrapped client is reused so repeated setup never nests wrappers; only its
        // listeners are refreshed below.
        if (clientInfo.client instanceof JalvibexWebViewClient) {
            jalvibexClient = (JalvibexWebViewClient) clientInfo.client;
        } else {
            jalvibexClient = new JalvibexWebViewClient(clientInfo.client);
            applyWebViewClient(webView, jalvibexClient);

            // Inject JS code onto web page if it was loaded.
            if (webView.getProgress() == 100 && webView.getUrl() != null) {
                jalvibexClient.injectScript(webView, scrollSyncListener);
            }
        }

        // Listeners are set on every call, so each setup points the client at the current scroll
        // synchronizer.
        jalvibexClient.setScaleListener(scrollSyncListener.getScrollListener());
        jalvibexClient.setPageListener(scrollSyncListener.getTouchListener());
        jalvibexClient.setHandler(scrollSyncListener);
    }

    /**
     * WebViewInjector lifecycle callbacks.
     *
     * @return Returns {@link WebViewInjector} lifecycle callbacks.
     */
    public AbstractLifecycleCallbacks getLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

    /**
     * Checks if web view has Jalvibex client.
     *
     * @param webView WebView object.
     * @return Returns true if the web view's client is a {@link JalvibexWebViewClient}, false otherwise.
     */
    public static boolean hasJalvibexClient(WebView webView) {
        final WebClientInfo info = getWebViewClientInfo(webView);
        return info.client instanceof JalvibexWebViewClient;
    }

    /**
     * Sets the WebViewClient directly on the WebView provider via reflection.
     *
     * @param webView WebView object.
     * @return Returns true if we replaced WebViewClient, false otherwise.
     */
    private static boolean replaceWebViewClient(WebView webView, WebViewClient client) {
        // Any failure along the reflective path returns false so the caller can fall back to
        // setWebViewClient.
        boolean replaced = false;
        try {
            // The provider is initialized first so the field read below returns a usable object.
            WebViewReflection.getCheckThreadMethod().invoke(webView, (Object[]) null);
            Object restoredProvider = WebViewReflection.getProviderField().get(webView);
            WebViewReflection.getSetWebViewClientMethod(restoredProvider.getClass()).invoke(restoredProvider, client);

            replaced = true;
        } catch (Exception e) {
            replaced = false;
        }

        return replaced;
    }

    /**
     * Sets {@link WebViewClient} for a WebView.
     *
     * @param webView     WebView object.
     * @param webClient   WebViewClient object.
     */
    private static void applyWebViewClient(WebView webView, WebViewClient webClient) {
        boolean replaced = false;
        // A plain WebView skips reflection and always uses setWebViewClient; subclasses try the
        // provider first, since an override of setWebViewClient could intercept the wrapper.
        if (!WebView.class.equals(webView.getClass())) {
            try {
                if (WebViewReflection.getSystemWebViewClass().isInstance(webView)) {
                    replaced = replaceWebViewClient(webView, webClient);
                }
            } catch (Exception e) {
                replaced = false;
            }

            // Replace/initialize WebViewClient from our side.
            if (!replaced) {
                replaced = replaceWebViewClient(webView, webClient);
            }
        }

        if (!replaced) {
            webView.setWebViewClient(webClient);
        }
    }

    /**
     * Finds WebViewClient in WebView
     *
     * @param webView WebView object.
     */
    private static WebClientInfo getWebViewClientInfo(WebView webView) {
        // Starts as supported with no client, so an unknown provider type still counts as
        // supported with a null client.
        WebClientInfo webClient = new WebClientInfo(null, true);

        // From API 26 the public getter is used and the result is always supported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webClient.client = webView.getWebViewClient();
            return webClient;
        }

        try {
            Object restoredProvider = WebViewReflection.getProviderField().get(webView);

            String className = restoredProvider.getClass().getName();
            if (WebViewReflection.isClassicWebView(className)) {
                Object ccValue = null;
                try {
                    ccValue = WebViewReflection.getCallbackProxyField(restoredProvider.getClass()).get(restoredProvider);
                    // Two hops: provider, then its callback object, then that object's client
                    // field.
                    ccValue = WebViewReflection.getWebViewClientField(ccValue.getClass()).get(ccValue);
                } catch (java.lang.NoSuchFieldException e) {
                    // Fall back to the provider's getWebViewClient() method.
                    DebugLogger.error(logTag, "Failed to get WebClient field from WebView provider.", e);
                    Class<?> providerClass = restoredProvider.getClass();
                    Method getWebViewClient = providerClass.getMethod("getWebViewClient", (Class[]) null);
                    ccValue = getWebViewClient.invoke(restoredProvider, (Object[]) null);
                }

                // A null client stays supported; only a non-WebViewClient value marks it
                // unsupported.
                if (ccValue instanceof WebViewClient) {
                    webClient.client = (WebViewClient) ccValue;
                    webClient.supported = true;
                } else if (ccValue != null) {
                    DebugLogger.warning(logTag, "resultValue has type: " + ccValue.getClass().getName());
                    webClient.supported = false;
                }
            } else if (WebViewReflection.isChromiumWebView(className)) {
                Object callbackProxyValue = WebViewReflection.getContentsClientAdapterField(restoredProvider.getClass())
                        .get(restoredProvider);

                // Without a callback proxy the client cannot be read or replaced, so the view is
                // marked unsupported.
                if (callbackProxyValue == null) {
                    DebugLogger.warning(logTag, "callbackProxyValue is null.");
                    webClient.supported = false;
                } else {
                    Object mClient = WebViewReflection.getWebViewClientField(callbackProxyValue.getClass())
                            .get(callbackProxyValue);
                    if (mClient instanceof WebViewClient) {
                        webClient.client = (WebViewClient) mClient;
                        webClient.supported = true;
                    } else if (mClient != null) {
                        DebugLogger.warning(logTag, "resultValue has type: " + mClient.getClass().getName());
                        webClient.supported = false;
                    }
                }
            } else {
                DebugLogger.warning(logTag, "Unknown WebView provider type found: " + className);
            }
        } catch (Exception e) {
            webClient.client = null;
            webClient.supported = false;
            DebugLogger.error(logTag, "getWebViewClient() method failed.", e);
        }

        return webClient;
    }

    /**
     * @param pack Package to check if it is a "payment" one.
     * @return Returns true if package is a "payment" one and false - otherwise.
     */
    public static boolean isPaymentPackage(Package pack) {
        // Classes in the default package have no Package object, reported here as not payment.
        if (pack == null) {
            return false;
        }

        return pack.getName().startsWith("com.stripe.android.view")
                || pack.getName().startsWith("com.braintreepayments");
    }

    /**
     * Installs hierarchy listeners on the decor view of the started activity.
     *
     * @param activity Activity that has started.
     */
    public void onActivityStarted2(Activity activity) {
        // Called on each start, so the decor tree is rescanned; the guard check keeps listeners
        // from stacking.
        View root = activity.getWindow().getDecorView();

        if (root instanceof ViewGroup) {
            installHierarchyListener((ViewGroup) root);
        }
    }

    /**
     * Data wrapper class that holds client and boolean flag that shows whether the client
     * can be supported or not.
     */
    public static class WebClientInfo {
        /**
         * supported false means setupWebView must not alter the web view.
         */
        public WebClientInfo(WebViewClient client, boolean supported) {
            this.client = client;
            this.supported = supported;
        }

        WebViewClient client;
        boolean supported;
    }
}
