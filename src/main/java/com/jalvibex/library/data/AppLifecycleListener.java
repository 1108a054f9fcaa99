package com.jalvibex.library.data;

import android.os.Bundle;

/**
 * Told when the application's first activity is created.
 */
public interface AppLifecycleListener {
    void onFirstActivityCreated(Bundle savedInstanceState);
}
