/*
 * Polls the app's global window list through reflection on a background task every 100 ms,
 * counting application-type windows to record dialog-close timestamps and window focus in the
 * shared agent state. When an activity starts, it adds a hidden TransparentOverlayView to the
 * decor view and hooks layout changes so width and height reach the data provider. When the window
 * count grows, the newest window either gets a PopupTouchInterceptor on its owning PopupWindow or
 * the hidden view plus a TouchListener. stop() schedules the polling task and sets running, and
 * start() cancels it and clears running. A static sequence number is persisted through the
 * resource store.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.screencapture.ScreenCaptureRequestPermissionsActivity;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.gui.ViewUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TouchOverlayMonitor extends AbstractLifecycleCallbacks implements LogCollector2 {
    private static final String logTag = "s4";

    /**
     * Exact class names only, so subclasses of these activities are not matched; their decor views
     * get an overlay with the touch handler disabled.
     */
    private static final List<String> excludedActivityNames = new ArrayList<String>(
            Arrays.asList(
                    ScreenCaptureRequestPermissionsActivity.class.getName(),
                    SendBundleActivity.class.getName(),
                    EditScreenshotActivity.class.getName(),
                    FeedbackActivity.class.getName()));

    /**
     * Volatile because the listener is stored here but may be read from other threads.
     */
    private volatile StateChangeListener listener;
    /**
     * Non-null exactly while a periodic task scheduled by stop() is pending.
     */
    private ScheduledFuture<?> updateTask;

    /**
     * Once a reflection error is seen, every later poll returns early for the life of this
     * instance.
     */
    private boolean failed;
    /**
     * Stays null until the first successful read, so windows already open at that point are not
     * treated as new.
     */
    private Integer lastOverlayCount;
    private int lastDialogCount;

    private boolean running;

    /**
     * Shared by all instances; 0 means "not loaded yet", so a stored value of 0 is reloaded at
     * each construction.
     */
    private static int sequenceNumber = 0;

    public TouchOverlayMonitor() {
        // load the stored sequence number on first use
        if (sequenceNumber == 0) sequenceNumber = AgentCore.getInstance().getResourceStore().getSequenceNumber();
    }

    /**
     * Wraps from Integer.MAX_VALUE back to 0, e.g. 2147483647 becomes 0, and each new value is
     * written to the resource store.
     */
    public static int nextSequenceNumber() {
        sequenceNumber = sequenceNumber == Integer.MAX_VALUE ? 0 : sequenceNumber + 1;

        // remember the current sequence number
        AgentCore.getInstance().getResourceStore().setSequenceNumber(sequenceNumber);

        return sequenceNumber;
    }

    @Override
    public HashMap<String, TraceEvent> getTraceEvents() {
        return null;
    }

    public boolean isRunning() {
        return running;
    }

    public void setListener(StateChangeListener l) {
        listener = l;
    }

    public StateChangeListener getListener() {
        return listener;
    }

    @Override
    public void stop() {
        running = true;
        // Calling this twice keeps the single existing periodic task instead of scheduling a
        // second one.
        if (updateTask != null) return;

        // In service mode no task is scheduled, although running is already set to true.
        if (!AgentCore.getInstance().isServiceMode()) {
            updateTask = AgentCore.getInstance().getBackgroundExecutor().scheduleAtFixedRate(new ActionRunnable2(this, ACTION_START_MONITORING), 0, 100, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void start() {
        running = false;
        // Reads the field once so the null check and the cancel act on the same future;
        // cancel(false) lets a poll that is already running finish, and clearing the field lets
        // stop() schedule a fresh task.
        Future<?> task = updateTask;
        if (task != null) {
            task.cancel(false);
            updateTask = null;
        }
    }

    private static final int ACTION_START_MONITORING = 1;

    /**
     * Runs the update synchronously on the caller's thread, while requestOverlayUpdate posts it
     * through TaskExecutor.
     */
    public static void triggerOverlayUpdate(TouchOverlayMonitor monitor) {
        monitor.updateTouchesOverlay();
    }

    public static void requestOverlayUpdate(TouchOverlayMonitor events) {
        events.scheduleOverlayUpdate();
    }

    public static String getTag() {
        return logTag;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // A weak reference, so a finished activity can still be collected; updateTouchesOverlay
        // skips work when this activity is no longer usable.
        resumedActivity = new WeakReference<Activity>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Passing false for setTouchListener makes attachInvisibleView register the layout
        // listener on this decor overlay.
        attachInvisibleView((ViewGroup) activity.getWindow().getDecorView(), isExcludedActivity(activity), false);
    }

    public Activity getResumedActivity() {
        return resumedActivity == null ? null : resumedActivity.get();
    }

    /**
     * Handles only the newest window. A popup interceptor is tried first, and only if none applies
     * does a TYPE_APPLICATION ViewGroup get the hidden view with a touch listener.
     */
    private void handleDialogView(View dialog) {
        if (!(dialog.getLayoutParams() instanceof WindowManager.LayoutParams)) return;

        WindowManager.LayoutParams dialogParams = (WindowManager.LayoutParams) dialog.getLayoutParams();

        if (installPopupInterceptor(dialog)) return;

        if (dialogParams.type == WindowManager.LayoutParams.TYPE_APPLICATION) {
            if (dialog instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) dialog;

                attachInvisibleView(vg, false, true);
            }
        }
    }

    private WeakReference<Activity> resumedActivity;

    private void scheduleOverlayUpdate() {
        TaskExecutor.post(new ActionRunnable2(this, ACTION_SCHEDULE_OVERLAY_UPDATE));
    }

    private static final int ACTION_SCHEDULE_OVERLAY_UPDATE = 0;

    /**
     * Gives up quietly unless the resumed activity is usable, no reflection failure has occurred,
     * and the display context, global window manager and views list can all be read.
     */
    private void updateTouchesOverlay() {
        try {
            if (!ViewUtils.canBeUsed(getResumedActivity())) {
                return;
            }

            if (failed) return;

            Context context = AppContextHolder.getDisplayContext();
            if (context == null) return;

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Object globalWm = WindowFieldReflector.getWindowManagerGlobalField().get(wm);
            if (globalWm == null) return;

            List<?> views = WindowFieldReflector.getViews(globalWm);
            if (views == null) return;

            updateWindowState(views);

            // For example, if the previous count was 2 and there are now 3 windows, the view at
            // index 2 is handled; if two windows open between polls, only the last one is
            // examined.
            if (lastOverlayCount != null && views.size() > lastOverlayCount) {
                handleDialogView((View) views.get(views.size() - 1));
            }

            // Also stored when the count shrinks, so a window that reopens later is detected
            // again.
            lastOverlayCount = views.size();
        } catch (Exception e) {
            DebugLogger.error(logTag, "Failed to update touches overlay.", e);

            // Only reflection errors disable polling; any other exception is logged and retried on
            // the next tick.
            if (ReflectionUtils.isReflectionException(e)) {
                failed = true;
            }
        } catch (OutOfMemoryError e) {
            DebugLogger.error(logTag, "Failed to update touches overlay.", e);

            if (ReflectionUtils.isReflectionException(e)) {
                failed = true;
            }
        }
    }

    private void attachInvisibleView(ViewGroup vg, boolean disableTouchHandler, boolean setTouchListener) {
        // do not reinstall view in case there is already one - to prevent several listeners to be attached
        TransparentOverlayView invisibleView = (TransparentOverlayView) vg.findViewById(R.id.jalvibex_invisible_view);
        if (invisibleView == null) {
            invisibleView = new TransparentOverlayView(vg.getContext(), this, disableTouchHandler);

            invisibleView.makeInvisible();

            vg.addView(invisibleView);

            // Set only when the overlay is newly created, so the group gets at most one
            // TouchListener from here.
            if (setTouchListener)
                vg.setOnTouchListener(new TouchListener(vg, this));
        }

        if (!setTouchListener) {
            // Removing before adding keeps the shared listener registered once, even when the
            // overlay already existed.
            invisibleView.removeOnLayoutChangeListener(layoutListener);
            invisibleView.addOnLayoutChangeListener(layoutListener);
        }
    }

    /**
     * A single instance, because the remove-then-add step in attachInvisibleView depends on
     * identity.
     */
    private final View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Ignores zero-size layouts and forwards the right and bottom coordinates.
            if (right != 0 && bottom != 0) {
                try {
                    if (AgentCore.getInstance().getDataProvider() == null) {
                        DebugLogger.warning(getTag(), "System generator is null in mLayoutChangeListener.onLayoutChange()");
                    } else {
                        AgentCore.getInstance().getDataProvider().scheduleOrientationUpdate(right, bottom);
                    }
                } catch (Exception e) {
                    DebugLogger.error(getTag(), "Failed to handle onLayoutChange event.", e);
                } catch (OutOfMemoryError e) {
                    DebugLogger.error(getTag(), "Failed to handle onLayoutChange event.", e);
                }
            }
        }
    };

    private boolean isExcludedActivity(Activity activity) {
        if (activity == null) return false;
        String activityClassName = activity.getClass().getName();

        return excludedActivityNames.contains(activityClassName);
    }

    /**
     * Example: if lastDialogCount is 2 and now 1, both timestamps update; if now 0, only the
     * close-dialog timestamp does. Because lastDialogCount starts at 0, the first pass never
     * signals a close.
     */
    private void updateWindowState(List<?> views) {
        if (views == null) return;

        int dialogsCount = 0;
        boolean hasFocus = false;

        for (Object o : views) {
            if (!(o instanceof View)) continue;

            View v = (View) o;

            if (!(v.getLayoutParams() instanceof WindowManager.LayoutParams)) continue;

            // True if any window in the list has focus.
            hasFocus |= v.hasWindowFocus();
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) v.getLayoutParams();
            if (params.type == WindowManager.LayoutParams.TYPE_APPLICATION) {
                dialogsCount++;
            }
        }

        if (lastDialogCount > dialogsCount) {
            AgentCore.getInstance().state.updateCloseDialogTimestamp();
        }

        if (dialogsCount > 0 && lastDialogCount > dialogsCount) {
            AgentCore.getInstance().state.updateCloseNotOnlyDialogTimestamp();
        }

        AgentCore.getInstance().state.setAppWindowHasFocus(hasFocus);

        lastDialogCount = dialogsCount;
    }

    private boolean installPopupInterceptor(final View dialog) {
        // Applies only up to Android 9 (API 28); on newer versions it returns false and the
        // overlay path is used instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) return false;

        // A name containing '$' marks an inner class, whose outer instance is read through the
        // cached outer field.
        if (dialog.getClass().getName().contains("$")) {
            // $ sign indicates that class is inner class
            try {
                Field f0 = ReflectionUtils.getOuterFieldCached(dialog);
                Object outer = f0.get(dialog);
                if (!(outer instanceof PopupWindow)) return false;

                final PopupWindow pw = (PopupWindow) outer;
                Object o = WindowFieldReflector.getTouchInterceptorField().get(pw);

                // Skips installing a second PopupTouchInterceptor, yet still returns true so
                // handleDialogView does not also attach an overlay.
                if (!(o instanceof PopupTouchInterceptor)) {
                    pw.setTouchInterceptor(new PopupTouchInterceptor(dialog, this));
                }

                return true;
            } catch (Exception e) {
                // On failure this returns false, so the window falls through to the
                // TYPE_APPLICATION overlay handling.
                DebugLogger.error(logTag, "Failed to get this$0 field for " + dialog.getClass().getSimpleName(), e);
            }
        }

        return false;
    }
}
