package com.jalvibex.library.serverapi.data;

/**
 * Outcome of a bundle upload.
 */
public enum LoadStatus {
    Completed,
    Failed
}
