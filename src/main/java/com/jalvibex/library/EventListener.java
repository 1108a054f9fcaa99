package com.jalvibex.library;

/**
 * The value is untyped, so each implementation casts it according to the key.
 */
public interface EventListener {
    void onValue(String key, Object value);
}
