package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.JsonFactory;
import com.jalvibex.library.JsonSerializable;
import com.jalvibex.library.serverapi.data.Error;
import com.jalvibex.library.serverapi.data.JsonFields;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A page of feedback messages and the greeting to show first.
 */
public class GetMessagesResponse implements JsonSerializable {
    public static class Data {
        public ArrayList<ReceivedMessage> messages = new ArrayList<>();
        public String greeting;
    }

    public boolean ok;
    public Error error;
    public Data result;

    public static final JsonFactory<GetMessagesResponse> FROM_JSON_CREATOR = new JsonFactory<GetMessagesResponse>() {
        @Override
        public GetMessagesResponse create(JSONObject json) {
            return JsonFields.fromJson(GetMessagesResponse.class, json);
        }
    };

    @Override
    public JSONObject toJsonObject() {
        return JsonFields.toJson(this);
    }
}
