package com.jalvibex.library;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards every event to a list of event listeners.
 *
 */

public class CompositeEventListener implements EventListener {

    /**
     * A private copy, so later changes to the caller's list do not change who receives events.
     */
    private final List<EventListener> listeners = new ArrayList<EventListener>();

    /**
     * Default Ctor.
     * @param targets collection of event listeners to use. Not null.
     */
    public CompositeEventListener(List<EventListener> targets) {

        this.listeners.addAll(targets);
    }

    /**
     * Passes the event to all listeners.
     * @param event Event which occurs.
     * @param data Data to provide detailed information for an event.
     */
    @Override
    public void onEvent(String event, Object data) {

        // Listeners are called in list order on the caller's thread; an exception stops delivery
        // to the rest.
        for (EventListener listener : listeners)
        {
            listener.onEvent(event, data);
        }
    }
}
