package com.jalvibex.library.serverapi.data.event;

import android.view.MotionEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One touch sample of one pointer: where it is in frame pixels, how hard and how wide it presses,
 * and with what tool.
 */
public class TouchEvent extends Event {
    public enum Type {
        Begin,
        Move,
        End
    }

    /** Tool codes written to the report. */
    public static final int TOOL_UNKNOWN = 0;
    public static final int TOOL_FINGER = 1;
    public static final int TOOL_STYLUS = 2;
    public static final int TOOL_MOUSE = 3;
    public static final int TOOL_ERASER = 4;

    public String type;
    public String id;
    public int x;
    public int y;
    public int tool;
    public float force;
    public float majorRadius;
    public float minorRadius;

    public TouchEvent(long timestamp) {
        super(timestamp);
    }

    public static int getTool(int androidToolType) {
        switch (androidToolType) {
            case MotionEvent.TOOL_TYPE_FINGER:
                return TOOL_FINGER;
            case MotionEvent.TOOL_TYPE_STYLUS:
                return TOOL_STYLUS;
            case MotionEvent.TOOL_TYPE_MOUSE:
                return TOOL_MOUSE;
            case MotionEvent.TOOL_TYPE_ERASER:
                return TOOL_ERASER;
            default:
                return TOOL_UNKNOWN;
        }
    }

    public void setTool(int androidToolType) {
        this.tool = getTool(androidToolType);
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = super.toJsonObject();
        try {
            json.putOpt("type", type);
            json.putOpt("id", id);
            json.put("x", x);
            json.put("y", y);
            json.put("tool", tool);
            json.put("force", (double) force);
            json.put("major_radius", (double) majorRadius);
            json.put("minor_radius", (double) minorRadius);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
