/*
 * Replaces network events with earlier recorded events that share their id, so that the custom
 * data survives.
 */
package com.jalvibex.library;

import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NetworkEventMerger implements ValueProcessor<NetworkEvent> {
    private final HashMap<String, List<NetworkEvent>> eventsById = new HashMap();

    public NetworkEventMerger(List<NetworkEvent> networkEvents) {
        // Groups events by id, keeping input order within each id; a null list leaves the map
        // empty.
        if (networkEvents != null) {
            for (NetworkEvent networkEvent : networkEvents) {
                List<NetworkEvent> networkEvents2 = (List) this.eventsById.get(networkEvent.id);
                if (networkEvents2 == null) {
                    networkEvents2 = new ArrayList();
                }
                networkEvents2.add(networkEvent);
                this.eventsById.put(networkEvent.id, networkEvents2);
            }
        }
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public NetworkEvent transform(NetworkEvent value) {
        // Returns the first recorded event with the same id, custom data that is not null and an
        // equal type, after giving it the incoming timestamp (the stored event is changed).
        // Otherwise the input is returned.
        List<NetworkEvent> networkEvents = (List) this.eventsById.get(value.id);
        if (networkEvents == null) {
            return value;
        }
        for (NetworkEvent networkEvent : networkEvents) {
            if (!(networkEvent == null || networkEvent.custom == null || !value.type.equals(networkEvent.type))) {
                networkEvent.timestamp = value.timestamp;
                return networkEvent;
            }
        }
        return value;
    }
}
