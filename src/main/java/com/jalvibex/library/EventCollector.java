/*
 * Passes each added event through process, drops it when the result is null, and keeps the
 * survivors in insertion order in a list that getEvents returns directly.
 */
package com.jalvibex.library;

import com.jalvibex.library.serverapi.data.event.Event;

import java.util.ArrayList;
import java.util.List;

public class EventCollector<T extends Event> extends ProcessingStage<T> {
    private final List<T> events = new ArrayList<>();

    @Override
    public void add(T event) {
        event = process(event);

        if (event == null) {
            return;
        }

        events.add(event);
    }

    public List<T> getEvents() {
        return events;
    }
}
