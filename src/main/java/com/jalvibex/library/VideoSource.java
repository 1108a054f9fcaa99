package com.jalvibex.library;

import android.content.res.Configuration;

import com.jalvibex.library.util.DeviceInfoProvider;

/**
 * The screen orientation a video is recorded in; Mixed when it may change during the recording.
 */
public enum VideoSource {
    Portrait,
    Landscape,
    Mixed;

    public static VideoSource getCurrent() {
        return DeviceInfoProvider.getInstance().getOrientation() == Configuration.ORIENTATION_LANDSCAPE ? Landscape : Portrait;
    }
}
