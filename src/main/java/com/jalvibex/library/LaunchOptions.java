package com.jalvibex.library;

import java.util.HashMap;

/**
 * Launch options as a typed object; they are the same name/value pairs as the map form of
 * launch.
 */
public class LaunchOptions extends HashMap<String, Object> {

    public HashMap<String, Object> toMap() {
        return new HashMap<>(this);
    }
}
