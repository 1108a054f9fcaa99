/*
 * Network event record that is read from and written to JSON. fromJson copies each field only when
 * its key is present, turning headers, attributes and timing into maps and the nested body object
 * into a FeedbackPayload. toJsonObject writes the same keys back and omits those whose values are
 * null.
 */
package com.jalvibex.library;

import java.util.HashMap;

import org.json.JSONObject;

public class NetworkEvent2 implements JsonSerializable {

    private static final String TAG = "w5";
    public String stage;
    public String requestType;
    public String initiator;
    public String url;
    public String method;
    public HashMap<String, String> headers;
    public FeedbackPayload body;
    public HashMap<String, Object> attributes;
    public HashMap<String, Object> timing;

    public static NetworkEvent2 fromJson(JSONObject json) {
        if (json == null) return null;

        try {
            NetworkEvent2 n = new NetworkEvent2();

            if (json.has("stage")) {
                n.stage = json.getString("stage");
            }

            if (json.has("requestType")) {
                n.requestType = json.getString("requestType");
            }

            if (json.has("initiator")) {
                n.initiator = json.getString("initiator");
            }

            if (json.has("url")) {
                n.url = json.getString("url");
            }

            if (json.has("method")) {
                n.method = json.getString("method");
            }

            if (json.has("headers")) {
                // toMapOrNull accepts an object or an array of key/value pairs; any other value
                // leaves the field null.
                n.headers = JsonUtils.toMapOrNull(json.get("headers"));
            }

            if (json.has("attributes")) {
                n.attributes = JsonUtils.toMapOrNull(json.get("attributes"));
            }

            if (json.has("timing")) {
                n.timing = JsonUtils.toMapOrNull(json.get("timing"));
            }

            // body must be a JSON object; otherwise getJSONObject throws, and after logging the
            // whole event comes back as null. Its size, body and noBodyReason keys are each
            // optional.
            if (json.has("body")) {
                FeedbackPayload p = new FeedbackPayload();
                JSONObject j = json.getJSONObject("body");
                if (j.has("size")) {
                    p.size = j.getInt("size");
                }

                if (j.has("body")) {
                    p.body = j.getString("body");
                }

                if (j.has("noBodyReason")) {
                    p.noBodyReason = j.getString("noBodyReason");
                }

                n.body = p;
            }

            return n;
        } catch (Exception e) {
            DebugLogger.error(TAG, "Failed to create network event from JSON object", e);
            return null;
        }
    }

    @Override
    public JSONObject toJsonObject() {
        // putOpt skips null values, so unset fields are left out rather than written as JSON null.
        // A failure part-way is logged, and the partly filled object is still returned.
        JSONObject json = new JSONObject();
        try {
            json.putOpt("stage", stage);
            json.putOpt("requestType", requestType);
            json.putOpt("initiator", initiator);
            json.putOpt("url", url);
            json.putOpt("method", method);
            if (body != null) json.putOpt("body", body.toJsonObject());
            if (attributes != null) json.putOpt("attributes", JsonUtils.toJsonObject2(attributes));
            if (headers != null) json.putOpt("headers", JsonUtils.toJsonObject2(headers));
            if (timing != null) json.putOpt("timing", JsonUtils.toJsonObject2(timing));
        } catch (Exception e) {
            DebugLogger.error(TAG, "Failed to convert to json.", e);
        }
        return json;
    }
}
