/*
 * Interface for items with a millisecond timestamp, plus helpers that drop the oldest entries from
 * a list or an OverlayRectHistory.
 */
package com.jalvibex.library;

import java.util.List;

interface Timestamped {
    long getTimestamp();

    class TimestampTrimmer {

        public static void trimOlderThan(List<? extends Timestamped> entries, long durationMs) {
            long now = System.currentTimeMillis();

            // Testing the second entry keeps the newest entry at or before the cutoff, and at
            // least one entry always remains. Example: timestamps 1, 5, 9 with cutoff 6 remove
            // only 1.
            while (entries.size() > 1 && entries.get(1).getTimestamp() < now - durationMs) {
                entries.remove(0);
            }
        }

        public static void trimOlderThan(OverlayRectHistory history, long durationMs) {
            long now = System.currentTimeMillis();
            while (history.getEntries().size() > 1 && history.getEntries().get(1).getTimestamp() < now - durationMs) {
                history.removeEntry(0);
            }
        }
    }
}
