package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.JsonSerializable;

import org.json.JSONObject;

/**
 * Opens a session for the app token, describing the device and app.
 */
public class CreateSessionRequest implements JsonSerializable {
    public String app_token;
    public String access_token;
    public Environment environment;

    @Override
    public JSONObject toJsonObject() {
        return JsonFields.toJson(this);
    }
}
