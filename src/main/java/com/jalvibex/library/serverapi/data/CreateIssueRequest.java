package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.JsonSerializable;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A new issue: the report's fields, the device environment and the bundle that will follow.
 */
public class CreateIssueRequest implements JsonSerializable {
    /**
     * What started the report (a ReportingTriggerType value) and, for uploads from code, where.
     */
    public static class Source implements Serializable {
        public String type;
        public String origin;

        public Source() {
        }

        public Source(String type) {
            this.type = type;
        }
    }

    public String app_token;
    public String access_token;
    public String created_on;
    public String bundle_sha256;
    public long bundle_size;
    public Environment environment;
    public ArrayList<String> labels;
    public boolean has_jalvibex_error;
    public ArrayList<String> signatures;
    public String summary;
    public String description;
    public String severity;
    public String type;
    public String email;
    public Source source;
    public HashMap<String, Object> attributes;

    @Override
    public JSONObject toJsonObject() {
        return JsonFields.toJson(this);
    }

    public static CreateIssueRequest fromJsonObject(JSONObject json) {
        return JsonFields.fromJson(CreateIssueRequest.class, json);
    }

    public static CreateIssueRequest fromJsonString(String json) {
        return JsonFields.fromJsonString(CreateIssueRequest.class, json);
    }
}
