/*
 * Holds timestamped rectangles tagged with a window id, plus screen-position fields filled in
 * while they are filtered. collectRects keeps each snapshot but the last when
 * ComparisonUtils.isWithinRange accepts its own and its successor's timestamps against the
 * requested range, or when it is forced in. The last snapshot is considered without a time check.
 * Kept snapshots get screen and multi-window data written onto them. The latest contiguous run
 * belonging to the requested window is then appended to outList. unionRect and intersectRect
 * combine the rects of a non-empty list.
 */
package com.jalvibex.library;

import android.graphics.Point;
import android.graphics.Rect;

import com.jalvibex.library.data.MultiWindowState;
import com.jalvibex.library.util.RectSerializer;
import com.jalvibex.library.util.ViewTreeWalker.ViewFilter;
import com.jalvibex.library.util.gui.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The inherited Rect value is shared, not copied, so the edits made below change the snapshot
 * itself.
 */
public class RectSnapshot extends TimestampedValue<Rect> {
    public final int windowId;
    /**
     * Set true only when a Left multi-window state moves value.left to the screen's left edge.
     */
    public boolean leftSnapped;
    /**
     * pointX and pointY copy the point passed to collectRects, or are null when there is none.
     */
    public Integer pointX;
    public Integer pointY;
    /**
     * Holds 45 dp in pixels only when the multi-window state is Top; null otherwise.
     */
    public Integer topInset;
    /**
     * rectRight and rectBottom hold the screen rect's right and bottom edges only in multi-window
     * mode with a screen rect; null otherwise.
     */
    public Integer rectRight;
    public Integer rectBottom;
    /**
     * Package-private. When set, a snapshot other than the last is kept even if its timestamps
     * fall outside the requested range.
     */
    boolean forceInclude;

    public RectSnapshot(long timestamp, Rect value, int windowId) {
        super(value, timestamp);
        this.windowId = windowId;
    }

    /**
     * Needs at least one snapshot, because get(0) throws on an empty list. The first rect is
     * copied, so the inputs stay unchanged. For example, (0,0,10,10) and (5,5,20,8) combine to
     * (0,0,20,10).
     */
    public static Rect unionRect(List<RectSnapshot> snapshots) {
        Rect result = new Rect(snapshots.get(0).value);
        for (int i = 1; i < snapshots.size(); ++i) {
            Rect rect = snapshots.get(i).value;

            result.left = Math.min(rect.left, result.left);
            result.top = Math.min(rect.top, result.top);
            result.right = Math.max(rect.right, result.right);
            result.bottom = Math.max(rect.bottom, result.bottom);
        }

        return result;
    }

    public static Rect intersectRect(List<RectSnapshot> snapshots) {
        Rect result = new Rect(snapshots.get(0).value);
        for (int i = 1; i < snapshots.size(); ++i) {
            Rect rect = snapshots.get(i).value;

            result.left = Math.max(rect.left, result.left);
            result.top = Math.max(rect.top, result.top);
            result.right = Math.min(rect.right, result.right);
            result.bottom = Math.min(rect.bottom, result.bottom);
        }

        // Disjoint rects would leave right below left, so the result is clamped to zero size. For
        // example, (0,0,10,10) and (20,0,30,10) give left 20 and right 10, and right becomes 20.
        result.right = Math.max(result.left, result.right);
        result.bottom = Math.max(result.top, result.bottom);

        return result;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public static ViewState.State collectRects(
            List<RectSnapshot> snapshots,
            Point point,
            Rect screenRect,
            long startTime,
            long endTime,
            int windowId,
            List<RectSnapshot> outList,
            ViewFilter viewFilter) {
        // An empty list returns None and leaves outList untouched.
        if (snapshots.size() == 0) {
            return ViewState.State.None;
        }

        boolean isMultiWindow = AgentCore.getInstance().getCrashMonitor().isMultiWindow();

        ArrayList<RectSnapshot> validRects = new ArrayList<>();

        // Each snapshot is paired with its successor's timestamp, so the loop judges every entry
        // but the last, which has no successor.
        for (int i = 1; i < snapshots.size(); ++i) {
            RectSnapshot curRect = snapshots.get(i - 1);
            RectSnapshot nextRect = snapshots.get(i);

            if ((ComparisonUtils.isWithinRange(curRect.timestamp, nextRect.timestamp, startTime, endTime)
                        || curRect.forceInclude)
                    && !RectSerializer.isEmptyRect(curRect.value)
                    && RectSerializer.passesFilter(viewFilter, curRect.value)) {
                applyScreenPosition(curRect, point, screenRect, isMultiWindow);

                if (isMultiWindow) {
                    // A WholeScreen result returns at once with outList unchanged. Snapshots
                    // already visited keep the fields written onto them.
                    ViewState.State mode = applyMultiWindow(curRect, screenRect, windowId, viewFilter);
                    if (mode == ViewState.State.WholeScreen) {
                        return ViewState.State.WholeScreen;
                    }
                }

                validRects.add(curRect);
            }
        }

        // The last snapshot is subject only to the emptiness and filter checks, never the time
        // range.
        RectSnapshot lastRect = snapshots.get(snapshots.size() - 1);
        if (!RectSerializer.isEmptyRect(lastRect.value)
                && RectSerializer.passesFilter(viewFilter, lastRect.value)) {
            applyScreenPosition(lastRect, point, screenRect, isMultiWindow);

            if (isMultiWindow) {
                ViewState.State mode = applyMultiWindow(lastRect, screenRect, windowId, viewFilter);
                if (mode == ViewState.State.WholeScreen) {
                    return ViewState.State.WholeScreen;
                }
            }

            validRects.add(lastRect);
        }

        // Returns Rects even when no snapshot of windowId was appended.
        collectWindow(validRects, outList, windowId);

        return ViewState.State.Rects;
    }

    private static void applyScreenPosition(RectSnapshot rectSnapshot, Point point, Rect screenRect, boolean isMultiWindow) {
        rectSnapshot.pointY = point == null ? null : point.y;
        rectSnapshot.pointX = point == null ? null : point.x;
        // The screen bounds are recorded only in multi-window mode, while the point is recorded
        // whenever it is given.
        rectSnapshot.rectBottom = screenRect == null || !isMultiWindow ? null : screenRect.bottom;
        rectSnapshot.rectRight = screenRect == null || !isMultiWindow ? null : screenRect.right;
    }

    private static ViewState.State applyMultiWindow(RectSnapshot rectSnapshot,
                                                 Rect screenRect,
                                                 int windowId,
                                                 ViewFilter viewFilter) {
        // A 45 dp inset is converted through ViewUtils.dipsToPixels on every call, even when the
        // state turns out not to be Top.
        final int TOP_INSET_DIPS = 45;
        int topInsetPixels = ViewUtils.dipsToPixels(AppContextHolder.getApplication(), (float) TOP_INSET_DIPS);
        // These are reset first, so a snapshot passed through again does not keep a stale inset or
        // snap flag.
        rectSnapshot.topInset = null;
        rectSnapshot.leftSnapped = false;

        if (screenRect != null) {
            MultiWindowState multiWindowState = MultiWindowState.get(screenRect, windowId, viewFilter);
            // Bottom and Right report WholeScreen. Left overwrites value.left, which changes the
            // stored rect. Any other state leaves the rect alone.
            switch (multiWindowState) {
                case Bottom:
                    return ViewState.State.WholeScreen;
                case Right:
                    return ViewState.State.WholeScreen;
                case Left:
                    rectSnapshot.value.left = screenRect.left;
                    rectSnapshot.leftSnapped = true;
                    return ViewState.State.Rects;
                case Top:
                    rectSnapshot.topInset = topInsetPixels;
                    return ViewState.State.Rects;
            }
        }

        return ViewState.State.Rects;
    }

    private static void collectWindow(List<RectSnapshot> validRects, List<RectSnapshot> outList, int windowId) {
        // Finds the highest-index valid rect with windowId, then walks backward while the ids
        // match. For ids [1,2,2,1,2] and windowId 2, only index 4 is added. For [2,2,1], index 1
        // and then index 0 are added. outList is appended to, never cleared.
        int matchedWindowIndex = validRects.size() - 1;
        for ( ; matchedWindowIndex >= 0; matchedWindowIndex--) {
            if (validRects.get(matchedWindowIndex).windowId == windowId) break;
        }

        if (matchedWindowIndex < 0) {
            return;
        }

        for (int i = matchedWindowIndex;
             i >= 0 && validRects.get(i).windowId == windowId;
             i--) {
            RectSnapshot snapshot = validRects.get(i);
            outList.add(snapshot);
        }
    }
}
