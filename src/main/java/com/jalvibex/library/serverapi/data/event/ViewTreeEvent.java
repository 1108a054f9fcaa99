package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.ViewNode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view tree of the screen at one moment: the platform's views and, when a host framework
 * reports its own, that tree too.
 */
public class ViewTreeEvent extends Event {
    public ViewNode nativeViewTree;
    public ViewNode managedViewTree;

    public ViewTreeEvent(long timestamp) {
        super(timestamp);
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = super.toJsonObject();
        try {
            if (nativeViewTree != null) {
                json.put("native_view_tree", ViewNode.toJson(nativeViewTree));
            }
            if (managedViewTree != null) {
                json.put("managed_view_tree", ViewNode.toJson(managedViewTree));
            }
        } catch (JSONException ignored) {
        }
        return json;
    }
}
