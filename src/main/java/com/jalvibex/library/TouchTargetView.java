/*
 * Links a view, held weakly so it is not kept alive, to a pointer index and position, on top of
 * OverlayRectHistory.
 */
package com.jalvibex.library;

import android.graphics.Point;
import android.view.View;

import java.lang.ref.WeakReference;

class TouchTargetView extends OverlayRectHistory {
    Integer pointerIndex;
    Point position;
    private final WeakReference<View> viewRef;

    public TouchTargetView(WeakReference<View> view) {
        this.viewRef = view;
    }

    /**
     * Null when there is no reference or the view has been garbage-collected.
     */
    public View getView() {
        return viewRef == null ? null : viewRef.get();
    }
}
