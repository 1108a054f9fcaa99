package com.jalvibex.library;

import android.view.View;
import android.widget.PopupWindow;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class used to retrieve reflection Field instances for some system objects.
 */
public final class WindowFieldReflector {

    /**
     * Reflected fields are cached lazily without synchronization; a race only repeats the lookup.
     */
    private static Field windowManagerGlobalField;
    private static Field touchInterceptorField;
    private static Field viewsField;
    private static Field rootsField;

    public static Field getWindowManagerGlobalField() throws ClassNotFoundException, NoSuchFieldException {

        if (windowManagerGlobalField == null) {

            Class<?> windowManagerImpl = Class.forName("android.view.WindowManagerImpl");
            windowManagerGlobalField = ReflectionUtils.findField(windowManagerImpl, "mGlobal");
            windowManagerGlobalField.setAccessible(true);
        }

        return windowManagerGlobalField;
    }

    public static Field getTouchInterceptorField() throws NoSuchFieldException {

        if (touchInterceptorField == null) {

            touchInterceptorField = ReflectionUtils.findField(PopupWindow.class, "mTouchInterceptor");
            touchInterceptorField.setAccessible(true);
        }

        return touchInterceptorField;
    }

    public static Field getViewsField(Object windowManagerGlobal) throws NoSuchFieldException {

        if (viewsField == null) {

            // The cache key is not the class, so the first object's class decides the field for
            // all later calls.
            viewsField = ReflectionUtils.findField(windowManagerGlobal.getClass(), "mViews");
            viewsField.setAccessible(true);
        }

        return viewsField;
    }

    public static Field getRootsField(Object windowManagerGlobal) throws NoSuchFieldException {

        if (rootsField == null) {
            rootsField = ReflectionUtils.findField(windowManagerGlobal.getClass(), "mRoots");
            rootsField.setAccessible(true);
        }

        return rootsField;
    }

    public static List<?> getViews(Object windowManagerGlobal) throws NoSuchFieldException, IllegalAccessException {

        Object value = getViewsField(windowManagerGlobal).get(windowManagerGlobal);
        if (value instanceof List<?>) {

            return (List<?>)value;
        }

        // Some platform versions store the views as an array; it is copied into a new list.
        if (value instanceof View[]) {

            return new ArrayList<View>(Arrays.asList((View[])value));
        }

        // Null when the field is neither a List nor a View[].
        return null;
    }
}
