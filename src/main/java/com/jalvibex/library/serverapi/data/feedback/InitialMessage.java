package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.JsonFactory;
import com.jalvibex.library.JsonSerializable;
import com.jalvibex.library.serverapi.data.JsonFields;

import org.json.JSONObject;

/**
 * A message the user wrote that the server has not accepted yet; local_id tells it apart until
 * then.
 */
public class InitialMessage implements Message, JsonSerializable {
    public String local_id;
    public String text;
    public MessageType type = MessageType.User;
    public long created_on = System.currentTimeMillis();

    public static final JsonFactory<InitialMessage> FROM_JSON_CREATOR = new JsonFactory<InitialMessage>() {
        @Override
        public InitialMessage create(JSONObject json) {
            return JsonFields.fromJson(InitialMessage.class, json);
        }
    };

    public InitialMessage() {
    }

    public InitialMessage(String text) {
        this.text = text;
    }

    @Override
    public String getId() {
        return local_id;
    }

    @Override
    public JSONObject toJsonObject() {
        return JsonFields.toJson(this);
    }
}
