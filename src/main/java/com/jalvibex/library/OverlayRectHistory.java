/*
 * Keeps an in-memory, ordered list of rectangle snapshots and appends a new snapshot only when the
 * rect or the flag value differs from the newest entry.
 */
package com.jalvibex.library;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

class OverlayRectHistory {
    private final List<RectSnapshot> entries = new ArrayList<RectSnapshot>();

    public OverlayRectHistory() {
    }

    public List<RectSnapshot> getEntries() {
        return entries;
    }

    public void addEntry(RectSnapshot snapshot) {
        entries.add(snapshot);
    }

    /**
     * Compares only against the newest entry, so an empty list always appends, and a rect that
     * returns to an earlier value is recorded again; getEntries hands out the live list itself.
     */
    public boolean addEntryIfChanged(long timestamp, Rect rect, int windowFlags) {
        RectSnapshot lastSnapshot = entries.size() == 0 ? null : entries.get(entries.size() - 1);

        if (lastSnapshot != null && lastSnapshot.value.equals(rect) && lastSnapshot.windowId == windowFlags) return false;
        else {
            addEntry(new RectSnapshot(timestamp, rect, windowFlags));
            return true;
        }
    }

    public void removeEntry(int pos) {
        entries.remove(pos);
    }
}
