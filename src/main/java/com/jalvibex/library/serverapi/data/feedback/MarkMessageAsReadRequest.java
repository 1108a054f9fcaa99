package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.JsonSerializable;
import com.jalvibex.library.serverapi.data.JsonFields;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Tells the server which messages the user has read.
 */
public class MarkMessageAsReadRequest implements JsonSerializable {
    public ArrayList<String> ids;

    @Override
    public JSONObject toJsonObject() {
        return JsonFields.toJson(this);
    }
}
