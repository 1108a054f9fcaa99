package com.jalvibex.library;

/**
 * Selects what is captured: nothing, only rects, or the whole screen.
 */
public enum CaptureMode {
    None,

    Rects,

    WholeScreen

}
