/*
 * Tracks a window through weak references to its main and secondary views. Expiry, visibility and
 * run-state flags sit on top of the rectangle history inherited from OverlayRectHistory. Several
 * hooks here do nothing or return false, and collectNodes hands back the inherited entries
 * unchanged.
 */
package com.jalvibex.library;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.jalvibex.library.util.ViewTreeWalker;

import java.lang.ref.WeakReference;
import java.util.List;

class TrackedWindow extends OverlayRectHistory {
    /**
     * Weak, so tracking never keeps a view alive; the getters return null once the view is
     * collected or when none was given.
     */
    private final WeakReference<View> primaryView;
    private final WeakReference<View> secondaryView;
    final boolean exclusive;

    long createdTime;
    WeakReference<View> anchorView;

    Long expiryTime;
    Boolean neverExpires;
    private boolean hidden;

    private Boolean overlayCache;

    InputFieldKind tracker;

    public boolean paused, stopped;

    public TrackedWindow(View primary, View secondary, boolean exclusive) {
        primaryView = primary == null ? null : new WeakReference<View>(primary);
        secondaryView = secondary == null ? null : new WeakReference<>(secondary);
        this.exclusive = exclusive;
    }

    public View getPrimaryView() {
        return primaryView == null ? null : primaryView.get();
    }

    public boolean getHidden() { return hidden; }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void onBoundsChanged(int x, int y, int w, int h, int visX, int visY, int visW, int visH) {
        // Default stub
    }

    public boolean isCoveredBy(View otherWindow) {
        // Default stub
        return false;
    }

    public View getSecondaryView() {
        return secondaryView == null ? null : secondaryView.get();
    }

    /**
     * Valid when flagged as never expiring or when the expiry is at or after ts, e.g. an expiry of
     * 1000 passes for ts 1000 but not for 1001.
     */
    public boolean isValidAt(long ts) {
        return neverExpires || (expiryTime != null && expiryTime >= ts);
    }

    public boolean canShowAt(long ts) {
        // Default stub
        return false;
    }

    public boolean canDismissAt(long ts) {
        // Default stub
        return false;
    }

    public boolean isRunning() {
        // Running only while neither paused nor stopped is set.
        return !paused && !stopped;
    }

    public boolean isPanelWindow(View previousView) {
        // The first computed answer is cached, so later calls ignore their argument and return it.
        if (overlayCache != null) {
            return overlayCache;
        }
        else {
            View previousRoot = previousView.getRootView();
            // These early false results are not cached, so the check runs again on the next call.
            if (previousRoot == null) {
                return false;
            }
            ViewGroup.LayoutParams prevLpRaw = previousRoot.getLayoutParams();
            if (!(prevLpRaw instanceof WindowManager.LayoutParams)) {
                return false;
            }
            WindowManager.LayoutParams prevLp = (WindowManager.LayoutParams)prevLpRaw;
            // Only TYPE_APPLICATION windows count.
            overlayCache = prevLp.type == WindowManager.LayoutParams.TYPE_APPLICATION;
            return overlayCache;
        }
    }

    public void clearState() {
        // Default stub
    }

    /**
     * The screen height, filter and generation are not used.
     */
    public List<RectSnapshot> collectNodes(int screenH, ViewTreeWalker.ViewFilter filter, long generation) {
        return getEntries();
    }
}
