package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.JsonSerializable;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The server's answer to a new issue: the address the bundle is to be uploaded to.
 */
public class CreateIssueResponse implements Serializable, JsonSerializable {
    public static class Result implements Serializable {
        public String endpoint;
    }

    public boolean ok;
    public Error error;
    public Result result;

    @Override
    public JSONObject toJsonObject() {
        return JsonFields.toJson(this);
    }

    public static CreateIssueResponse fromJsonObject(JSONObject json) {
        return JsonFields.fromJson(CreateIssueResponse.class, json);
    }

    public static CreateIssueResponse fromJsonString(String json) {
        return JsonFields.fromJsonString(CreateIssueResponse.class, json);
    }
}
