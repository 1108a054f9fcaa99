package com.jalvibex.library.screencapture;

import android.graphics.Canvas;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewOverlay;

import com.jalvibex.library.Logger;
import com.jalvibex.library.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Lazily looks up hidden framework fields and methods and caches them after making them
 * accessible; a failed lookup is not cached and is tried again on the next call.
 */
final class ReflectionCache {
    private static final String TAG = "n";

    private static Field rippleField;
    private static Field backgroundField;
    private static Field rippleActiveField;
    private static Field backgroundActiveField;

    private static Method dispatchDrawMethod;
    private static Method drawBackgroundMethod;
    private static Field privateFlagsField;

    private static Field exitingRipplesCountField;
    private static Field exitingRipplesField;
    private static Field hasFinishedExitField;

    private static Method getViewRootImplMethod;
    private static Field surfaceField;

    private static boolean clipFieldInitialized = false;
    private static Field clipDrawableField;
    private static Field dependencySortedChildrenField;

    private static Method getOverlayViewMethod;
    private static Method isEmptyMethod;

    /**
     * The field is resolved on the class of the first view passed in and then reused for every
     * later view.
     */
    public static Field getDependencySortedChildrenField(View view) throws NoSuchFieldException {
        if (dependencySortedChildrenField == null) {
            dependencySortedChildrenField = view.getClass().getDeclaredField("mDependencySortedChildren");
            dependencySortedChildrenField.setAccessible(true);
        }
        return dependencySortedChildrenField;
    }

    public static Field getSurfaceField(Object viewRootImpl) throws NoSuchFieldException {
        if (surfaceField == null) {
            // The lookup searches the whole class hierarchy, because the concrete ViewRootImpl
            // class may be a subclass.
            surfaceField = ReflectionUtils.findFieldInHierarchy(null, viewRootImpl.getClass(), "mSurface");
            if (surfaceField == null) {
                throw new NoSuchFieldException("mSurface field not found in ViewRootImpl class hierarchy starting with " + viewRootImpl.getClass());
            }
            surfaceField.setAccessible(true);
        }
        return surfaceField;
    }

    public static Field getExitingRipplesCountField() throws NoSuchFieldException {
        if (exitingRipplesCountField == null) {
            exitingRipplesCountField = ReflectionUtils.findField(RippleDrawable.class, "mExitingRipplesCount");
            exitingRipplesCountField.setAccessible(true);
        }
        return exitingRipplesCountField;
    }

    /**
     * Returns null instead of throwing when the field cannot be found.
     */
    public static Field getExitingRipplesField() {
        if (exitingRipplesField == null) {
            try {
                exitingRipplesField = ReflectionUtils.findField(RippleDrawable.class, "mExitingRipples");
                exitingRipplesField.setAccessible(true);
            } catch (Exception ignore) {
                // Ignored; the lookup is retried on the next call.
            }
        }
        return exitingRipplesField;
    }

    public static Method getViewRootImplMethod() throws NoSuchMethodException {
        if (getViewRootImplMethod == null) {
            getViewRootImplMethod = ReflectionUtils.findMethod(View.class, "getViewRootImpl", new Class[]{});
            getViewRootImplMethod.setAccessible(true);
        }
        return getViewRootImplMethod;
    }

    public static Method getOverlayViewMethod() throws NoSuchMethodException {
        if (getOverlayViewMethod == null) {
            getOverlayViewMethod = ReflectionUtils.findMethod(ViewOverlay.class, "getOverlayView", new Class[]{});
            getOverlayViewMethod.setAccessible(true);
        }
        return getOverlayViewMethod;
    }

    public static Method isEmptyMethod() throws NoSuchMethodException {
        if (isEmptyMethod == null) {
            isEmptyMethod = ReflectionUtils.findMethod(ViewOverlay.class, "isEmpty", new Class[]{});
            isEmptyMethod.setAccessible(true);
        }
        return isEmptyMethod;
    }

    public static Field getPrivateFlagsField() throws NoSuchFieldException {
        if (privateFlagsField == null) {
            privateFlagsField = ReflectionUtils.findField(View.class, "mPrivateFlags");
            privateFlagsField.setAccessible(true);
        }
        return privateFlagsField;
    }

    public static Field getRippleActiveField() throws NoSuchFieldException {
        if (rippleActiveField == null) {
            rippleActiveField = ReflectionUtils.findField(RippleDrawable.class, "mRippleActive");
            rippleActiveField.setAccessible(true);
        }
        return rippleActiveField;
    }

    public static Field getBackgroundActiveField() throws NoSuchFieldException {
        if (backgroundActiveField == null) {
            backgroundActiveField = ReflectionUtils.findField(RippleDrawable.class, "mBackgroundActive");
            backgroundActiveField.setAccessible(true);
        }
        return backgroundActiveField;
    }

    public static Field getBackgroundField() throws NoSuchFieldException {
        if (backgroundField == null) {
            backgroundField = ReflectionUtils.findField(RippleDrawable.class, "mBackground");
            backgroundField.setAccessible(true);
        }
        return backgroundField;
    }

    public static Field getRippleField() throws NoSuchFieldException {
        if (rippleField == null) {
            rippleField = ReflectionUtils.findField(RippleDrawable.class, "mRipple");
            rippleField.setAccessible(true);
        }
        return rippleField;
    }

    public static Method getDispatchDrawMethod() throws NoSuchMethodException {
        if (dispatchDrawMethod == null) {
            dispatchDrawMethod = ReflectionUtils.findMethod(View.class, "dispatchDraw", new Class[]{Canvas.class});
            dispatchDrawMethod.setAccessible(true);
        }
        return dispatchDrawMethod;
    }

    public static Method getDrawBackgroundMethod() throws NoSuchMethodException {
        if (drawBackgroundMethod == null) {
            drawBackgroundMethod = ReflectionUtils.findMethod(View.class, "drawBackground", new Class[]{Canvas.class});
            drawBackgroundMethod.setAccessible(true);
        }
        return drawBackgroundMethod;
    }

    /**
     * The field is resolved from the first ripple object's class; returns null if the lookup
     * fails.
     */
    public static Field getHasFinishedExitField(Object ripple) {
        if (hasFinishedExitField == null) {
            try {
                hasFinishedExitField = ReflectionUtils.findField(ripple.getClass(), "mHasFinishedExit");
                hasFinishedExitField.setAccessible(true);
            } catch (Exception ignore) {
                // Ignored; the lookup is retried on the next call.
            }
        }
        return hasFinishedExitField;
    }

    /**
     * Tried only once: after a failure, clipFieldInitialized stays true and null is returned from
     * then on, without logging again.
     */
    public static Field getClipDrawableField(Class<?> rippleClass) {
        if (!clipFieldInitialized) {
            try {
                initClipDrawableField(rippleClass);
            } catch (NoSuchFieldException e) {
                Logger.logException(TAG, "Failed to initialize sClipDrawableWrappedDrawableField", e);
            }
            clipFieldInitialized = true;
        }
        return clipDrawableField;
    }

    private static void initClipDrawableField(Class<?> rippleClass) throws NoSuchFieldException {
        if (clipDrawableField == null) {
            // Searches by package, for an mDrawable field in the package of the given class.
            clipDrawableField = ReflectionUtils.findFieldInHierarchy(rippleClass.getPackage(), rippleClass, "mDrawable");
            clipDrawableField.setAccessible(true);
        }
    }
}
