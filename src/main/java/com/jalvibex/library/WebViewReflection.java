/*
 * Looks up WebView-related classes, methods and private fields by reflection and caches each in a
 * static field, so each lookup and its setAccessible call run only until the first success.
 * isChromiumWebView and isClassicWebView match a class name against fixed implementation names,
 * and the getters resolve members on WebView, ViewGroup, a passed-in class, or the Cordova
 * SystemWebView class.
 */
package com.jalvibex.library;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class WebViewReflection {
    private static Class systemWebViewClass;
    private static Method setWebViewClientMethod;
    private static Field  providerField;
    private static Field callbackProxyField;
    private static Field contentsClientAdapterField;
    private static Method checkThreadMethod;
    private static Field webViewClientField;
    private static Field hierarchyChangeListenerField;

    public static boolean isChromiumWebView(String invocationTarget) {
        return "com.android.webview.chromium.WebViewChromium".equals(invocationTarget) ||
                "com.android.webview.chromium.WebViewChromiumForO".equals(invocationTarget);
    }

    public static boolean isClassicWebView(String invocationTarget) {
        return "android.webkit.WebViewClassic".equals(invocationTarget);
    }

    /**
     * Caches the method from the first class passed; later calls return that method whatever class
     * they pass.
     */
    public static Method getSetWebViewClientMethod(Class cls) throws NoSuchMethodException {
        if (setWebViewClientMethod == null) {
            setWebViewClientMethod = cls.getMethod("setWebViewClient", WebViewClient.class);
        }

        return setWebViewClientMethod;
    }

    public static Field getProviderField() throws NoSuchFieldException {
        if (providerField == null) {
            // The local variable shadows the static field, so the cache is written through the
            // class-qualified name.
            Field providerField = ReflectionUtils.findDeclaredField(WebView.class, "mProvider");
            providerField.setAccessible(true);
            WebViewReflection.providerField = providerField;
        }

        return providerField;
    }

    /**
     * Like the other class-taking getters, the first class passed decides the cached field.
     */
    public static Field getCallbackProxyField(Class webViewClassicClass) throws NoSuchFieldException {
        if (callbackProxyField == null) {
            Field callbackProxyField = ReflectionUtils.findDeclaredField(webViewClassicClass, "mCallbackProxy");
            callbackProxyField.setAccessible(true);
            WebViewReflection.callbackProxyField = callbackProxyField;
        }

        return callbackProxyField;
    }

    public static Field getContentsClientAdapterField(Class webViewChromiumClass) throws NoSuchFieldException {
        if (contentsClientAdapterField == null) {
            // The field is searched through the class hierarchy rather than on the class alone.
            Field contentsClientAdapterField = ReflectionUtils.findFieldInHierarchy(webViewChromiumClass.getPackage(), webViewChromiumClass, "mContentsClientAdapter");
            contentsClientAdapterField.setAccessible(true);
            WebViewReflection.contentsClientAdapterField = contentsClientAdapterField;
        }

        return contentsClientAdapterField;
    }

    public static Method getCheckThreadMethod() throws NoSuchMethodException {
        if (checkThreadMethod == null) {
            Method checkThreadMethod = ReflectionUtils.findDeclaredMethod(WebView.class, "checkThread");
            checkThreadMethod.setAccessible(true);
            WebViewReflection.checkThreadMethod = checkThreadMethod;
        }

        return checkThreadMethod;
    }

    public static Field getWebViewClientField(Class cordovaWebView) throws NoSuchFieldException {
        if (webViewClientField == null) {
            // Caches the field found for the first class passed, and later calls reuse it.
            Field mWebViewClient = ReflectionUtils.findFieldInHierarchy(cordovaWebView.getPackage(), cordovaWebView, "mWebViewClient");
            mWebViewClient.setAccessible(true);
            WebViewReflection.webViewClientField = mWebViewClient;
        }

        return webViewClientField;
    }

    public static Field getHierarchyChangeListenerField() throws NoSuchFieldException {
        if (hierarchyChangeListenerField == null) {
            // Reaches ViewGroup's private hierarchy-change listener field.
            Field field = ReflectionUtils.findDeclaredField(ViewGroup.class, "mOnHierarchyChangeListener");
            field.setAccessible(true);
            hierarchyChangeListenerField = field;
        }

        return hierarchyChangeListenerField;
    }

    public static Class getSystemWebViewClass() throws ClassNotFoundException {
        if (systemWebViewClass == null) {
            // Throws ClassNotFoundException when Cordova's SystemWebView is not on the classpath;
            // nothing is cached then, so the next call tries again.
            systemWebViewClass = Class.forName("org.apache.cordova.engine.SystemWebView");
        }

        return systemWebViewClass;
    }
}
