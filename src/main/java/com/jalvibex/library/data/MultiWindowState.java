package com.jalvibex.library.data;

import android.content.res.Configuration;
import android.graphics.Rect;

import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.ViewTreeWalker;

/**
 * Which part of a split screen a window's bounds occupy; None when the window fills the screen.
 */
public enum MultiWindowState {
    None,
    Left,
    Top,
    Right,
    Bottom;

    public static MultiWindowState get(Rect bounds) {
        DeviceInfoProvider provider = DeviceInfoProvider.getInstance();
        return get(bounds, provider.getOrientation(), provider.getViewFilter());
    }

    public static MultiWindowState get(Rect bounds, int orientation, ViewTreeWalker.ViewFilter screen) {
        if (bounds == null || screen == null) {
            return None;
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (bounds.width() >= screen.width) {
                return None;
            }
            return bounds.left <= 0 ? Left : Right;
        }
        if (bounds.height() >= screen.height) {
            return None;
        }
        return bounds.top <= 0 ? Top : Bottom;
    }
}
