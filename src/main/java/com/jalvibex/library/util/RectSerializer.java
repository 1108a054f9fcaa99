package com.jalvibex.library.util;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Rect helpers for secure areas and frame geometry, and the form a rect takes in the view tree
 * JSON.
 */
public final class RectSerializer {
    private RectSerializer() {
    }

    public static boolean isEmpty(Rect rect) {
        return rect == null || rect.width() <= 0 || rect.height() <= 0;
    }

    public static boolean isEmptyRect(Rect rect) {
        return isEmpty(rect);
    }

    /** Rects that overlap or touch are joined into their union until none overlap. */
    public static List<Rect> merge(List<Rect> rects) {
        List<Rect> result = new ArrayList<>();
        for (Rect rect : rects) {
            result.add(new Rect(rect));
        }
        boolean merged = true;
        while (merged) {
            merged = false;
            for (int i = 0; i < result.size() && !merged; i++) {
                for (int j = i + 1; j < result.size(); j++) {
                    Rect a = result.get(i);
                    Rect b = result.get(j);
                    if (a.left <= b.right && b.left <= a.right && a.top <= b.bottom && b.top <= a.bottom) {
                        a.union(b);
                        result.remove(j);
                        merged = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    public static void copyTo(Rect source, Rect target) {
        target.set(source);
    }

    public static void copyInto(Rect source, Rect target) {
        copyTo(source, target);
    }

    /** True when the rect lies at least partly on the screen the filter describes. */
    public static boolean isInFilter(ViewTreeWalker.ViewFilter filter, Rect rect) {
        return rect.left < filter.width && rect.top < filter.height && rect.right > 0 && rect.bottom > 0;
    }

    public static boolean passesFilter(ViewTreeWalker.ViewFilter filter, Rect rect) {
        return isInFilter(filter, rect);
    }

    /** Raises every coordinate below min to min. */
    public static void clamp(Rect rect, int min) {
        rect.left = Math.max(min, rect.left);
        rect.top = Math.max(min, rect.top);
        rect.right = Math.max(min, rect.right);
        rect.bottom = Math.max(min, rect.bottom);
    }

    /** The smallest rect holding all the given ones; empty when there are none. */
    public static Rect union(List<Rect> rects) {
        Rect result = new Rect();
        for (Rect rect : rects) {
            if (rect != null) {
                result.union(rect);
            }
        }
        return result;
    }

    public static List<Rect> toRects(List<Rect> rects) {
        List<Rect> result = new ArrayList<>(rects.size());
        for (Rect rect : rects) {
            result.add(new Rect(rect));
        }
        return result;
    }

    /** [x, y, width, height], as view bounds are written. */
    public static Object serialize(Rect rect) {
        return new int[] { rect.left, rect.top, rect.width(), rect.height() };
    }
}
