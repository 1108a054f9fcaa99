/*
 * Detects optional Material and AndroidX widget classes without linking against them. Presence
 * checks run once in the static initializer, and the view checks compare runtime class names as
 * strings. Scroll flags of app-bar layout params are read by reflection, and the loaded class and
 * its getScrollFlags method are cached in static fields after first use. A reflective failure
 * latches scrollFlagsUnavailable, after which every read returns the caller's fallback.
 */
package com.jalvibex.library;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;

public class MaterialViewDetector {
    private static final String TAG = "m4";

    /**
     * Written only by the static block below; no method in this class changes them afterwards.
     */
    public static boolean hasNavigationView;
    public static boolean hasTabLayout;
    public static boolean hasAppBarLayout;
    public static boolean hasAppBarOffsetListener;
    public static boolean hasNestedScrollView;

    /**
     * Set to true by the first failed reflective read in getScrollFlags2 and never cleared here,
     * so one failure turns off reflection for the rest of the process.
     */
    private static boolean scrollFlagsUnavailable;
    private static Class scrollFlagsClass;
    private static Method getScrollFlagsMethod;

    static {
        hasNavigationView = isClassAvailable("com.google.android.material.navigation.NavigationView");
        hasTabLayout = isClassAvailable("com.google.android.material.tabs.TabLayout");
        hasAppBarLayout = isClassAvailable("com.google.android.material.appbar.AppBarLayout");
        hasAppBarOffsetListener = isClassAvailable("com.google.android.material.appbar.AppBarLayout$OnOffsetChangedListener");
        hasNestedScrollView = isClassAvailable("androidx.core.widget.NestedScrollView");
    }

    /**
     * Compares the exact runtime class name, so a subclass of that class does not match; the same
     * holds for the other name checks below.
     */
    public static boolean isMatchingViewClass(View view) { // r4.b
        return "r4.b".equals(view.getClass().getName());
    }

    public static boolean isCoordinatorLayout(View view) {
        return "androidx.coordinatorlayout.widget.CoordinatorLayout".equals(view.getClass().getName());
    }

    /**
     * Always returns false, whatever view is passed.
     */
    public static boolean isUnsupportedView(View view) {
        return false;
    }

    public static boolean isNestedScrollView(View view) {
        return "androidx.core.widget.NestedScrollView".equals(view.getClass().getName());
    }

    /**
     * Always returns false, whatever view is passed.
     */
    public static boolean isUnsupportedScrollView(View view) {
        return false;
    }

    /**
     * Null params give false; otherwise only the exact AppBarLayout.LayoutParams class name
     * matches, not a subclass.
     */
    public static boolean isAppBarLayoutParams(ViewGroup.LayoutParams layoutParams) {
        if (layoutParams == null) {
            return false;
        }

        return "com.google.android.material.appbar.AppBarLayout$LayoutParams".equals(layoutParams.getClass().getName());
    }

    /**
     * Loads the class on the first call and caches it, so every later call returns that cached
     * class whatever name is passed.
     */
    private static Class loadClass(String className) throws ClassNotFoundException {
        if (scrollFlagsClass == null) {
            scrollFlagsClass = Class.forName(className);
        }

        return scrollFlagsClass;
    }

    /**
     * Returns the int from getScrollFlags() on the params, or fallbackValue if reflection has
     * already failed once or fails now. Null params throw at the getClass call before the try, so
     * that case does not set the latch.
     */
    public static int getScrollFlags2(ViewGroup.LayoutParams layoutParams, int fallbackValue) {
        if (scrollFlagsUnavailable) {
            return fallbackValue;
        }

        String className = layoutParams.getClass().getName();
        try {
            Method method = getScrollFlagsMethod(loadClass(className));
            // A null result from invoke fails the int unboxing inside the try and is handled like
            // any other reflective failure.
            return (int) method.invoke(layoutParams);
        } catch (Exception ex) {
            DebugLogger.logError(TAG, "Failed to invoke getScrollFlags() method", ex);
        }

        // Reached only after an exception, because success returns from inside the try.
        scrollFlagsUnavailable = true;
        return fallbackValue;
    }

    /**
     * Looked up once and cached; after that the cls argument is ignored.
     */
    private static Method getScrollFlagsMethod(Class cls) throws NoSuchMethodException {
        if (getScrollFlagsMethod == null) {
            getScrollFlagsMethod = cls.getMethod("getScrollFlags");
        }

        return getScrollFlagsMethod;
    }

    /**
     * Any Exception from Class.forName counts as absent; Errors such as NoClassDefFoundError are
     * not caught and propagate.
     */
    private static boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
        } catch (Exception ex) {
            return false;
        }

        return true;
    }
}
