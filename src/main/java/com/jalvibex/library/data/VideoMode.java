package com.jalvibex.library.data;

/**
 * Video mode as given in the launch options (an Integer option is an ordinal of this enum).
 */
public enum VideoMode {
    None,
    V1,
    V2,
    V3,
    V4
}
