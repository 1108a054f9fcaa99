package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.JsonFactory;
import com.jalvibex.library.JsonSerializable;
import com.jalvibex.library.serverapi.data.Environment;
import com.jalvibex.library.serverapi.data.JsonFields;

import org.json.JSONObject;

/**
 * A message the server holds: a developer's answer or an accepted user message.
 */
public class ReceivedMessage implements Message, JsonSerializable {
    public enum Status {
        Unread,
        Read
    }

    public String _id;
    public String text;
    public MessageType type;
    public Status status = Status.Unread;
    public long received_on;
    public User created_by;
    public Environment environment;
    public boolean isSynthetic;
    public Boolean isVersionChanged;
    public String versionChangedFrom;

    public static final JsonFactory<ReceivedMessage> FROM_JSON_CREATOR = new JsonFactory<ReceivedMessage>() {
        @Override
        public ReceivedMessage create(JSONObject json) {
            return JsonFields.fromJson(ReceivedMessage.class, json);
        }
    };

    @Override
    public String getId() {
        return _id;
    }

    @Override
    public JSONObject toJsonObject() {
        return JsonFields.toJson(this);
    }
}
