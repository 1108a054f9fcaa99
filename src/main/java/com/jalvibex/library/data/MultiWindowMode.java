package com.jalvibex.library.data;

import android.app.Activity;
import android.os.Build;

/**
 * Whether an activity shares the screen (split screen or picture-in-picture).
 */
public enum MultiWindowMode {
    No,
    MultiWindow,
    PictureInPicture;

    public static MultiWindowMode get(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return No;
        }
        if (activity.isInPictureInPictureMode()) {
            return PictureInPicture;
        }
        return activity.isInMultiWindowMode() ? MultiWindow : No;
    }
}
