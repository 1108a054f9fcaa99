package com.jalvibex.library.data;

/**
 * Free disk space level; below Normal the SDK stops writing video and events.
 */
public enum DiskMemoryLevel {
    Normal,
    Low,
    Critical;

    /**
     * A level not measured yet (null) counts as normal.
     */
    public static boolean isNormal(DiskMemoryLevel level) {
        return level == null || level == Normal;
    }
}
