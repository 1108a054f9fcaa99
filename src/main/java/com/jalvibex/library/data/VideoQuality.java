package com.jalvibex.library.data;

/**
 * Video quality option (an Integer option is an ordinal of this enum).
 */
public enum VideoQuality {
    Default,
    Low,
    Medium,
    High
}
