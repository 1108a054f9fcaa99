package com.jalvibex.library.data;

/**
 * Capture source actually used: V1 draws the views, V2 records the screen through
 * MediaProjection, V3 copies windows with PixelCopy, V4 reads frames a host engine hands in.
 */
public enum InternalVideoMode {
    None,
    V1,
    V2,
    V3,
    V4,
    UnityOpenGl;

    public static InternalVideoMode getByVideoMode(VideoMode mode) {
        if (mode == null) {
            return null;
        }
        switch (mode) {
            case V1:
                return V1;
            case V2:
                return V2;
            case V3:
                return V3;
            case V4:
                return V4;
            default:
                return None;
        }
    }

    public boolean hasVideo() {
        return this != None;
    }

    /**
     * Modes that capture the application's own windows (not the whole screen).
     */
    public boolean isActivityMode() {
        return this == V1 || this == V3;
    }

    /**
     * Only screen recording captures the soft keyboard with the frames.
     */
    public boolean capturesVideoWithKeyboard() {
        return this == V2;
    }
}
