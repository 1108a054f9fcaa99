package com.jalvibex.library;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;

/**
 * The plain-http twin of TrackedHttpsConnection: forwards every call to the wrapped connection and
 * brackets the calls that touch the network or the response with tracker begin/end.
 */
class TracingHttpURLConnection extends HttpURLConnection {
    private final HttpURLConnection delegate;
    private static final String moduleName = "n1";
    private final ConnectionTracker tracker;

    public TracingHttpURLConnection(HttpURLConnection delegate) {
        super(null);
        this.delegate = delegate;
        this.tracker = new ConnectionTracker(delegate, true, moduleName);
    }

    private void beginTracking() {
        this.tracker.begin();
    }

    private void endTracking() {
        this.tracker.end();
    }

    @Override
    public void addRequestProperty(String s, String s1) {
        delegate.addRequestProperty(s, s1);
    }

    @Override
    public void connect() throws IOException {
        beginTracking();
        try {
            delegate.connect();
        } catch (Exception ex) {
            trackError(ex);
            throw ex;
        }
    }

    @Override
    public void disconnect() {
        delegate.disconnect();
    }

    @Override
    public boolean getAllowUserInteraction() {
        return delegate.getAllowUserInteraction();
    }

    @Override
    public int getConnectTimeout() {
        return delegate.getConnectTimeout();
    }

    @Override
    public Object getContent() throws IOException {
        Object result;
        beginTracking();
        try {
            result = delegate.getContent();
        } catch (IOException ex) {
            trackError(ex);
            throw ex;
        }
        endTracking();
        return result;
    }

    @Override
    public String getContentEncoding() {
        beginTracking();

        String result;
        try {
            result = delegate.getContentEncoding();
        } catch (Exception ex) {
            trackError(ex);
            throw ex;
        }

        endTracking();
        return result;
    }

    @Override
    public int getContentLength() {
        beginTracking();

        int result;
        try {
            result = delegate.getContentLength();
        } catch (Exception ex) {
            trackError(ex);
            throw ex;
        }

        endTracking();
        return result;
    }

    @Override
    public String getContentType() {
        beginTracking();

        String result;
        try {
            result = delegate.getContentType();
        } catch (Exception ex) {
            trackError(ex);
            throw ex;
        }

        endTracking();
        return result;
    }

    @Override
    public long getDate() {
        return delegate.getDate();
    }

    @Override
    public boolean getDefaultUseCaches() {
        return delegate.getDefaultUseCaches();
    }

    @Override
    public boolean getDoInput() {
        return delegate.getDoInput();
    }

    @Override
    public boolean getDoOutput() {
        return delegate.getDoOutput();
    }

    @Override
    public InputStream getErrorStream() {
        beginTracking();
        InputStream result;
        try {
            result = delegate.getErrorStream();
        } catch (Exception ex) {
            trackError(ex);
            throw ex;
        }

        endTracking();
        return result;
    }

    @Override
    public long getExpiration() {
        return delegate.getExpiration();
    }

    @Override
    public String getHeaderField(int i) {
        beginTracking();

        String result;
        try {
            result = delegate.getHeaderField(i);
        } catch (Exception ex) {
            trackError(ex);
            throw ex;
        }

        endTracking();
        return result;
    }

    @Override
    public String getHeaderField(String s) {
        beginTracking();

        String result;
        try {
            result = delegate.getHeaderField(s);
        } catch (Exception ex) {
            trackError(ex);
            throw ex;
        }

        endTracking();
        return result;
    }

    @Override
    public long getHeaderFieldDate(String s, long l) {
        beginTracking();

        long result;
        try {
            result = delegate.getHeaderFieldDate(s, l);
        } catch (Exception ex) {
            trackError(ex);
            throw ex;
        }

        endTracking();
        return result;
    }

    @Override
    public int getHeaderFieldInt(String s, int i) {
        beginTracking();

        int result;
        try {
            result = delegate.getHeaderFieldInt(s, i);
        } catch (Exception ex) {
            trackError(ex);
            throw ex;
        }

        endTracking();
        return result;
    }

    @Override
    public String getHeaderFieldKey(int i) {
        beginTracking();

        String result;
        try {
            result = delegate.getHeaderFieldKey(i);
        } catch (Exception ex) {
            trackError(ex);
            throw ex;
        }

        endTracking();
        return result;
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        beginTracking();

        Map<String, List<String>> result;
        try {
            result = delegate.getHeaderFields();
        } catch (Exception ex) {
            trackError(ex);
            throw ex;
        }

        endTracking();
        return result;
    }

    @Override
    public long getIfModifiedSince() {
        return delegate.getIfModifiedSince();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        beginTracking();
        InputStream result;

        try {
            result = tracker.getInputStream(delegate);
        } catch (IOException ex) {
            trackError(ex);
            throw ex;
        }
        endTracking();
        return result;
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return delegate.getInstanceFollowRedirects();
    }

    @Override
    public long getLastModified() {
        return delegate.getLastModified();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        beginTracking();
        return tracker.getOutputStream(delegate);
    }

    @Override
    public Permission getPermission() throws IOException {
        Permission result;
        try {
            result = delegate.getPermission();
        } catch (Exception ex) {
            trackError(ex);
            throw ex;
        }
        return result;
    }

    @Override
    public int getReadTimeout() {
        return delegate.getReadTimeout();
    }

    @Override
    public String getRequestMethod() {
        return delegate.getRequestMethod();
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return delegate.getRequestProperties();
    }

    @Override
    public String getRequestProperty(String s) {
        return delegate.getRequestProperty(s);
    }

    @Override
    public int getResponseCode() throws IOException {
        beginTracking();
        try {
            int result = delegate.getResponseCode();
            endTracking();
            return result;
        } catch (IOException ex) {
            trackError(ex);
            throw ex;
        }
    }

    @Override
    public String getResponseMessage() throws IOException {
        beginTracking();
        try {
            String result = delegate.getResponseMessage();
            endTracking();
            return result;
        } catch (IOException ex) {
            trackError(ex);
            throw ex;
        }
    }

    @Override
    public URL getURL() {
        return delegate.getURL();
    }

    @Override
    public boolean getUseCaches() {
        return delegate.getUseCaches();
    }

    @Override
    public void setAllowUserInteraction(boolean b) {
        delegate.setAllowUserInteraction(b);
    }

    @Override
    public void setChunkedStreamingMode(int i) {
        try {
            delegate.setChunkedStreamingMode(i);
        } catch (Exception ex) {
            trackError(ex);
            throw ex;
        }
    }

    @Override
    public void setConnectTimeout(int i) {
        delegate.setConnectTimeout(i);
    }

    @Override
    public void setDefaultUseCaches(boolean b) {
        delegate.setDefaultUseCaches(b);
    }

    @Override
    public void setDoInput(boolean b) {
        delegate.setDoInput(b);
    }

    @Override
    public void setDoOutput(boolean b) {
        delegate.setDoOutput(b);
    }

    @Override
    public void setFixedLengthStreamingMode(long l) {
        try {
            delegate.setFixedLengthStreamingMode(l);
        } catch (Exception ex) {
            trackError(ex);
            throw ex;
        }
    }

    @Override
    public void setIfModifiedSince(long l) {
        delegate.setIfModifiedSince(l);
    }

    @Override
    public void setInstanceFollowRedirects(boolean b) {
        delegate.setInstanceFollowRedirects(b);
    }

    @Override
    public void setReadTimeout(int i) {
        delegate.setReadTimeout(i);
    }

    @Override
    public void setRequestMethod(String s) throws ProtocolException {
        try {
            delegate.setRequestMethod(s);
        } catch (Exception ex) {
            trackError(ex);
            throw ex;
        }
    }

    @Override
    public void setRequestProperty(String s, String s1) {
        delegate.setRequestProperty(s, s1);
    }

    @Override
    public void setUseCaches(boolean b) {
        delegate.setUseCaches(b);
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    @Override
    public boolean usingProxy() {
        return delegate.usingProxy();
    }

    private void trackError(Exception e) {
        tracker.reportError(e);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        try {
            delegate.setFixedLengthStreamingMode(contentLength);
        } catch (Exception ex) {
            trackError(ex);
            throw ex;
        }
    }

    @Override
    public Object getContent(Class[] classes) throws IOException {
        Object result;
        beginTracking();

        try {
            result = delegate.getContent(classes);
        } catch (IOException ex) {
            trackError(ex);
            throw ex;
        }

        endTracking();
        return result;
    }
}
