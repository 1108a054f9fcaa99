package com.jalvibex.library;

import org.json.JSONObject;

/**
 * An interface for creating JsonSerializable instances from JSONObject instance.
 *
 */

public interface JsonFactory<T extends JsonSerializable> {

    /**
     * Builds an instance from the given JSON object.
     */
    T create(JSONObject json);

}
