package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.JsonSerializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

/**
 * A named series of trace values with the type the server shows them as.
 */
public class Trace implements Serializable, JsonSerializable {
    public enum Type {
        String("string"),
        Bool("bool"),
        Number("number");

        private final java.lang.String wireName;

        Type(java.lang.String wireName) {
            this.wireName = wireName;
        }

        @Override
        public java.lang.String toString() {
            return wireName;
        }
    }

    public String name;
    public String type;
    public List<TraceEvent> events;

    public Trace withName(String name) {
        this.name = name;
        return this;
    }

    public Trace withType(String type) {
        this.type = type;
        return this;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("type", type);
            JSONArray array = new JSONArray();
            if (events != null) {
                for (TraceEvent event : events) {
                    array.put(event.toJsonObject());
                }
            }
            json.put("events", array);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
