package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One value of a trace (e.g. "network" or a user trace) at a point in time. valueForListener,
 * when set, is what trace listeners see instead of the value.
 */
public class TraceEvent extends Event {
    public Object value;
    public Object valueForListener;

    public TraceEvent() {
        super();
    }

    public TraceEvent(long timestamp) {
        super(timestamp);
    }

    public TraceEvent withValue(Object value) {
        this.value = value;
        return this;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = super.toJsonObject();
        try {
            json.put("value", value == null ? JSONObject.NULL : JsonUtils.toJsonCompatible(value));
        } catch (JSONException ignored) {
        }
        return json;
    }
}
