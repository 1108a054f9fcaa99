package com.jalvibex.library;

/**
 * Recording mode, continuous video or a single frame.
 */
public enum CaptureMode {
    Video, SingleFrame
}
