package com.jalvibex.library;

import org.json.JSONObject;

/**
 * The "body" object of a network event sent by the page script: its size, its text, or why the
 * text was left out.
 */
public class FeedbackPayload implements JsonSerializable {
    private static final String TAG = "f5";
    public int size;
    public String body;
    public String noBodyReason;

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("size", size);
            json.putOpt("body", body);
            json.putOpt("noBodyReason", noBodyReason);
        } catch (Exception e) {
            DebugLogger.error(TAG, "Failed to convert to json.", e);
        }
        return json;
    }
}
