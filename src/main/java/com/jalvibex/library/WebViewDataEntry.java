/*
 * Builds one entry from a JSON object and writes it back. fromJson reads the optional string
 * fields, then picks how to parse "data" from the action and source: an ElementInfo array for
 * onViewsUpdated, a plain string for onFocusChanged, a NetworkEvent2 when the source is "network",
 * and otherwise a generic map. toJsonObject writes the scalar fields, the data map and the network
 * event, but not views or focus. Any parse failure is logged and yields null rather than an
 * exception.
 */
package com.jalvibex.library;

import java.util.HashMap;

import org.json.JSONObject;

public class WebViewDataEntry implements JsonSerializable {

    private static final String LOG_TAG = "v5";

    public String sequence;
    public long timestamp;
    public String source;
    public String action;
    public String message;
    public HashMap<String, Object> data;
    public ElementInfo[] views = null;
    public String focus = null;
    public NetworkEvent2 networkEvent = null;

    public static WebViewDataEntry fromJson(final JSONObject json) {
        if (json == null)
            return null;
        try {
            final WebViewDataEntry event = new WebViewDataEntry();
            // A missing timestamp defaults to the current time at parse.
            event.timestamp = json.optLong("timestamp", System.currentTimeMillis());
            if (json.has("source")) {
                event.source = json.getString("source");
            }
            if (json.has("sequence")) {
                event.sequence = json.getString("sequence");
            }
            if (json.has("action")) {
                event.action = json.getString("action");
            }
            if (json.has("message")) {
                event.message = json.getString("message");
            }
            // Action checks come before the source check, so an entry with source "network" and
            // action "onFocusChanged" is read as a focus string.
            if ("onViewsUpdated".equals(event.action)) {
                event.views = ElementInfo.fromJsonArray(json.getJSONArray("data"));
            } else if ("onFocusChanged".equals(event.action)) {
                event.focus = json.getString("data");
            } else if ("network".equals(event.source)) {
                event.networkEvent = NetworkEvent2.fromJson(json.getJSONObject("data"));
            } else if (json.has("data")) {
                event.data = JsonUtils.toMapOrNull(json.getJSONObject("data"));
            }

            return event;
        } catch (Exception e) {
            DebugLogger.logError(LOG_TAG, "Failed to handle json object for WebView DataEntry", e);
        }
        return null;
    }

    @Override
    public JSONObject toJsonObject() {
        final JSONObject json = new JSONObject();
        try {
            json.putOpt("sequence", sequence);
            // The timestamp is always written, because a primitive long is never null for putOpt
            // to skip.
            json.putOpt("timestamp", timestamp);
            json.putOpt("source", source);
            json.putOpt("action", action);
            json.putOpt("message", message);
            if (data != null) {
                json.putOpt("data", JsonUtils.toJsonObject2(data));
            }
            if (this.networkEvent != null) {
                json.putOpt("networkEvent", this.networkEvent.toJsonObject());
            }
        } catch (Exception e) {
            DebugLogger.logError(LOG_TAG, "Failed to convert to json.", e);
        }
        return json;
    }

    /**
     * Null or malformed text makes the JSONObject constructor throw; the raw text is logged and
     * null is returned.
     */
    public static WebViewDataEntry fromJsonString(final String data) {
        try {
            return fromJson(new JSONObject(data));
        } catch (Exception e) {
            DebugLogger.logError(LOG_TAG, "Failed to parse json for: " + data, e);
        }
        return null;
    }
}
