/*
 * Wraps another hierarchy change listener and forwards add and remove callbacks to it. A callback
 * of the same kind that arrives while the delegate is still handling one is ignored, so re-entrant
 * calls cannot recurse. A null delegate makes both callbacks no-ops.
 */
package com.jalvibex.library;

import android.view.View;
import android.view.ViewGroup;

class GuardedHierarchyChangeListener implements ViewGroup.OnHierarchyChangeListener {
    /**
     * Separate flags, so a removal triggered during an add is still forwarded.
     */
    private boolean inChildAdded;
    private boolean inChildRemoved;
    private ViewGroup.OnHierarchyChangeListener delegate;

    public GuardedHierarchyChangeListener(ViewGroup.OnHierarchyChangeListener delegate) {
        this.delegate = delegate;
    }

    public ViewGroup.OnHierarchyChangeListener getDelegate() {
        return delegate;
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        if (inChildAdded) {
            return;
        }
        inChildAdded = true;

        if (delegate != null) {
            delegate.onChildViewAdded(parent, child);
        }

        inChildAdded = false;
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        if (inChildRemoved) {
            return;
        }

        inChildRemoved = true;
        if (delegate != null) {
            delegate.onChildViewRemoved(parent, child);
        }

        inChildRemoved = false;
    }
}
