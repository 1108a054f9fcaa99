package com.jalvibex.library.data;

/**
 * Where the SDK keeps a folder: the app's internal files or its external files.
 */
public enum StorageType {
    Internal,
    External
}
