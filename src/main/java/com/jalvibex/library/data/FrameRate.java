package com.jalvibex.library.data;

/**
 * Frame rate level of the recording, given as an option by its integer value.
 */
public enum FrameRate {
    Low(0, 5),
    Medium(1, 10),
    High(2, 15);

    private final int value;
    private final int framesPerSecond;

    FrameRate(int value, int framesPerSecond) {
        this.value = value;
        this.framesPerSecond = framesPerSecond;
    }

    public static FrameRate fromIntValue(int value) {
        for (FrameRate rate : values()) {
            if (rate.value == value) {
                return rate;
            }
        }
        return null;
    }

    /**
     * Time between two frames at the given rate, or the fallback when no rate is set.
     */
    public static long getFrameDurationMs(FrameRate rate, long fallbackMs) {
        return rate == null ? fallbackMs : 1000L / rate.framesPerSecond;
    }
}
