package com.jalvibex.library.data;

/**
 * Told when a window other than a plain dialog was closed.
 */
public interface NotOnlyDialogClosedListener {
    void onNotOnlyDialogClosed();
}
