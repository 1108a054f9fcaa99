package com.jalvibex.library.network.data;

import com.jalvibex.library.JsonSerializable;
import com.jalvibex.library.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The "custom" part of a network event: headers, body (or why there is none) and error details.
 */
public class NetworkEventGeneralCustom implements Serializable, JsonSerializable {
    public Map<String, Object> headers;
    public String body;
    public String no_body_reason;
    public long size;
    /**
     * A String, a Map or a WebViewErrorInfo.
     */
    public Object error;

    public NetworkEventGeneralCustom() {
    }

    public NetworkEventGeneralCustom(Map<String, ?> headers) {
        this.headers = headers == null ? null : new HashMap<String, Object>(headers);
    }

    /**
     * A null body info leaves the fields as they are.
     */
    public void setBodyInfo(BodyInfo bodyInfo) {
        if (bodyInfo == null) {
            return;
        }

        body = bodyInfo.Body;
        no_body_reason = bodyInfo.Reason == null ? null : bodyInfo.Reason.name();
        size = bodyInfo.Size;
    }

    public void setError(Object error) {
        this.error = error;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            if (headers != null) json.put("headers", JsonUtils.toJsonObject2(headers));
            json.putOpt("body", body);
            json.putOpt("no_body_reason", no_body_reason);
            json.put("size", size);
            if (error instanceof JsonSerializable) {
                json.put("error", ((JsonSerializable) error).toJsonObject());
            } else if (error != null) {
                json.put("error", JsonUtils.toJsonValue(error));
            }
        } catch (JSONException e) {
            // Fields that fail to convert are left out.
        }
        return json;
    }
}
