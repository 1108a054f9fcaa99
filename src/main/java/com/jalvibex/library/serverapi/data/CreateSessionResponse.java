package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.JsonSerializable;

import org.json.JSONObject;

/**
 * The server's answer to a session request: an access token, or an error. Also stored as the
 * last session state (an invalid token marks the SDK as stopped for that token).
 */
public class CreateSessionResponse implements JsonSerializable {
    public static class Result {
        public String access_token;
        public boolean isInvalid;
    }

    public boolean ok;
    public Error error;
    public Result result;

    public CreateSessionResponse withError(Error error) {
        this.error = error;
        return this;
    }

    public CreateSessionResponse withIsInvalid(boolean isInvalid) {
        if (result == null) {
            result = new Result();
        }
        result.isInvalid = isInvalid;
        return this;
    }

    @Override
    public JSONObject toJsonObject() {
        return JsonFields.toJson(this);
    }

    public static CreateSessionResponse fromJsonObject(JSONObject json) {
        return JsonFields.fromJson(CreateSessionResponse.class, json);
    }

    public static CreateSessionResponse fromJsonString(String json) {
        return JsonFields.fromJsonString(CreateSessionResponse.class, json);
    }
}
