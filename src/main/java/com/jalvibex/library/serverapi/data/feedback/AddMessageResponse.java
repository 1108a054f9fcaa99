package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.JsonFactory;
import com.jalvibex.library.JsonSerializable;
import com.jalvibex.library.serverapi.data.Error;
import com.jalvibex.library.serverapi.data.JsonFields;

import org.json.JSONObject;

/**
 * The server's answer to a sent message: the message as stored.
 */
public class AddMessageResponse implements JsonSerializable {
    public boolean ok;
    public Error error;
    public ReceivedMessage result;

    public static final JsonFactory<AddMessageResponse> FROM_JSON_CREATOR = new JsonFactory<AddMessageResponse>() {
        @Override
        public AddMessageResponse create(JSONObject json) {
            return JsonFields.fromJson(AddMessageResponse.class, json);
        }
    };

    @Override
    public JSONObject toJsonObject() {
        return JsonFields.toJson(this);
    }
}
