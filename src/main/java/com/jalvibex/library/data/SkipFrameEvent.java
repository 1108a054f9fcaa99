package com.jalvibex.library.data;

import com.jalvibex.library.serverapi.data.event.Event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marks where frames start or stop being skipped (e.g. while scrolling); synthetic marks are
 * added by the SDK to close an open span.
 */
public class SkipFrameEvent extends Event {
    public enum Type {
        Start,
        End
    }

    public final Type type;
    public boolean isSynthetic;

    public SkipFrameEvent(long timestamp, Type type) {
        super(timestamp);
        this.type = type;
    }

    public SkipFrameEvent withIsSynthetic(boolean isSynthetic) {
        this.isSynthetic = isSynthetic;
        return this;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = super.toJsonObject();
        try {
            json.put("type", type.toString());
            json.put("synthetic", isSynthetic);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
