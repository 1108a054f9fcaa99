package com.jalvibex.library;

/**
 * Selects what is captured: nothing, only rects, or the whole screen.
 * Recording mode, continuous video or a single frame.
 */
public enum CaptureMode {
    None,

    Rects,

    WholeScreen,

    Video, SingleFrame
}
