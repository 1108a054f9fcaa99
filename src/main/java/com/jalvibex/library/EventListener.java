/*
 * Callback that receives one keyed event, with an untyped value.
 */
package com.jalvibex.library;

public interface EventListener {
    void onEvent(String key, Object value);
}
