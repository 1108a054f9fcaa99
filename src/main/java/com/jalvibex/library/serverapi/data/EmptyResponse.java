package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.JsonFactory;
import com.jalvibex.library.JsonSerializable;

import org.json.JSONObject;

/**
 * A server answer that carries only its status.
 */
public class EmptyResponse implements JsonSerializable {
    public boolean ok;
    public Error error;

    public static final JsonFactory<EmptyResponse> FROM_JSON_CREATOR = new JsonFactory<EmptyResponse>() {
        @Override
        public EmptyResponse create(JSONObject json) {
            return JsonFields.fromJson(EmptyResponse.class, json);
        }
    };

    @Override
    public JSONObject toJsonObject() {
        return JsonFields.toJson(this);
    }
}
