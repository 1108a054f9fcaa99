package com.jalvibex.library.data;

/**
 * Window attributes read from an activity's theme.
 */
public class ActivityThemeInfo {
    public final boolean IsWindowTranslucent;
    public final boolean IsWindowFloating;

    public ActivityThemeInfo(boolean translucent, boolean floating) {
        IsWindowTranslucent = translucent;
        IsWindowFloating = floating;
    }
}
