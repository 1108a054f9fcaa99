package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Base of every recorded event: the time it happened. Events are kept in files with Java
 * serialization and exported as JSON.
 */
public abstract class Event implements Serializable, JsonSerializable {
    public long timestamp;

    public Event() {
        this(System.currentTimeMillis());
    }

    public Event(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("timestamp", timestamp);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
