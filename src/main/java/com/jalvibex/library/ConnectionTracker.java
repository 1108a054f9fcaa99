package com.jalvibex.library;

import com.jalvibex.library.network.data.BufferInfo;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.UUID;

/**
 * Records one HttpURLConnection exchange for the tracking connection wrappers: a Before event on
 * the first begin, one Complete (or error) event, and the response body once its stream closes.
 * The request and response bodies are copied up to the SDK's body size limit.
 */
class ConnectionTracker {
    private final HttpURLConnection connection;
    /**
     * Set by the plain-http wrapper, clear for https; both are recorded the same way.
     */
    private final boolean isPlainHttp;
    private final String tag;

    private String eventId;
    private boolean finished;
    private LimitedTeeOutputStream requestTee;
    private ByteArrayOutputStream requestCopy;

    public ConnectionTracker(HttpURLConnection connection, boolean isPlainHttp, String tag) {
        this.connection = connection;
        this.isPlainHttp = isPlainHttp;
        this.tag = tag;
    }

    public synchronized void begin() {
        if (eventId != null) {
            return;
        }

        eventId = UUID.randomUUID().toString();
        EventDispatcher.getInstance().postBeforeEvent(connection, eventId);
    }

    public synchronized void end() {
        if (eventId == null || finished) {
            return;
        }

        finished = true;
        EventDispatcher.getInstance().postCompleteEvent(connection, requestBufferInfo(), null, eventId);
    }

    /**
     * Reports the failure as the exchange's outcome, unless one was already reported.
     */
    public synchronized void reportError(Exception e) {
        if (finished) {
            return;
        }

        begin();
        finished = true;
        EventDispatcher.getInstance().postCompleteEvent(connection, requestBufferInfo(), e, eventId);
    }

    public synchronized OutputStream getOutputStream(HttpURLConnection conn) throws IOException {
        requestCopy = new ByteArrayOutputStream();
        requestTee = new LimitedTeeOutputStream(conn.getOutputStream()).setLimit(AgentCore.getInstance().getMaxDataSize());
        requestTee.addTarget(requestCopy);
        return requestTee;
    }

    public InputStream getInputStream(HttpURLConnection conn) throws IOException {
        return new ResponseTeeInputStream(conn.getInputStream(), AgentCore.getInstance().getMaxDataSize());
    }

    private BufferInfo requestBufferInfo() {
        if (requestTee == null) {
            return null;
        }

        byte[] bytes = requestCopy.toByteArray();
        return new BufferInfo(bytes, bytes.length, requestTee.isLimitReached());
    }

    private synchronized void onResponseStreamClosed(BufferInfo bufferInfo) {
        if (eventId == null) {
            DebugLogger.warning(tag, "Response stream closed before the request was tracked");
            return;
        }

        EventDispatcher.getInstance().postInputStreamClosedEvent(connection, bufferInfo, eventId);
    }

    /**
     * Copies what the caller reads, up to the limit, and hands the copy on when closed.
     */
    private class ResponseTeeInputStream extends FilterInputStream {
        private final int limit;
        private final ByteArrayOutputStream copy = new ByteArrayOutputStream();
        private boolean exceeded;
        private boolean closed;

        ResponseTeeInputStream(InputStream in, int limit) {
            super(in);
            this.limit = limit;
        }

        private void keep(byte[] bytes, int offset, int count) {
            if (exceeded || count <= 0) {
                return;
            }

            if (copy.size() + count > limit) {
                exceeded = true;
                return;
            }

            copy.write(bytes, offset, count);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) {
                keep(new byte[]{(byte) b}, 0, 1);
            }
            return b;
        }

        @Override
        public int read(byte[] bytes, int offset, int count) throws IOException {
            int read = super.read(bytes, offset, count);
            keep(bytes, offset, read);
            return read;
        }

        @Override
        public boolean markSupported() {
            return false;
        }

        @Override
        public void close() throws IOException {
            try {
                super.close();
            } finally {
                if (!closed) {
                    closed = true;
                    byte[] bytes = copy.toByteArray();
                    onResponseStreamClosed(new BufferInfo(bytes, bytes.length, exceeded));
                }
            }
        }
    }
}
