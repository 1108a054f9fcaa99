/*
 * Single callback told whether the watched state is now active.
 */
package com.jalvibex.library;

public interface StateChangeListener {
    void onStateChanged(boolean active);
}
