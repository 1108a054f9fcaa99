package com.jalvibex.library.data;

/**
 * Values that tests may force on the SDK's view of the device.
 */
public class JalvibexEnvironmentTestSettings {
    public DiskMemoryLevel DiskMemoryLevel;
}
