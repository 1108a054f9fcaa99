/*
 * Stands in front of two existing URL stream handlers, one for https and one for every other
 * protocol, and wraps the HTTP connections they open. The constructor looks up each handler's
 * openConnection(URL) and openConnection(URL, Proxy) by reflection and makes them callable, since
 * those methods are protected in URLStreamHandler. openConnection then picks the handler by
 * protocol and invokes its method. HTTPS results are wrapped in TrackedHttpsConnection and other
 * HTTP results in TracingHttpURLConnection.
 */
package com.jalvibex.library;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.net.ssl.HttpsURLConnection;

public class ReflectiveUrlStreamHandler extends URLStreamHandler {
    private final static String TAG = "k0";

    private URLStreamHandler secureHandler;
    private URLStreamHandler plainHandler;

    private Method secureMethod;
    private Method plainMethod;
    private Method secureProxyMethod;
    private Method plainProxyMethod;

    public ReflectiveUrlStreamHandler(URLStreamHandler secureHandler, URLStreamHandler plainHandler) {
        this.secureHandler = secureHandler;
        this.plainHandler = plainHandler;

        resolveMethods();
        resolveProxyMethods();
    }

    /**
     * If a lookup throws NoSuchMethodException, the plain method falls back to the secure one,
     * which is itself null when the secure lookup was the one that failed.
     */
    private void resolveMethods() {
        Class[] declaredMethodParameters = new Class[]{URL.class};

        try {
            secureMethod = ReflectionUtils.findMethodInHierarchy(null, secureHandler.getClass(), "openConnection", declaredMethodParameters, true);
            secureMethod.setAccessible(true);

            plainMethod = ReflectionUtils.findMethodInHierarchy(null, plainHandler.getClass(), "openConnection", declaredMethodParameters, true);
            plainMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
            if (secureHandler != null) {
                plainMethod = secureMethod;
            }
        }
    }

    /**
     * Repeats the same lookup and fallback for the two-argument overload taking a Proxy.
     */
    private void resolveProxyMethods() {
        Class[] declaredProxyMethodParameters = new Class[]{URL.class, Proxy.class };
        try {
            secureProxyMethod = ReflectionUtils.findMethodInHierarchy(null, secureHandler.getClass(), "openConnection", declaredProxyMethodParameters, true);
            secureProxyMethod.setAccessible(true);

            plainProxyMethod = ReflectionUtils.findMethodInHierarchy(null, plainHandler.getClass(), "openConnection", declaredProxyMethodParameters, true);
            plainProxyMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
            if (secureHandler != null) {
                plainProxyMethod = secureProxyMethod;
            }
        }
    }

    @Override
    public URLConnection openConnection(URL u) throws IOException {
        // A null proxy selects the one-argument overloads in the method below.
        return openConnection(u, null);
    }

    @Override
    public URLConnection openConnection(URL u, Proxy p) throws IOException {
        // The protocol is compared exactly with "https"; every other protocol is sent to
        // plainHandler.
        boolean isHttpsUrl = "https".equals(u.getProtocol());
        try {
            URLConnection originalConnection;
            if (p != null) {
                if (isHttpsUrl) {
                    originalConnection = (URLConnection) secureProxyMethod.invoke(secureHandler, u, p);
                } else {
                    originalConnection = (URLConnection) plainProxyMethod.invoke(plainHandler, u, p);
                }
            } else {
                if (isHttpsUrl) {
                    originalConnection = (URLConnection) secureMethod.invoke(secureHandler, u);
                } else {
                    originalConnection = (URLConnection) plainMethod.invoke(plainHandler, u);
                }
            }

            // HttpsURLConnection is tested first because it is a subclass of HttpURLConnection;
            // connections of any other kind are returned unwrapped.
            if (originalConnection instanceof HttpsURLConnection) {
                return new TrackedHttpsConnection((HttpsURLConnection) originalConnection);
            } else if (originalConnection instanceof HttpURLConnection) {
                return new TracingHttpURLConnection((HttpURLConnection) originalConnection);
            }

            return originalConnection;
        } catch (Exception e) {
            String errMessage = "Failed to wrap base openConnection(). isHttps = " + isHttpsUrl;
            DebugLogger.error(TAG, errMessage, e);
            throw new IOException(errMessage, e);
        }
    }
}
