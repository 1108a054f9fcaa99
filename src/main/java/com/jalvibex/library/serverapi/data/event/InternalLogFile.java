package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.JsonSerializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The SDK's internal log as written into a bundle.
 */
public class InternalLogFile implements JsonSerializable {
    public int version;
    public ArrayList<InternalLogEvent> logs;

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("version", version);
            JSONArray array = new JSONArray();
            if (logs != null) {
                for (InternalLogEvent log : logs) {
                    array.put(log.toJsonObject());
                }
            }
            json.put("logs", array);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
