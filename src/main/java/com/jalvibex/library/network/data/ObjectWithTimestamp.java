package com.jalvibex.library.network.data;

import java.util.Iterator;
import java.util.Map;

/**
 * A value with the time it was stored, so stale map entries can be pruned.
 */
public class ObjectWithTimestamp<T> {
    public final long Timestamp;
    public final T Object;

    public ObjectWithTimestamp(long timestamp, T object) {
        Timestamp = timestamp;
        Object = object;
    }

    /**
     * Removes the entries stored more than maxAgeMs ago.
     */
    public static <T> void removeOldValuesFromMap(Map<String, ObjectWithTimestamp<T>> map, long maxAgeMs) {
        long oldest = System.currentTimeMillis() - maxAgeMs;
        Iterator<Map.Entry<String, ObjectWithTimestamp<T>>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            ObjectWithTimestamp<T> value = it.next().getValue();
            if (value == null || value.Timestamp < oldest) {
                it.remove();
            }
        }
    }
}
