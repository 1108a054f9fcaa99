package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.network.data.NetworkEventGeneralCustom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recorded network event. Events of one request share the id; type is a NetworkEventType
 * name, and WebSocket events name their step in event.
 */
public class NetworkEvent extends Event {
    public String id;
    public String type;
    public String url;
    public String method;
    public int status;
    public String error;
    public String no_body_reason;
    public long size;
    public boolean is_from_cache;
    public WebSocketEventType event;
    public NetworkEventGeneralCustom custom;
    /**
     * Adds the body to an event already posted with the same id and type.
     */
    public boolean isSupplement;
    /**
     * Already passed the app's NetworkEventFilter.
     */
    public boolean isFiltered;

    public enum WebSocketEventType {
        Create,
        Open,
        Send,
        Message,
        Close,
        Error
    }

    public NetworkEvent(String id, String type) {
        this.id = id;
        this.type = type;
    }

    /**
     * The copy gets its own custom part, so completing one leaves the other as it was.
     */
    public NetworkEvent(NetworkEvent other) {
        this(other.id, other.type);
        timestamp = other.timestamp;
        url = other.url;
        method = other.method;
        status = other.status;
        error = other.error;
        no_body_reason = other.no_body_reason;
        size = other.size;
        is_from_cache = other.is_from_cache;
        event = other.event;
        isSupplement = other.isSupplement;
        isFiltered = other.isFiltered;
        if (other.custom != null) {
            custom = new NetworkEventGeneralCustom(other.custom.headers);
            custom.body = other.custom.body;
            custom.no_body_reason = other.custom.no_body_reason;
            custom.size = other.custom.size;
            custom.error = other.custom.error;
        }
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = super.toJsonObject();
        try {
            json.putOpt("id", id);
            json.putOpt("type", type);
            json.putOpt("url", url);
            json.putOpt("method", method);
            if (status != 0) json.put("status", status);
            json.putOpt("error", error);
            json.putOpt("no_body_reason", no_body_reason);
            json.put("size", size);
            if (is_from_cache) json.put("is_from_cache", true);
            if (event != null) json.put("event", event.name());
            if (custom != null) json.put("custom", custom.toJsonObject());
        } catch (JSONException e) {
            // Fields that fail to convert are left out.
        }
        return json;
    }
}
