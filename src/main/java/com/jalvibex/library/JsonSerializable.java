/*
 * Lets a type render itself as an org.json JSONObject.
 */
package com.jalvibex.library;

import org.json.JSONObject;

public interface JsonSerializable {
    JSONObject toJsonObject();
}
