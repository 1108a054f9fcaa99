/*
 * Wraps an OkHttp WebSocket and reports its traffic to EventDispatcher's web-socket events under
 * one random connection id per wrapper. The real socket arrives later through setDelegate; until
 * then every WebSocket method does nothing and returns false, 0 or null. getCallbackListener
 * supplies the listener to register with OkHttp. That listener reports open, text messages,
 * failure and close, then forwards each callback to the listener set with setListener, if there is
 * one. Binary messages and binary sends are forwarded but not reported.
 */
package com.jalvibex.library;

import java.util.UUID;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class ObservedWebSocket implements WebSocket {
    /**
     * Volatile, so a delegate or listener set on one thread is visible to callbacks running on
     * another.
     */
    private volatile WebSocket _webSocket;
    private volatile WebSocketListener _listener;
    /**
     * Shared by every report from this wrapper, so the open, send, message and close records of
     * one connection can be grouped.
     */
    private final String _connectionId = UUID.randomUUID().toString();

    public ObservedWebSocket() {
    }

    @Override
    public void cancel() {
        if (_webSocket != null) {
            _webSocket.cancel();
        }
    }

    @Override
    public boolean close(int code, String reason) {
        boolean result = false;
        if (_webSocket != null) {
            result = _webSocket.close(code, reason);
        }
        return result;
    }

    @Override
    public long queueSize() {
        long result = 0;
        if (_webSocket != null) {
            result = _webSocket.queueSize();
        }
        return result;
    }

    @Override
    public Request request() {
        Request result = null;
        if (_webSocket != null) {
            result = _webSocket.request();
        }
        return result;
    }

    @Override
    public boolean send(String text) {
        boolean result = false;
        if (_webSocket != null) {
            result = _webSocket.send(text);
        }

        // Only text that the delegate accepted into its queue is reported as a queued send.
        if (result) {
            EventDispatcher.getInstance().getWebSocketEvents().reportQueuedSend(_connectionId, text);
        }
        return result;
    }

    @Override
    public boolean send(ByteString bytes) {
        boolean result = false;
        if (_webSocket != null) {
            result = _webSocket.send(bytes);
        }
        return result;
    }

    public WebSocketListener getCallbackListener() {
        return _callbackListener;
    }

    public void setDelegate(WebSocket webSocket) {
        _webSocket = webSocket;
    }

    public void setListener(WebSocketListener listener) {
        this._listener = listener;
    }

    /**
     * In each callback, reporting happens before forwarding, so the report is made even if the
     * forwarded listener throws.
     */
    private final WebSocketListener _callbackListener = new WebSocketListener() {
        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            if (_listener != null) {
                _listener.onClosing(webSocket, code, reason);
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            // Close is reported on onClosed, not on onClosing, so it is reported only once the
            // close has completed.
            EventDispatcher.getInstance().getWebSocketEvents().reportClose(_connectionId, code, reason);
            if (_listener != null) {
                _listener.onClosed(webSocket, code, reason);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            EventDispatcher.getInstance().getWebSocketEvents().reportFailure(_connectionId, t, response);
            if (_listener != null) {
                _listener.onFailure(webSocket, t, response);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            EventDispatcher.getInstance().getWebSocketEvents().reportMessageBody(_connectionId, text);
            if (_listener != null) {
                _listener.onMessage(webSocket, text);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            if (_listener != null) {
                _listener.onMessage(webSocket, bytes);
            }
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            EventDispatcher.getInstance().getWebSocketEvents().reportOpen(_connectionId, response);
            if (_listener != null) {
                _listener.onOpen(webSocket, response);
            }
        }
    };
}
