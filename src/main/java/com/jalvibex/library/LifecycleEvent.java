/*
 * Names of activity and application lifecycle events, each of which can be turned into a
 * GeneralEvent named after the constant. toEvent attaches a class name, and toChangeEvent attaches
 * the orientation values from before and after a change.
 */
package com.jalvibex.library;

import com.jalvibex.library.serverapi.data.event.GeneralEvent;

import java.util.HashMap;

public enum LifecycleEvent {

    ActivityCreated,
    ActivityStarted,
    ActivityResumed,
    ActivityPaused,
    ActivityStopped,
    ActivityDestroyed,
    ActivitySaveInstanceState,
    UIApplicationDidEnterBackgroundNotification,
    UIApplicationDidBecomeActiveNotification,
    UIApplicationStatusBarOrientationUserInfoKey,
    UIApplicationDidReceiveMemoryWarningNotification,
    UIApplicationSignificantTimeChangeNotification,
    ;


    public GeneralEvent toEvent(String className, long timestamp) {
        // With no toString override, the event name equals the constant's name, e.g.
        // "ActivityResumed".
        GeneralEvent event = new GeneralEvent(timestamp).withName(this.toString());
        event.params = new HashMap<String, Object>();
        event.params.put("name", className);
        return event;
    }

    public GeneralEvent toChangeEvent(DeviceOrientation preOrientation,
                                      DeviceOrientation current, long timestamp) {
        GeneralEvent event = new GeneralEvent(timestamp).withName(this.toString());
        event.params = new HashMap<String, Object>(2);
        // Stores the getValue() results of both orientations under prev and current, so both
        // arguments must be non-null.
        event.params.put("prev", preOrientation.getValue());
        event.params.put("current", current.getValue());
        return event;
    }
}
