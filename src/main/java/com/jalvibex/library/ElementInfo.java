/*
 * Converts a screen element's type label and bounding rectangle to and from JSON, where both keys
 * are optional and the rectangle is an object holding four integer edges. fromJson and
 * fromJsonArray parse, and toJsonObject writes the same shape back, so
 * {"type":"button","rect":{"left":10,"top":5,"right":50,"bottom":20}} round-trips to a Rect with
 * left 10, top 5, right 50 and bottom 20.
 */
package com.jalvibex.library;

import android.graphics.Rect;

import org.json.JSONArray;
import org.json.JSONObject;

public class ElementInfo implements JsonSerializable {
    //region Member variables

    private static final String TAG = "o0";
    public String type;
    public Rect rect;

    //endregion

    //region Public API

    public static ElementInfo fromJson(final JSONObject json) {
        if (null == json) {
            return null;
        }

        // A missing "type" or "rect" leaves that field null, but a rect lacking any of its four
        // edges, or holding a non-integer edge, throws, and the whole element is discarded as
        // null.
        try {
            ElementInfo info = new ElementInfo();
            if (json.has("type")) {
                info.type = json.getString("type");
            }
            if (json.has("rect")) {
                info.rect = new Rect();
                JSONObject r = json.getJSONObject("rect");
                info.rect.left = r.getInt("left");
                info.rect.right = r.getInt("right");
                info.rect.top = r.getInt("top");
                info.rect.bottom = r.getInt("bottom");
            }

            return info;
        } catch (Exception e) {
            LogHelper.Log2.w(json, new StringBuilder("Failed to parse json for: "), TAG, e);
            return null;
        }
    }

    /**
     * A null array fails on length() and an entry that is not a JSON object aborts the whole
     * conversion, both returning null; an object that fromJson rejects instead leaves a null slot
     * at its index.
     */
    public static ElementInfo[] fromJsonArray(final JSONArray data) {
        try {
            int size = data.length();
            ElementInfo[] infos = new ElementInfo[size];

            for (int i = 0; i < size; i++) {
                ElementInfo info = fromJson(data.getJSONObject(i));
                infos[i] = info;
            }

            return infos;
        } catch (Exception e) {
            Logger.error(TAG, "Failed to convert json data to ElementInfo[]", e);
        }

        return null;
    }

    //endregion

    //region JsonSerializable implementation

    @Override
    public JSONObject toJsonObject() {
        JSONObject result = new JSONObject();

        try {
            // putOpt skips a null type and a null rect is left out, so the output carries only the
            // fields that are set.
            result.putOpt("type", type);

            if (rect != null) {
                JSONObject r = new JSONObject();
                r.put("left", rect.left);
                r.put("right", rect.right);
                r.put("top", rect.top);
                r.put("bottom", rect.bottom);

                result.put("rect", r);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed to convert to json.", e);
        }

        return result;
    }

    //endregion
}
