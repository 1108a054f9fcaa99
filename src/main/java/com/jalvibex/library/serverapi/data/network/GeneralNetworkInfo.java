package com.jalvibex.library.serverapi.data.network;

import com.jalvibex.library.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * The network the device is on; subclasses add the Wi-Fi or cellular details.
 */
public class GeneralNetworkInfo implements Serializable, JsonSerializable {
    public NetworkStatus Type;

    public GeneralNetworkInfo(NetworkStatus type) {
        Type = type;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            putFields(json);
        } catch (JSONException e) {
            // Fields that fail to convert are left out.
        }
        return json;
    }

    protected void putFields(JSONObject json) throws JSONException {
        json.putOpt("type", Type == null ? null : Type.toString());
    }
}
