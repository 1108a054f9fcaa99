package com.jalvibex.library.data;

import com.jalvibex.library.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What identifies the device the stored ids were made on; a change means the app's data moved
 * to another device and the ids are made anew.
 */
public class DeviceIdentity implements JsonSerializable {
    public final String manufacturer;
    public final String model;
    public final String androidId;

    public DeviceIdentity(String manufacturer, String model, String androidId) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.androidId = androidId;
    }

    public static DeviceIdentity fromJsonObject(JSONObject json) {
        if (json == null) {
            return null;
        }
        return new DeviceIdentity(json.optString("manufacturer", null), json.optString("model", null),
                json.optString("android_id", null));
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("manufacturer", manufacturer);
            json.put("model", model);
            json.put("android_id", androidId);
        } catch (JSONException ignored) {
        }
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DeviceIdentity)) {
            return false;
        }
        DeviceIdentity other = (DeviceIdentity) o;
        return java.util.Objects.equals(manufacturer, other.manufacturer)
                && java.util.Objects.equals(model, other.model)
                && java.util.Objects.equals(androidId, other.androidId);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(manufacturer, model, androidId);
    }
}
