/*
 * A serializable tree of view descriptions, converted to and from JSON with org.json. toJson
 * writes each non-null field under a snake_case key, recurses into subitems and writes JSON null
 * for null children. fromJson reads the same keys back: it rebuilds bounds, copies options through
 * JsonUtils.toJsonCompatible and recurses into child objects. Fields are filled through the
 * setters or by fromJson, and toJson reads them directly.
 */
package com.jalvibex.library;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewNode implements Serializable {
    private static final String TAG = "m5";

    private String id;
    private String className;
    private String baseClassName;
    private ViewBounds bounds;
    private ViewNode[] subitems;
    /**
     * In fromJson, only values that JsonUtils.toJsonCompatible turns into non-null objects are
     * kept here.
     */
    private HashMap<String, Object> options;
    private boolean flagged = false;

    public void setOptions(HashMap<String, Object> options) {
        this.options = options;
    }

    public void setBaseClassName(String baseClassName) {
        this.baseClassName = baseClassName;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setBounds(ViewBounds bounds) {
        this.bounds = bounds;
    }

    public void setSubitems(ViewNode[] subitems) {
        this.subitems = subitems;
    }

    /**
     * Throws NullPointerException before the try if viewNode is null. Inside the try, any failure
     * returns the object built so far.
     */
    public static JSONObject toJson(ViewNode viewNode) {
        JSONObject obj = new JSONObject();
        try {
            // putOpt skips null values, so an unset field gives no key at all rather than a JSON
            // null.
            obj.putOpt("id", viewNode.id);
            obj.putOpt("class_name", viewNode.className);
            obj.putOpt("base_class_name", viewNode.baseClassName);

            if (viewNode.options != null) {
                obj.putOpt("options", new JSONObject(viewNode.options));
            }

            if (viewNode.bounds != null) {
                JSONArray boundsArray = new JSONArray();
                // Written at fixed indices 0 to 3 in the order left, top, right, bottom.
                boundsArray.put(0, viewNode.bounds.left);
                boundsArray.put(1, viewNode.bounds.top);
                boundsArray.put(2, viewNode.bounds.right);
                boundsArray.put(3, viewNode.bounds.bottom);
                obj.putOpt("bounds", boundsArray);
            }

            if (viewNode.subitems != null) {
                JSONArray subitemsArray = new JSONArray();

                for (ViewNode subitem : viewNode.subitems) {
                    // Null children are written as JSONObject.NULL so array positions stay
                    // aligned; fromJson reads them back as null entries.
                    subitemsArray.put(subitem != null ? ViewNode.toJson(subitem) : JSONObject.NULL);
                }

                obj.putOpt("subitems", subitemsArray);
            }
        } catch (Exception ex) {
            // do nothing
        }

        return obj;
    }

    /**
     * Returns null when the text does not parse as a JSON object; otherwise it hands the parsed
     * object to the overload below.
     */
    public static ViewNode fromJson(String json) {
        JSONObject obj = null;

        try {
            obj = new JSONObject(json);
        } catch (Exception ex) {
            return null;
        }

        return fromJson(obj);
    }

    /**
     * Missing id and class-name keys become empty strings through optString rather than null, so a
     * node read here never has those fields null.
     */
    public static ViewNode fromJson(JSONObject object) {
        ViewNode node = new ViewNode();
        node.setId(object.optString("id"));
        node.setClassName(object.optString("class_name"));
        node.setBaseClassName(object.optString("base_class_name"));

        JSONArray boundsArray = object.optJSONArray("bounds");
        if (boundsArray != null) {
            // optInt gives 0 for missing or non-numeric entries. Indices 2 and 3 are added to left
            // and top, so [10, 20, 30, 40] gives right 40 and bottom 60.
            int left = boundsArray.optInt(0);
            int top = boundsArray.optInt(1);
            int right = left + boundsArray.optInt(2);
            int bottom = top + boundsArray.optInt(3);

            node.setBounds(new ViewBounds(left, top, right, bottom));
        }

        JSONObject optionsObject = object.optJSONObject("options");
        if (optionsObject != null) {
            HashMap<String, Object> optionsTempDictionary = new HashMap<>();

            Iterator<String> keys = optionsObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();

                try {
                    // A value that toJsonCompatible returns as null is dropped; a JSONException
                    // for one key is logged and skips only that key.
                    Object value = JsonUtils.toJsonCompatible(optionsObject.opt(key));
                    if (value != null) {
                        optionsTempDictionary.put(key, value);
                    }
                } catch (JSONException ex) {
                    DebugLogger.logError(TAG, "Failed to make value for key '" + key + "' serializable. Exception: " + ex.getMessage(), true);
                }
            }

            node.setOptions(optionsTempDictionary);
        }

        JSONArray subitemsArray = object.optJSONArray("subitems");
        if (subitemsArray != null) {
            // The array keeps the JSON length; entries that are not objects, including JSON null,
            // stay null.
            ViewNode[] subitems = new ViewNode[subitemsArray.length()];

            for (int i = 0; i < subitems.length; ++i) {
                JSONObject subitemObject = subitemsArray.optJSONObject(i);
                if (subitemObject != null) {
                    subitems[i] = ViewNode.fromJson(subitemObject);
                }
            }

            node.setSubitems(subitems);
        }

        return node;
    }
}
