package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * A named event with optional parameters (user events and the SDK's own app events).
 */
public class GeneralEvent extends Event {
    public String name;
    public HashMap<String, Object> params;

    public GeneralEvent() {
        super();
    }

    public GeneralEvent(long timestamp) {
        super(timestamp);
    }

    public GeneralEvent withName(String name) {
        this.name = name;
        return this;
    }

    public GeneralEvent withParams(HashMap<String, Object> params) {
        this.params = params;
        return this;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = super.toJsonObject();
        try {
            json.put("name", name);
            if (params != null) {
                json.put("params", JsonUtils.toJsonObject2(params));
            }
        } catch (JSONException ignored) {
        }
        return json;
    }
}
