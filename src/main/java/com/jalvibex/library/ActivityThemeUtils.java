/*
 * Answers two questions about an activity's window: a yes/no check built from the launch intent
 * flags and the manifest-declared activity flags, and a translucent/floating pair read from a
 * theme's attributes.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.jalvibex.library.data.ActivityThemeInfo;

public class ActivityThemeUtils {
    /**
     * Order matters: readThemeInfo reads index 0 as translucent and index 1 as floating, so
     * inserting or reordering attributes means changing those indices too.
     */
    private static final int[] THEME_ATTRS = new int[] {
            android.R.attr.windowIsTranslucent,
            android.R.attr.windowIsFloating
    };

    public static boolean isTransparentActivity(Activity activity) {
        if (activity == null)
            return false;

        // Activity was started with FLAG_ACTIVITY_NO_HISTORY option.
        if (activity.getIntent() != null &&
                (activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0)
            return true;

        try {
            // Check the flags declared for the activity.
            PackageManager packageManager = activity.getPackageManager();
            // Looked up by the activity's component name; if the package manager cannot find it,
            // the catch below falls through to false.
            ActivityInfo info = packageManager.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);

            // Tests a single bit of the manifest flags; a null info counts as not set.
            if (info != null && (info.flags & 0x80) != 0)
                return true;
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing;
        }

        return false;
    }

    public static ActivityThemeInfo getThemeInfo(Resources.Theme theme) {
        TypedArray typedArray = theme.obtainStyledAttributes(THEME_ATTRS);
        // Attributes are resolved with the application context from AppContextHolder, not the
        // theme's own context.
        return readThemeInfo(typedArray, AppContextHolder.getApplication());
    }

    private static ActivityThemeInfo readThemeInfo(TypedArray typedArray, Context context) {
        // Each attribute is read with false as the fallback value.
        boolean isTranslucent = TypedArrayBooleans.resolveBooleanOrDefault(context, typedArray, 0, false);
        boolean isFloating = TypedArrayBooleans.resolveBooleanOrDefault(context, typedArray, 1, false);

        return new ActivityThemeInfo(isTranslucent, isFloating);
    }
}
