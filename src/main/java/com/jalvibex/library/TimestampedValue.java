/*
 * Pairs a value with the time it was recorded, and can pick out the values whose time spans touch
 * a range.
 */
package com.jalvibex.library;

import java.util.ArrayList;
import java.util.List;

public class TimestampedValue<T> implements Timestamped {
    public final T value;
    public final long timestamp;

    public TimestampedValue(T value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    /**
     * Expects the list sorted by ascending timestamp. Walking from newest to oldest, each earlier
     * entry is kept when ComparisonUtils.overlaps accepts the span from its timestamp to the next
     * entry's, and the walk stops at the first span that misses and begins before startTimestamp,
     * so these values come newest first. The last entry has no successor, so it is tested as a
     * single instant, or appended without a test when inRangeOnly is true. An empty list gives an
     * empty result.
     */
    public static <T> List<T> filterInRange(List<? extends TimestampedValue<T>> list,
                                            long startTimestamp,
                                            long endTimestamp,
                                            boolean inRangeOnly) {
        List<T> result = new ArrayList<>();

        for (int i = list.size() - 1; i > 0; i--) {
            TimestampedValue<T> previousValue = list.get(i - 1);
            TimestampedValue<T> currentValue = list.get(i);

            if (ComparisonUtils.overlaps(previousValue.timestamp, currentValue.timestamp, startTimestamp, endTimestamp)) {
                result.add(previousValue.value);
            } else if (previousValue.timestamp < startTimestamp) {
                break;
            }
        }

        if (list.size() > 0) {
            TimestampedValue<T> lastValue = list.get(list.size() - 1);
            if (inRangeOnly || ComparisonUtils.overlaps(lastValue.timestamp, lastValue.timestamp, startTimestamp, endTimestamp)) {
                result.add(lastValue.value);
            }
        }

        return result;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "CoordinatesInfo{" +
                "Coordinates=" + value +
                ", Timestamp=" + timestamp +
                '}';
    }
}
