/*
 * Stores network events through EventBatchStore and exports them for an issue under the label
 * "events", passing the issue's own events to a NetworkEventMerger and no result filter.
 */
package com.jalvibex.library;

import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.io.IOException;
import java.util.List;

class NetworkCollector extends EventBatchStore<NetworkEvent> {
    private static final String TAG = "p2";

    public NetworkCollector() {
        super(TAG);
    }

    public void sendNetworkEvents(List<String> fragments, long endTimeMs, String issueId, List<NetworkEvent> issueEvents) throws IOException {
        exportEventsWithHooks(fragments, endTimeMs, issueId, "events", 1, new NetworkEventMerger(issueEvents), null);
    }
}
