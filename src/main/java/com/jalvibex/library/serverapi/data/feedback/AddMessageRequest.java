package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.JsonSerializable;
import com.jalvibex.library.serverapi.data.Environment;
import com.jalvibex.library.serverapi.data.JsonFields;

import org.json.JSONObject;

/**
 * Sends a user's feedback message with its author and device.
 */
public class AddMessageRequest implements JsonSerializable {
    public Environment environment;
    public User user;
    public InitialMessage message;

    @Override
    public JSONObject toJsonObject() {
        return JsonFields.toJson(this);
    }
}
