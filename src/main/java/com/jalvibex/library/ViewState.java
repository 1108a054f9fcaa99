/*
 * Carries how much of the screen secure areas cover, with their rectangles, plus per-view tracking
 * fields. resetState clears the view reference, count and dirty flag; clearAll does the same and
 * also empties the per-view flag map.
 */
package com.jalvibex.library;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.WeakHashMap;

public final class ViewState {
    /** How much of the screen the secure areas cover. */
    public enum State {
        None,
        Rects,
        WholeScreen
    }

    public State coverage;
    public List<RectSnapshot> areas;

    /**
     * Held weakly so this state does not keep the view alive.
     */
    private WeakReference<View> view;
    public int count;
    public boolean dirty;
    public float lastX;
    public float lastY;
    /**
     * Entries disappear once their view key is garbage collected.
     */
    private final WeakHashMap<View, Boolean> viewFlags = new WeakHashMap<>();

    public ViewState() {}

    public ViewState(State coverage, List<RectSnapshot> areas) {
        this.coverage = coverage;
        this.areas = areas;
    }

    public void clearAll() {
        resetState();
        viewFlags.clear();
        view = null;
    }

    public void resetState() {
        view = null;
        count = 0;
        dirty = false;
    }
}
