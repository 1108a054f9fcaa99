package com.jalvibex.library;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

final class ViewState {
    private WeakReference<View> view;
    public int count;
    public boolean dirty;
    public float lastX;
    public float lastY;
    /**
     * Weak keys let views be collected without clearing this map. Only clearAll empties it.
     */
    private final WeakHashMap<View, Boolean> viewFlags = new WeakHashMap<>();

    public ViewState() {}

    public void clearAll() {
        resetState();
        viewFlags.clear();
        view = null;
    }

    /**
     * Unlike clearAll, this keeps viewFlags and lastX and lastY.
     */
    public void resetState() {
        view = null;
        count = 0;
        dirty = false;
    }
}
