package com.jalvibex.library.util;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the displays that windows are shown on.
 */
public final class ViewTreeWalker {
    /** The name of the SDK's own virtual display used for media projection. */
    private static final String CAPTURE_DISPLAY_NAME = "bgsscrncptr";

    private ViewTreeWalker() {
    }

    /**
     * The visible screen area in pixels, which secure rects and touches are clipped to.
     */
    public static class ViewFilter {
        public int width;
        public int height;
        public int bottom;

        public ViewFilter() {
        }

        public ViewFilter(int width, int height, int bottom) {
            this.width = width;
            this.height = height;
            this.bottom = bottom;
        }
    }

    /** All displays; skipCaptureDisplay leaves out the SDK's own capture display. */
    public static List<Display> getDisplays(Context context, boolean skipCaptureDisplay) {
        List<Display> result = new ArrayList<>();
        DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (manager != null) {
            for (Display display : manager.getDisplays()) {
                if (!skipCaptureDisplay || !CAPTURE_DISPLAY_NAME.equals(display.getName())) {
                    result.add(display);
                }
            }
        }
        if (result.isEmpty()) {
            Display display = getDefaultDisplay(context);
            if (display != null) {
                result.add(display);
            }
        }
        return result;
    }

    public static boolean isDefaultDisplay(Display display) {
        return display != null && isDefaultDisplayId(display.getDisplayId());
    }

    public static boolean isDefaultDisplayId(int displayId) {
        return displayId == Display.DEFAULT_DISPLAY;
    }

    public static boolean isPrimaryDisplay(Display display) {
        return display == null || isDefaultDisplay(display);
    }

    public static Display getActivityDisplay(Activity activity) {
        if (activity == null) {
            return null;
        }
        try {
            return activity.getDisplay();
        } catch (Exception e) {
            return getDefaultDisplay(activity);
        }
    }

    public static Display findDisplay(Context context, int displayId) {
        DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        return manager == null ? null : manager.getDisplay(displayId);
    }

    /** The given display, or the default one when none is given. */
    public static Display resolveDisplay(Context context, Display display) {
        return display != null ? display : getDefaultDisplay(context);
    }

    @SuppressWarnings("deprecation")
    static Display getDefaultDisplay(Context context) {
        DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display display = manager == null ? null : manager.getDisplay(Display.DEFAULT_DISPLAY);
        if (display == null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            display = windowManager == null ? null : windowManager.getDefaultDisplay();
        }
        return display;
    }
}
