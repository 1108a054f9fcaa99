package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.logs.JalvibexLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One log line: where it came from, its level (JalvibexLogLevel value) and its text.
 */
public class LogEvent extends Event implements JalvibexLog {
    public enum LogSource {
        StdOut,
        Internal,
        Jalvibex
    }

    public LogSource source;
    public int level;
    public String message;
    public String bundleId;

    public LogEvent() {
        super();
    }

    public LogEvent(LogSource source, long timestamp) {
        super(timestamp);
        this.source = source;
    }

    public LogEvent withBundleId(String bundleId) {
        this.bundleId = bundleId;
        return this;
    }

    public LogEvent withSource(LogSource source) {
        this.source = source;
        return this;
    }

    public LogEvent withLevel(int level) {
        this.level = level;
        return this;
    }

    public LogEvent withMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = super.toJsonObject();
        try {
            json.put("source", source != null ? source.toString() : null);
            json.put("level", level);
            json.put("message", message);
            if (bundleId != null) {
                json.put("bundle_id", bundleId);
            }
        } catch (JSONException ignored) {
        }
        return json;
    }
}
