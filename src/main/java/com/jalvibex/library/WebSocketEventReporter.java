/*
 * Turns WebSocket lifecycle steps into NetworkEvent records of WebSocket type and passes each to
 * the EventDispatcher singleton. Input arrives either as OkHttp Response data and callback values,
 * through the public report methods, or as NetworkEvent2 payloads that dispatchEvent routes by
 * their stage string. The url field keeps the last opened address, which later send and message
 * events copy. Sends reported before the connection opens wait in pendingEvents until reportOpen
 * flushes them. Every report method catches Exception and OutOfMemoryError and only logs them, so
 * no failure reaches the caller.
 */
package com.jalvibex.library;

import com.jalvibex.library.network.data.BodyInfo;
import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.util.IoUtils;
import com.jalvibex.library.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketEventReporter {

    private final static String LOG_TAG = "u5";

    /**
     * False until reportOpen runs; read and written only while holding the pendingEvents lock.
     */
    private boolean connected;

    /**
     * Volatile so an address written by an open on one thread is visible to send and message
     * reports made on another.
     */
    private volatile String url;

    /**
     * Also serves as the lock guarding connected.
     */
    private final List<NetworkEvent> pendingEvents = new ArrayList<>();

    /**
     * Size is the body string length, so "abc" gives 3; a null or empty body string gives 0.
     */
    private void reportCreate(final String requestId, final NetworkEvent2 data) {
        try {
            final NetworkEvent e = new NetworkEvent(requestId, NetworkEventType.WebSocket.toString());
            e.event = NetworkEvent.WebSocketEventType.Create;
            e.custom = new NetworkEventGeneralCustom(data.headers);
            if (data.body != null) {
                e.setSize(StringUtils.isNullOrEmpty(data.body.body) ? 0 : data.body.body.length());
                e.custom.body = data.body.body;
            }
            EventDispatcher.getInstance().addEvent(e);
        }
        catch (Exception | OutOfMemoryError ex) {
            DebugLogger.logError(LOG_TAG, "Failed to generate WebSocket event.", ex);
        }
    }

    private void reportError(final String requestId, final NetworkEvent2 data) {
        try {
            final NetworkEvent e = new NetworkEvent(requestId, NetworkEventType.WebSocket.toString());

            e.event = NetworkEvent.WebSocketEventType.Error;
            e.url = data.url;
            e.custom = new NetworkEventGeneralCustom(data.headers);

            // Each value is used only when it has the expected type; a status given as the string
            // "404" is left unset.
            if (data.attributes != null) {
                Object status = data.attributes.get("status");
                if (status instanceof Integer)
                    e.status = (Integer)status;
                Object error = data.attributes.get("statusText");
                if (error instanceof String)
                    e.error = (String)error;
            }

            if (data.body != null) {
                e.setSize(StringUtils.isNullOrEmpty(data.body.body) ? 0 : data.body.body.length());
                e.custom.body = data.body.body;
            }

            EventDispatcher.getInstance().addEvent(e);
        }
        catch (Exception | OutOfMemoryError ex) {
            DebugLogger.logError(LOG_TAG, "Failed to generate WebSocket event.", ex);
        }
    }

    /**
     * custom is assigned only when a body is present.
     */
    private void reportMessage(final String requestId, final NetworkEvent2 data) {
        try {
            final NetworkEvent e = new NetworkEvent(requestId, NetworkEventType.WebSocket.toString());

            e.event = NetworkEvent.WebSocketEventType.Message;
            e.url = data.url;
            if (data.body != null) {
                e.custom = new NetworkEventGeneralCustom();
                e.custom.body = data.body.body;
            }

            EventDispatcher.getInstance().addEvent(e);
        }
        catch (Exception | OutOfMemoryError ex) {
            DebugLogger.logError(LOG_TAG, "Failed to generate WebSocket event.", ex);
        }
    }

    private void reportSendData(final String requestId, final NetworkEvent2 data) {
        try {
            final NetworkEvent e = new NetworkEvent(requestId, NetworkEventType.WebSocket.toString());

            e.event = NetworkEvent.WebSocketEventType.Send;
            e.url = data.url;
            if (data.body != null) {
                e.custom = new NetworkEventGeneralCustom();
                e.custom.body = data.body.body;
            }

            EventDispatcher.getInstance().addEvent(e);
        }
        catch (Exception | OutOfMemoryError ex) {
            DebugLogger.logError(LOG_TAG, "Failed to generate WebSocket event.", ex);
        }
    }

    /**
     * Also stores the address in the url field, so later send and message events carry it; the
     * body and its no-body reason are copied through buildCustomFromData.
     */
    private void reportOpenData(final String requestId, final NetworkEvent2 data) {
        try {
            final NetworkEvent e = new NetworkEvent(requestId, NetworkEventType.WebSocket.toString());

            e.event = NetworkEvent.WebSocketEventType.Open;
            e.url = this.url = data.url;

            if (data.attributes != null) {
                Object status = data.attributes.get("status");
                if (status instanceof Integer)
                    e.status = (Integer)status;
            }

            e.custom = buildCustomFromData(data, true);

            EventDispatcher.getInstance().addEvent(e);
        }
        catch (Exception | OutOfMemoryError ex) {
            DebugLogger.logError(LOG_TAG, "Failed to generate WebSocket event.", ex);
        }
    }

    /**
     * Records the open from the handshake response without reading its body, then releases any
     * sends that were buffered before the connection opened.
     */
    public void reportOpen(final String requestId, final Response response) {
        try {
            final NetworkEvent e = new NetworkEvent(requestId, NetworkEventType.WebSocket.toString());
            e.event = NetworkEvent.WebSocketEventType.Open;
            e.url = this.url = NetworkEventRecorder.decodedUrl(response.request());
            e.status = response.code();
            e.custom = buildCustom(response, false);

            // The open event is dispatched before the buffered sends, so they follow it in order.
            EventDispatcher.getInstance().addEvent(e);

            List<NetworkEvent> toSend = null;
            // Draining the buffer and setting connected in one locked block means a concurrent
            // reportQueuedSend either appends before the drain or sees connected as true, so no
            // send is left behind.
            synchronized (pendingEvents) {
                if (pendingEvents.size() > 0) {
                    toSend = new ArrayList<>(pendingEvents);
                    pendingEvents.clear();
                }
                connected = true;
            }

            // Dispatched outside the lock so that EventDispatcher work does not hold up
            // reportQueuedSend.
            if (toSend != null) {
                for (NetworkEvent ppe : toSend) {
                    // Buffered events were built while url was still empty or held an older
                    // address, so it is replaced with the address just opened.
                    ppe.url = this.url;
                    EventDispatcher.getInstance().addEvent(ppe);
                }
            }
        }
        catch (Exception | OutOfMemoryError ex) {
            DebugLogger.logError(LOG_TAG, "Failed to generate WebSocket event.", ex);
        }
    }

    /**
     * Maps stage names to reports: "send" and "message_out" both become Send, "message" and
     * "message_in" both become Message; a null or unrecognised stage is dropped without an event.
     */
    public void dispatchEvent(final String requestId, final NetworkEvent2 data) {
        if (data.stage == null)
            return;
        switch (data.stage) {
            case "create":
                this.reportCreate(requestId, data);
                break;
            case "open":
                this.reportOpenData(requestId, data);
                break;
            case "send":
            case "message_out":
                this.reportSendData(requestId, data);
                break;
            case "message":
            case "message_in":
                this.reportMessage(requestId, data);
                break;
            case "close":
                this.reportCloseData(requestId, data);
                break;
            case "error":
                this.reportError(requestId, data);
                break;
        }
    }

    /**
     * The url is taken at call time; before any open it may still be null, and reportOpen
     * overwrites it when flushing.
     */
    public void reportQueuedSend(final String requestId, final String data) {
        try {
            final NetworkEvent e = new NetworkEvent(requestId, NetworkEventType.WebSocket.toString());
            e.event = NetworkEvent.WebSocketEventType.Send;
            e.url = this.url;
            e.custom = new NetworkEventGeneralCustom();
            e.custom.body = data;

            // Held back until the connection opens; reportOpen flushes them
            boolean send = false;
            synchronized (pendingEvents) {
                if (!connected)
                    pendingEvents.add(e);
                else
                    send = true;
            }

            if (send)
                EventDispatcher.getInstance().addEvent(e);
        }
        catch (Exception | OutOfMemoryError ex) {
            DebugLogger.logError(LOG_TAG, "Failed to generate WebSocket event.", ex);
        }
    }

    public void reportMessageBody(final String requestId, final String body) {
        try {
            final NetworkEvent e = new NetworkEvent(requestId, NetworkEventType.WebSocket.toString());
            e.event = NetworkEvent.WebSocketEventType.Message;
            e.url = this.url;
            e.custom = new NetworkEventGeneralCustom();
            e.custom.body = body;

            EventDispatcher.getInstance().addEvent(e);
        }
        catch (Exception | OutOfMemoryError ex) {
            DebugLogger.logError(LOG_TAG, "Failed to generate WebSocket event.", ex);
        }
    }

    /**
     * When response is null, only the error text from the throwable is recorded, with no status,
     * url or headers.
     */
    public void reportFailure(final String requestId, final Throwable t, final Response response) {
        try {
            final NetworkEvent e = new NetworkEvent(requestId, NetworkEventType.WebSocket.toString());
            e.event = NetworkEvent.WebSocketEventType.Error;
            if (response != null) {
                e.status = response.code();
                e.url = NetworkEventRecorder.decodedUrl(response.request());
                e.error = response.message();
                e.custom = buildCustom(response, true);
            }
            else
                e.custom = new NetworkEventGeneralCustom();

            // Runs on both branches, since custom is assigned in each.
            e.custom.setError(IoUtils.fromExceptionToString(t));
            EventDispatcher.getInstance().addEvent(e);
        }
        catch (Exception | OutOfMemoryError ex) {
            DebugLogger.logError(LOG_TAG, "Failed to generate WebSocket event.", ex);
        }
    }

    /**
     * Code and reason are stored as a JSON body: code 1000 with reason "bye" gives
     * {"code":1000,"reason":"bye"}, while a null reason is omitted by putOpt, giving
     * {"code":1000}.
     */
    public void reportClose(final String requestId, final int code, final String reason) {
        try {
            final NetworkEvent e = new NetworkEvent(requestId, NetworkEventType.WebSocket.toString());
            e.event = NetworkEvent.WebSocketEventType.Close;
            e.custom = new NetworkEventGeneralCustom();

            try {
                JSONObject obj = new JSONObject();
                obj.put("code", code);
                obj.putOpt("reason", reason);

                e.custom.body = obj.toString();
            } catch (JSONException jse) {
                DebugLogger.logError(LOG_TAG, "Failed to convert WebSocket info to json.", jse);
            }

            EventDispatcher.getInstance().addEvent(e);
        }
        catch (Exception | OutOfMemoryError ex) {
            DebugLogger.logError(LOG_TAG, "Failed to generate WebSocket event.", ex);
        }
    }

    private void reportCloseData(final String requestId, final NetworkEvent2 data) {
        try {
            final NetworkEvent e = new NetworkEvent(requestId, NetworkEventType.WebSocket.toString());

            e.event = NetworkEvent.WebSocketEventType.Close;
            e.custom = new NetworkEventGeneralCustom(data.headers);
            if (data.body != null) {
                e.setSize(StringUtils.isNullOrEmpty(data.body.body) ? 0 : data.body.body.length());
                e.custom.body = data.body.body;
            }

            EventDispatcher.getInstance().addEvent(e);
        }
        catch (Exception | OutOfMemoryError ex) {
            DebugLogger.logError(LOG_TAG, "Failed to generate WebSocket event.", ex);
        }
    }

    /**
     * Always copies the response headers; the body is read only when readBody is true, which
     * reportFailure passes and reportOpen does not.
     */
    static private NetworkEventGeneralCustom buildCustom(final Response response, boolean readBody) {
        final NetworkEventGeneralCustom result = new NetworkEventGeneralCustom(NetworkEventRecorder.toHeaderMap(response.headers()));
        if (readBody) {
            result.setBodyInfo(NetworkEventRecorder.readResponseBody(response));
        }
        return result;
    }

    /**
     * Body info and no_body_reason are copied only when readBody is true and the payload has a
     * body; headers are always taken.
     */
    static private NetworkEventGeneralCustom buildCustomFromData(final NetworkEvent2 data, boolean readBody) {
        final NetworkEventGeneralCustom result = new NetworkEventGeneralCustom(data.headers);
        if (readBody) {
            if (data.body != null) {
                result.setBodyInfo(BodyInfo.fromBody(data.body.body));
                result.no_body_reason = data.body.noBodyReason;
            }
        }
        return result;
    }
}
