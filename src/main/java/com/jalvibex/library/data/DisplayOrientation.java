package com.jalvibex.library.data;

import android.graphics.Point;

/**
 * Shape of a display or a frame: wider than high is landscape.
 */
public enum DisplayOrientation {
    Portrait,
    Landscape;

    public static DisplayOrientation get(int width, int height) {
        return width > height ? Landscape : Portrait;
    }

    public static DisplayOrientation get(Point size) {
        return size == null ? Portrait : get(size.x, size.y);
    }
}
