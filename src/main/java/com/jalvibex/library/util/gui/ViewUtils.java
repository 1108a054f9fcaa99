package com.jalvibex.library.util.gui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.jalvibex.library.AgentCore;
import com.jalvibex.library.Predicate;
import com.jalvibex.library.util.ViewTreeWalker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * View and activity helpers that never throw on views in odd states.
 */
public final class ViewUtils {
    /** A visible frame this much shorter than the screen means the soft keyboard is up. */
    private static final float KEYBOARD_MIN_SCREEN_SHARE = 0.15f;

    private ViewUtils() {
    }

    /** An activity that is neither finishing nor destroyed. */
    public static boolean canBeUsed(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** The activity the view is shown in, through its own context or its root's. */
    public static Activity findActivity(View view) {
        if (view == null) {
            return null;
        }
        Activity activity = findActivity(view.getContext());
        if (activity == null && view.getRootView() != null && view.getRootView() != view) {
            activity = findActivity(view.getRootView().getContext());
        }
        return activity;
    }

    private static Activity findActivity(Context context) {
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) {
                return null;
            }
            context = base;
        }
        return null;
    }

    public static boolean isAttachedToWindowSafe(View view) {
        try {
            return view.isAttachedToWindow();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isLaidOutSafe(View view, boolean fallback) {
        try {
            return view.isLaidOut();
        } catch (Exception e) {
            return fallback;
        }
    }

    /** True when the view's background is an opaque colour; fallback when it can't be told. */
    public static boolean hasSolidBackground(View view, boolean fallback) {
        try {
            Drawable background = view.getBackground();
            if (background instanceof ColorDrawable) {
                return Color.alpha(((ColorDrawable) background).getColor()) == 255;
            }
            return false;
        } catch (Exception e) {
            return fallback;
        }
    }

    /** The window frame held by the view's root (ViewRootImpl.mWinFrame), or null. */
    public static Rect getDecorViewWinFrame(View decorView) {
        try {
            Method getViewRootImpl = View.class.getDeclaredMethod("getViewRootImpl");
            getViewRootImpl.setAccessible(true);
            Object viewRoot = getViewRootImpl.invoke(decorView);
            if (viewRoot == null) {
                return null;
            }
            Field winFrame = viewRoot.getClass().getDeclaredField("mWinFrame");
            winFrame.setAccessible(true);
            Object frame = winFrame.get(viewRoot);
            return frame instanceof Rect ? new Rect((Rect) frame) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The view itself or the first descendant of the given type, depth first. */
    public static <T extends View> T getViewOfType(View view, Class<T> type) {
        if (view == null) {
            return null;
        }
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = getViewOfType(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view itself or the first descendant that the filter accepts, depth first. */
    public static View getView(View view, Predicate<View> filter) {
        if (view == null) {
            return null;
        }
        if (filter.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = getView(group.getChildAt(i), filter);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static int dipsToPixels(Context context, float dips) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, context.getResources().getDisplayMetrics()));
    }

    /** Whether the current activity's window has the input focus. */
    public static boolean hasAppWindowFocus(Context context) {
        if (context == null) {
            return false;
        }
        Activity activity = AgentCore.getInstance().getCrashMonitor() == null ? null : AgentCore.getInstance().getCrashMonitor().getCurrentActivity();
        return canBeUsed(activity) && activity.hasWindowFocus();
    }

    /** The colour of the ripple's first plain colour layer, or the fallback. */
    public static Integer getBackgroundColor(RippleDrawable ripple, int fallback) {
        for (int i = 0; i < ripple.getNumberOfLayers(); i++) {
            Drawable layer = ripple.getDrawable(i);
            if (layer instanceof ColorDrawable) {
                return ((ColorDrawable) layer).getColor();
            }
        }
        return fallback;
    }

    /** The soft keyboard is up when the visible frame ends well above the screen's bottom. */
    public static boolean isSoftKeyboardShown(ViewTreeWalker.ViewFilter screen, Rect visibleFrame) {
        int screenBottom = screen.bottom > 0 ? screen.bottom : screen.height;
        return screenBottom - visibleFrame.bottom > screen.height * KEYBOARD_MIN_SCREEN_SHARE;
    }
}
