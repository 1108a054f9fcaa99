package com.jalvibex.library.lifecycle;

/**
 * Set by the app (JalvibexInternal.setLifecycleEventsListener) to hear the SDK's lifecycle events.
 */
public interface LifecycleEventListener {
    void onEvent(LifecycleEventTypes event);
}
