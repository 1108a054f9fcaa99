/*
 * Callback for changes in a display's visibility and its on/off state.
 */
package com.jalvibex.library;

import android.view.Display;

public interface DisplayStateListener {
    void onDisplayVisibilityChanged(Display display, boolean visible);
    void onDisplayStateChanged(Display display, boolean on);
}
