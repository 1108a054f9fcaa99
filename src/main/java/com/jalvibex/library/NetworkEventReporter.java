/*
 * Turns staged network messages into NetworkEvent objects and posts them to the EventDispatcher
 * singleton: "start" becomes Before, "complete" becomes Complete, "timing" is ignored and any
 * other stage becomes Errors. A shared cache maps each request id to the last stage seen and when
 * it was stored. The cache decides whether a Before event must be synthesized and whether a
 * complete counts as a supplement. The cache is touched only while its own lock is held, and it is
 * pruned on every complete or error. URLs that NetworkFilter.isNotDataUri rejects are dropped
 * before any stage is handled.
 */
package com.jalvibex.library;

import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.network.data.ObjectWithTimestamp;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.util.HashMap;

public class NetworkEventReporter {
    /**
     * Request id mapped to the last stage string and the wall-clock time it was recorded. Every
     * access synchronizes on this map.
     */
    private final HashMap<String, ObjectWithTimestamp<String>> cache = new HashMap<>();

    /**
     * Records the stage but does not prune the cache. The Before event carries the request headers
     * plus the body size, body and no-body reason when a body is present.
     */
    private void reportStart(String requestId, NetworkEvent2 wrapper) {
        synchronized (cache) {
            cache.put(requestId, new ObjectWithTimestamp<>(System.currentTimeMillis(), wrapper.stage));
        }

        NetworkEvent event = new NetworkEvent(requestId, NetworkEventType.Before.toString());
        event.url = wrapper.url;
        event.method = wrapper.method;
        event.custom = new NetworkEventGeneralCustom(wrapper.headers);

        if (wrapper.body != null) {
            event.setSize(wrapper.body.size);
            event.custom.body = wrapper.body.body;
            event.custom.no_body_reason = wrapper.body.noBodyReason;
        }

        EventDispatcher.getInstance().postNetworkEvent(event);
    }

    private void reportComplete(String requestId, NetworkEvent2 wrapper) {
        // This is true only when a complete was already recorded for this id and this message
        // carries a body. A repeated complete without a body is dropped entirely.
        boolean isSupplement;
        synchronized (cache) {
            // Posts a bare Before first if no stage was ever recorded for this id. It does not
            // write to the cache; the put below is what marks the id as seen.
            reportBeforeIfAbsent(requestId, wrapper);

            if (cache.containsKey(requestId)) {
                ObjectWithTimestamp<String> value = cache.get(requestId);
                if (value != null && value.Object.equals("complete")) {
                    if (wrapper.body == null) {
                        // Leaving here releases the lock and posts nothing, so a duplicate
                        // bodiless complete is silent.
                        return;
                    } else {
                        isSupplement = true;
                    }
                } else {
                    isSupplement = false;
                }
            } else {
                isSupplement = false;
            }

            cache.put(requestId, new ObjectWithTimestamp<>(System.currentTimeMillis(), wrapper.stage));
            // The age limit is 6 × 60 × 60 × 1000 = 21,600,000 ms, six hours. The pruning runs
            // after the put, so the entry just written has a fresh time.
            ObjectWithTimestamp.removeOldValuesFromMap(cache, 6 * 60 * 60 * 1000L);
        }

        NetworkEvent event = new NetworkEvent(requestId, NetworkEventType.Complete.toString());
        event.url = wrapper.url;
        event.method = wrapper.method;
        event.custom = new NetworkEventGeneralCustom(wrapper.headers);

        if (wrapper.body != null) {
            event.setSize(wrapper.body.size);
            event.custom.body = wrapper.body.body;
            event.custom.no_body_reason = wrapper.body.noBodyReason;
        }

        event.isSupplement = isSupplement;

        if (wrapper.attributes != null) {
            // The status is used only when it was boxed as an Integer; a Long or Double value
            // leaves event.status unset.
            Object status = wrapper.attributes.get("status");
            if (status instanceof Integer) {
                event.status = (Integer) status;
            }
        }

        EventDispatcher.getInstance().postNetworkEvent(event);
    }

    /**
     * Handles every stage other than start, timing and complete. Unlike the complete path,
     * repeated errors are never suppressed.
     */
    private void reportError(String requestId, NetworkEvent2 wrapper) {
        synchronized (cache) {
            reportBeforeIfAbsent(requestId, wrapper);

            cache.put(requestId, new ObjectWithTimestamp<>(System.currentTimeMillis(), wrapper.stage));
            ObjectWithTimestamp.removeOldValuesFromMap(cache, 6 * 60 * 60 * 1000L);
        }

        NetworkEvent event = new NetworkEvent(requestId, NetworkEventType.Errors.toString());
        event.url = wrapper.url;
        event.method = wrapper.method;
        event.custom = new NetworkEventGeneralCustom(wrapper.headers);

        if (wrapper.body != null) {
            event.setSize(wrapper.body.size);
            event.custom.body = wrapper.body.body;
            event.custom.no_body_reason = wrapper.body.noBodyReason;
        }

        if (wrapper.attributes != null) {
            Object status = wrapper.attributes.get("status");
            if (status instanceof Integer) {
                event.status = (Integer) status;
            }
            // The statusText attribute becomes the error text only when it is a String.
            Object error = wrapper.attributes.get("statusText");
            if (error instanceof String) {
                event.error = (String) error;
            }
        }
        EventDispatcher.getInstance().postNetworkEvent(event);
    }

    /**
     * Must run with the cache lock held. The synthesized Before has no headers or body. Its
     * timestamp is timeOrigin + startTime when both are Doubles, truncated toward zero: for
     * example, 1000.0 + 250.7 gives 1250. Otherwise the event keeps the timestamp NetworkEvent
     * gave it.
     */
    private void reportBeforeIfAbsent(String requestId, NetworkEvent2 wrapper) {
        if (!cache.containsKey(requestId)) {
            NetworkEvent event = new NetworkEvent(requestId, NetworkEventType.Before.toString());
            event.url = wrapper.url;
            event.method = wrapper.method;

            if (wrapper.timing != null) {
                Object timeOrigin = wrapper.timing.get("timeOrigin");
                Object startTime = wrapper.timing.get("startTime");
                if (timeOrigin instanceof Double && startTime instanceof Double) {
                    event.timestamp = (long) ((double) timeOrigin + (double) startTime);
                }
            }

            EventDispatcher.getInstance().postNetworkEvent(event);
        }
    }

    public void dispatch(String requestId, NetworkEvent2 wrapper) {
        if (!NetworkFilter.isNotDataUri(wrapper.url)) {
            return;
        }

        // The stage is compared with equals, so a null stage throws NullPointerException.
        if (wrapper.stage.equals("start")) {
            reportStart(requestId, wrapper);
        } else if (wrapper.stage.equals("timing")) {
            // skip
        } else if (wrapper.stage.equals("complete")) {
            reportComplete(requestId, wrapper);
        } else {
            reportError(requestId, wrapper);
        }
    }
}
