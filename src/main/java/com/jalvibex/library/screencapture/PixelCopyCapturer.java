/*
 * Captures frames of the app's own windows with Android PixelCopy for a screen-recording session.
 * A self-rescheduling runnable calls captureFrame under the shared CaptureLock. captureInternal
 * then collects the current activity's window targets, through reflection on the window manager's
 * root lists or, from API 26, the activity window alone. drawTargets issues asynchronous copies
 * into cached bitmaps. Each CopyRequest callback counts finishedCount against visibleCount, and
 * the last one runs drawSurfaces, which composites the bitmaps onto the frame canvas, hands the
 * frame to the session and schedules the next capture. visibleCount, lastSource and lastTargetHash
 * carry state from one frame to the next.
 */
package com.jalvibex.library.screencapture;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.LruCache;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.jalvibex.library.AppContextHolder;
import com.jalvibex.library.DebugLogger;
import com.jalvibex.library.SecureViewManager;
import com.jalvibex.library.SessionException;
import com.jalvibex.library.TaskExecutor;
import com.jalvibex.library.VideoSource;
import com.jalvibex.library.WindowFieldReflector;
import com.jalvibex.library.AgentCore;
import com.jalvibex.library.CaptureMode;
import com.jalvibex.library.CollectionUtils;
import com.jalvibex.library.data.ActivityThemeInfo;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.IntCounter;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.RectSerializer;
import com.jalvibex.library.util.ViewTreeWalker.ViewFilter;
import com.jalvibex.library.util.gui.ViewUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Restricted to API 24+ because the PixelCopy Surface and SurfaceView overloads need it; the
 * Window overload is additionally guarded for API 26 where it is used.
 */
@TargetApi(Build.VERSION_CODES.N)
final class PixelCopyCapturer extends FrameCaptureBase {
    private static final String TAG = "f";
    /**
     * Six reusable request slots: drawTargets handles at most copyRequests.length / 2 = 3 targets
     * and each target can issue two copies (window plus SurfaceView), so a pass never needs more
     * than six slots.
     */
    private final CopyRequest[] copyRequests = new CopyRequest[6];
    /**
     * Capacity equals the slot count, so each slot can keep one bitmap per source size; any bitmap
     * leaving the cache is recycled by entryRemoved.
     */
    private final BitmapLruCache bitmapCache = new BitmapLruCache(copyRequests.length);
    /**
     * Caches the SurfaceView found inside a view, including a null result; weak keys let detached
     * views be collected, and onViewDetached drops the entry explicitly.
     */
    private final WeakHashMap<View, WeakReference<SurfaceView>> surfaceViews = new WeakHashMap<>();
    /**
     * Number of copy requests issued for the current frame; while it is above zero,
     * captureInternal refuses new video captures, and it returns to zero after the last callback
     * or on any abort.
     */
    private int visibleCount;
    /**
     * Callbacks received so far for the current frame; compared with visibleCount to detect the
     * last one.
     */
    private int finishedCount;
    /**
     * Screen offsets of scrollable ancestors keyed by view; layoutListener removes entries when a
     * layout changes.
     */
    private final WeakHashMap<View, Point> viewOffsets = new WeakHashMap<>();
    /**
     * Scratch list filled by collectTargets and cleared again after use, so pooled targets are not
     * referenced between frames.
     */
    private final ArrayList<CaptureTarget> windowTargets = new ArrayList<>();
    /**
     * Crop source for drawSurfaces; left is never assigned, so it stays 0 and only top, right and
     * bottom vary.
     */
    private final Rect sourceRect = new Rect();
    /**
     * Growable pool of targets reused across frames; poolIndex is the next free entry and is reset
     * to 0 at the start of each collection.
     */
    private final List<CaptureTarget> targetPool = new ArrayList<>();
    private int poolIndex;
    /**
     * Counts the requests issued in the current drawTargets pass and doubles as the index of the
     * next free slot in copyRequests.
     */
    private final IntCounter copyCounter = new IntCounter();
    /**
     * Reused one-element list for the activity-window fallback; slot 0 is seeded with null in the
     * constructor so set(0, ...) works later.
     */
    private final ArrayList<CaptureTarget> activityTargets = new ArrayList<>();
    /**
     * When set, every SurfaceView is drawn together with its window, and slots whose copy failed
     * are not painted black.
     */
    private final boolean forceDrawAll;

    public PixelCopyCapturer(CaptureListener listener, Handler handler, ScreenCaptureSession session,
                             InternalVideoMode frameState, Display display) {
        super(listener, handler, session, frameState, display);
        // Slots are created once and reconfigured for every copy, so no request objects are
        // allocated per frame.
        for (int i = 0; i < copyRequests.length; ++i) {
            copyRequests[i] = new CopyRequest();
        }
        activityTargets.add(null);
        forceDrawAll = AgentCore.getInstance().getNullableBooleanOption("forceDrawAllSurfaces", false);
    }

    /**
     * Drops the cached offset for the view whose layout changed, so getScreenOffset recomputes it
     * next time.
     */
    private final View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            synchronized (viewOffsets) {
                viewOffsets.remove(view);
            }
        }
    };

    /**
     * Drives the capture loop: each run ends by scheduling itself again, either directly or from
     * drawSurfaces once copies complete.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            captureFrame();
        }
    };

    /**
     * Besides the base handling, forgets the cached SurfaceView lookup so a detached view is
     * searched again if it reattaches.
     */
    @Override
    public void onViewDetached(View view) {
        super.onViewDetached(view);
        synchronized (surfaceViews) {
            surfaceViews.remove(view);
        }
    }

    /**
     * Returns the screen position of the nearest scrollable ancestor reported by
     * SecureViewManager, or (0,0) when there is none; only the (0,0) result is stored, and the
     * layout listener is removed before being added so the ancestor carries it once.
     */
    private Point getScreenOffset(View view) {
        synchronized (viewOffsets) {
            Point result = viewOffsets.get(view);
            if (result == null) {
                View scrollable = SecureViewManager.getScrollableAncestor(view);
                if (scrollable == null) {
                    result = new Point(0, 0);
                    viewOffsets.put(view, result);
                } else {
                    scrollable.getLocationOnScreen(locationBuffer);
                    result = new Point(locationBuffer[0], locationBuffer[1]);
                    scrollable.removeOnLayoutChangeListener(layoutListener);
                    scrollable.addOnLayoutChangeListener(layoutListener);
                }
            }
            return result;
        }
    }

    /**
     * Invokes the cached reflective method on the view to reach its root object, then reads that
     * object's surface field; true only if the field holds a Surface that reports isValid.
     * Reflection failures propagate through drawTarget to captureInternal's catch.
     */
    private boolean hasValidSurface(View view) throws NoSuchMethodException, InvocationTargetException,
            IllegalAccessException, NoSuchFieldException {
        Method getViewRootImplMethod = ReflectionCache.getViewRootImplMethod();
        Object viewRootImpl = getViewRootImplMethod.invoke(view);
        Field surfaceField = ReflectionCache.getSurfaceField(viewRootImpl);
        Object surfaceHolder = surfaceField.get(viewRootImpl);
        if (surfaceHolder instanceof Surface) {
            Surface surface = (Surface) surfaceHolder;
            return surface.isValid();
        }
        return false;
    }

    /**
     * Returns the cached SurfaceView, or searches the view's subtree once and caches the result
     * even when it is null. A cached reference whose SurfaceView was collected yields null without
     * a new search.
     */
    private SurfaceView findSurfaceView(View view) {
        SurfaceView surfaceView;
        synchronized (surfaceViews) {
            WeakReference<SurfaceView> maybeSurfaceView = surfaceViews.get(view);
            if (maybeSurfaceView != null) {
                return maybeSurfaceView.get();
            }

            surfaceView = ViewUtils.getViewOfType(view, SurfaceView.class);
            surfaceViews.put(view, new WeakReference<>(surfaceView));
        }
        // Remove-then-add keeps exactly one registration of the listener even though this path
        // runs each time the cache misses.
        view.removeOnLayoutChangeListener(surfaceLayoutListener);
        view.addOnLayoutChangeListener(surfaceLayoutListener);
        return surfaceView;
    }

    @Override
    public void reset() {
        // evictAll recycles every cached bitmap through entryRemoved; clearing lastSource and
        // lastTargetHash makes the next frame clear the canvas and re-register scroll listeners.
        super.reset();
        bitmapCache.evictAll();
        visibleCount = 0;
        lastSource = null;
        lastTargetHash = null;
    }

    @Override
    public boolean start(long latency) {
        // Zeroing visibleCount first ensures captureInternal is not blocked by copies left over
        // from an earlier run.
        visibleCount = 0;
        prepareCapture(CaptureMode.Video);

        // The first capture runs 50 ms after start; every later one is scheduled by the loop
        // itself.
        TaskExecutor.schedule(retryRunnable, 50);
        return super.start(latency);
    }

    /**
     * Empties every pooled target so no window, view or surface stays referenced between frames.
     */
    private void releaseTargets() {
        for (CaptureTarget target : targetPool) {
            target.clear();
        }
    }

    private void captureFrame() {
        // tryLock avoids blocking the handler; if another capture or callback holds the lock, the
        // attempt is retried with the delay computed for a null capture time.
        if (!CaptureLock.getLock().tryLock()) {
            TaskExecutor.schedule(retryRunnable, ScreenFrameWriter.computeFrameDelay(null));
            return;
        }

        try {
            captureInternal(CaptureMode.Video);
        } finally {
            releaseTargets();
            CaptureLock.releaseLock();
        }
    }

    /**
     * Emits the current buffer unchanged, stamped with the current wall-clock time, for frames
     * where no copy could be used.
     */
    private void drawFallbackFrame() throws IOException, SessionException {
        int orientation = DeviceInfoProvider.getInstance().getOrientation();
        ViewFilter filter = DeviceInfoProvider.getInstance().getViewFilter();
        session.onFrameReady(buffer, frameInfo, frameState, System.currentTimeMillis(),
                true, orientation, filter, display);
    }

    /**
     * Holds either a Window or a view with its Surface; each setter clears the other form, so
     * getView returns the window's decor view only for window targets.
     */
    public static class CaptureTarget {
        View view;
        Surface surface;
        Window window;

        public void setTarget(View view, Surface surface) {
            this.view = view;
            this.surface = surface;
            this.window = null;
        }

        public View getView() {
            return window != null ? window.peekDecorView() : view;
        }

        public void setWindow(Window window) {
            this.window = window;
            this.view = null;
            this.surface = null;
        }

        public void clear() {
            setWindow(null);
        }
    }

    /**
     * Grows the pool lazily up to poolIndex; because collectActivityTargets resets poolIndex each
     * frame, the pool only grows to the largest number of targets seen in one frame.
     */
    private CaptureTarget obtainTarget() {
        while (targetPool.size() <= poolIndex) {
            targetPool.add(new CaptureTarget());
        }
        CaptureTarget target = targetPool.get(poolIndex);
        ++poolIndex;
        return target;
    }

    /**
     * Returns true when the session or privacy state is blocked while capture is active. The
     * caller then skips the pixel copy and emits a fallback frame instead.
     */
    private boolean isCaptureBlocked() {
        // The blocked states are consulted only when the skip-frames-on-scroll option is on or the
        // state tracker reports non-hidden views; otherwise capture is never blocked here.
        if (AgentCore.getInstance().isSkipFramesOnScroll() ||
                AgentCore.getInstance().getStateTracker().hasNonHiddenViews()) {
            synchronized (sessionState) {
                if (sessionState.isBlocked()) {
                    return true;
                }
            }
            return privacyState.isBlocked();
        }
        return false;
    }

    /**
     * Returns null to request the fallback path (reflection disabled, no display context, missing
     * or unequal lists, or an excluded activity); otherwise returns the targets to draw in
     * bottom-to-top order.
     */
    private List<CaptureTarget> collectWindowManagerTargets(Activity activity) {
        if (reflectionDisabled) {
            return null;
        }

        LinkedList<CaptureTarget> result = new LinkedList<>();
        try {
            Context context = AppContextHolder.getDisplayContext();
            if (context == null) {
                return null;
            }

            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            Object windowManagerGlobal = null;
            try {
                windowManagerGlobal = WindowFieldReflector.getWindowManagerGlobalField().get(windowManager);
            } catch (NoSuchFieldException exception) {
                // Once the field is missing, the flag makes every later call return null at once
                // instead of retrying the reflection.
                reflectionDisabled = true;
            }

            if (windowManagerGlobal == null) {
                return null;
            }
            Field rootsField = WindowFieldReflector.getRootsField(windowManagerGlobal);
            List<?> rootViews = (List<?>) rootsField.get(windowManagerGlobal);
            List<?> layoutParams = WindowFieldReflector.getViews(windowManagerGlobal);

            if (layoutParams == null || rootViews == null) {
                return null;
            }

            // The two lists must be parallel: entry i of one belongs to entry i of the other,
            // which collectSurfaceTargets relies on.
            if (layoutParams.size() != rootViews.size()) {
                return null;
            }

            windowTargets.clear();
            collectTargets(layoutParams, rootViews, activity, windowTargets);

            // Walks from the topmost target downward, prepending each one so the result keeps
            // bottom-to-top order, and stops at the first non-floating full window because it
            // hides everything below. Example: [A base, P popup] gives P, then A; A's theme is not
            // floating, so the walk stops with [A, P].
            for (int i = windowTargets.size() - 1; i >= 0; --i) {
                CaptureTarget target = windowTargets.get(i);
                Context targetContext = target.view.getContext();
                // Targets without a context are dropped and do not stop the walk.
                if (targetContext == null) {
                    continue;
                }

                result.add(0, target);
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) target.view.getLayoutParams();

                if (params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                    // we already have the top target, so skip all lower targets
                    Activity baseApplication = ViewUtils.findActivity(target.view);
                    if (baseApplication == null || isActivityExcluded(baseApplication)) {
                        // we don't know for sure, but just in case, cancel here completely
                        return null;
                    }

                    if (isNotFloating(getThemeInfo(baseApplication.getTheme()))) {
                        break;
                    }
                } else if (params.type == WindowManager.LayoutParams.TYPE_APPLICATION) {
                    // A TYPE_APPLICATION window without a themed context is kept, but its floating
                    // state cannot be checked, so the walk continues below it.
                    if (!(targetContext instanceof ContextThemeWrapper)) {
                        continue;
                    }
                    if (isNotFloating(getThemeInfo(targetContext.getTheme()))) {
                        break;
                    }
                }
            }
            // Clears the scratch list; the chosen targets live on only in the result.
            windowTargets.clear();
        } catch (Exception exception) {
            // Any failure is logged and the list built so far is returned, which may be empty; an
            // empty list makes collectActivityTargets fall back to the activity window.
            DebugLogger.error(TAG, "getViewsToDrawFromWindowManager failed", exception);
        }
        return result;
    }

    /**
     * For each TYPE_APPLICATION window whose themed context wraps an Activity, moves that
     * activity's base window ahead of it if the base window sits later. Example: [D (child of A),
     * A base] becomes [A, D], so A is drawn beneath D.
     */
    private static void prioritizeThemedTargets(ArrayList<CaptureTarget> targets) {
        for (int i = 0; i < targets.size(); ++i) {
            CaptureTarget target = targets.get(i);
            WindowManager.LayoutParams layoutParams = ((WindowManager.LayoutParams) target.view.getLayoutParams());
            if (layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION
                    && target.view.getContext() instanceof ContextThemeWrapper) {
                ContextThemeWrapper me = (ContextThemeWrapper) target.view.getContext();
                Context baseContext = me.getBaseContext();
                if (baseContext instanceof Activity) {
                    int index = indexOfActivityTarget(targets, (Activity) baseContext);
                    if (index > i) {
                        targets.set(i, targets.get(index));
                        targets.set(index, target);
                    }
                }
            }
        }
    }

    private static boolean isNotFloating(ActivityThemeInfo activityThemeInfo) {
        return !activityThemeInfo.IsWindowFloating;
    }

    /**
     * Returns the activity's window only when the activity is usable, not excluded, and its decor
     * view exists and is attached; otherwise null.
     */
    private static Window getActivityWindow(Activity activity) {
        if (ViewUtils.canBeUsed(activity)) {
            if (activity.getWindow() != null) {
                if (isActivityExcluded(activity)) {
                    // we don't know for sure, but just in case, cancel here completely
                    return null;
                }

                View peekDecorView = activity.getWindow().peekDecorView();
                if (peekDecorView != null && ViewUtils.isAttachedToWindowSafe(peekDecorView)) {
                    return activity.getWindow();
                }
            }
        }
        return null;
    }

    /**
     * Resets the pool before collecting; window-manager targets are preferred, and below API 26
     * there is no fallback because copying a Window needs that release.
     */
    private List<CaptureTarget> collectActivityTargets(Activity activity) {
        poolIndex = 0;
        List<CaptureTarget> windowManagerTargets = collectWindowManagerTargets(activity);
        if (!CollectionUtils.isListEmpty(windowManagerTargets)) {
            return windowManagerTargets;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }

        Window window = getActivityWindow(activity);
        if (window != null) {
            CaptureTarget target = obtainTarget();
            target.setWindow(window);
            activityTargets.set(0, target);
            return activityTargets;
        }
        return null;
    }

    /**
     * In video mode, a capture is skipped while inactive or while copies are still pending; this
     * early return skips the finally block, so no reschedule happens here and drawSurfaces
     * schedules the next run instead.
     */
    private void captureInternal(CaptureMode mode) {
        if ((!isActive() || visibleCount > 0) && mode == CaptureMode.Video) {
            return;
        }

        // Clears targets from the previous collection before the pool is filled again.
        releaseTargets();

        boolean copyPending = false;
        try {
            // now prepare for capturing
            captureTime = null;
            frameState.bind(AgentCore.getInstance());

            VideoSource videoSource;
            List<CaptureTarget> targets;

            prepareFrame(mode);

            // Non-activity mode only prepares the buffer and stamps the time; the finally block
            // schedules the next run.
            if (!frameState.isActivityMode()) {
                // for Internal mode just prepare and return
                if (buffer == null) {
                    prepareFrame(mode);
                }

                captureTime = System.currentTimeMillis();
                return;
            } else {
                Activity activity = AgentCore.getInstance().getCrashMonitor().getCurrentActivity();
                // With no current activity, captureTime stays null, so the retry uses the
                // null-time delay.
                if (activity == null) {
                    captureTime = null;
                    return;
                }

                targets = collectActivityTargets(activity);
            }

            if (CollectionUtils.isListEmpty(targets)) {
                return;
            }

            // A change in window count marks the layout dirty; -1 is treated as having no previous
            // count.
            if (lastTargetCount != -1 && lastTargetCount != targets.size()) {
                layoutState.setDirty(true);
            }
            lastTargetCount = targets.size();
            captureTime = System.currentTimeMillis();

            videoSource = VideoSource.getCurrent();
            // The identity hash over target views changes whenever the window set or its order
            // changes.
            int targetsHash = hashTargetViews(targets);

            boolean sourceChanged = lastSource != null && videoSource != lastSource;
            // Clearing to black on a source change or a new window set keeps stale pixels from
            // windows that are gone out of the next frame.
            if (sourceChanged || lastTargetHash == null || lastTargetHash != targetsHash) {
                // clear the canvas
                canvas.drawRGB(0, 0, 0);
            }
            // Scroll listeners are re-registered only for a new window set, not every frame.
            if (lastTargetHash == null || lastTargetHash != targetsHash) {
                registerScrollListeners(targets);
            }

            lastSource = videoSource;
            lastTargetHash = targetsHash;

            if (sourceChanged) {
                privacyState.setDirty(true);
            }

            // When blocked, captureTime is nulled and no copy is issued; the finally block still
            // schedules the next attempt.
            if (isCaptureBlocked()) {
                captureTime = null;
            } else if (drawTargets(targets, videoSource, mode)) {
                // wait for "onPixelCopyFinished"
                copyPending = true;
                return;
            }
        } catch (Exception | OutOfMemoryError e) {
            // On any failure visibleCount is zeroed so later captures are not blocked forever by a
            // pass that never completes.
            DebugLogger.error(TAG, "getDrawingCacheInternal failed", e);
            captureTime = null;
            visibleCount = 0;
        } finally {
            // The loop is rescheduled here only when no copy is pending; otherwise the last
            // PixelCopy callback does it through drawSurfaces.
            if (!copyPending) {
                TaskExecutor.schedule(retryRunnable, ScreenFrameWriter.computeFrameDelay(captureTime));
            }
        }
    }

    /**
     * Returns the index of the first TYPE_BASE_APPLICATION target whose view resolves to the given
     * activity, or -1.
     */
    private static int indexOfActivityTarget(ArrayList<CaptureTarget> targets, Activity activity) {
        for (int i = 0; i < targets.size(); ++i) {
            View view = targets.get(i).view;
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            if (params.type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                continue;
            }

            Activity viewActivity = ViewUtils.findActivity(view);
            if (viewActivity == activity) {
                return i;
            }
        }

        return -1;
    }

    /**
     * If the activity's base window is not already last, swaps it with the last excluded view
     * above it, so the excluded window is drawn beneath the activity. Example: [X, A, P, E] with E
     * excluded gives [X, E, P, A].
     */
    private static void prioritizeActivityTarget(ArrayList<CaptureTarget> targets, Activity activity) {
        int activityIndex = indexOfActivityTarget(targets, activity);
        if (activityIndex < 0 || activityIndex >= targets.size() - 1) {
            return;
        }

        // search for first excluded item from the end of the list
        int lastExcludedIndex = targets.size() - 1;
        // The scan stops at the first excluded view from the end; if none is found it ends at
        // activityIndex - 1, and if A itself is excluded it stops at activityIndex.
        for (; lastExcludedIndex >= activityIndex; --lastExcludedIndex) {
            if (isViewExcluded(targets.get(lastExcludedIndex).view)) {
                break;
            }
        }

        // Both of those cases mean nothing excluded lies above the activity, so the index is
        // forced to 0 and no swap happens.
        if (lastExcludedIndex <= activityIndex) {
            lastExcludedIndex = 0;
        }

        if (lastExcludedIndex > activityIndex) {
            // not at the end yet, so swap
            CaptureTarget tmp = targets.get(activityIndex);
            targets.set(activityIndex, targets.get(lastExcludedIndex));
            targets.set(lastExcludedIndex, tmp);
        }
    }

    /**
     * Order-sensitive 31-based hash of view identities; an empty list gives 1. Different sets can
     * collide, which would skip a canvas clear.
     */
    private static int hashTargetViews(List<CaptureTarget> targets) {
        int hash = 1;
        for (CaptureTarget target : targets) {
            hash = 31 * hash + System.identityHashCode(target.getView());
        }
        return hash;
    }

    private void registerScrollListeners(List<CaptureTarget> targets) {
        for (CaptureTarget target : targets) {
            View view = target.getView();
            if (view == null) {
                continue;
            }

            // Remove-then-add prevents the same listener from being registered twice on one tree.
            view.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            view.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        }
    }

    /**
     * Packs slot index, height and width into decimal fields. Example: slot 2 with a 1080x1920
     * source gives 200000000 + 19200000 + 1080 = 219201080. The fields overlap once width or
     * height reaches 10000.
     */
    private static Long bitmapCacheKey(Rect sourceRect, int poolIndex) {
        return (long) poolIndex * 100000000L + sourceRect.height() * 10000L + sourceRect.width();
    }

    /**
     * Scans slots in order for a cached bitmap of this source size that no request issued earlier
     * in the pass (indices below counter) already holds. It stops at the first slot with nothing
     * cached and creates a new bitmap under that slot's key. The size is divided by scale:
     * 1080x1920 at scale 2 gives 540x960.
     */
    private Bitmap obtainBitmap(Rect sourceRect, int counter) {
        Long key = 0L;
        // recycle
        poolScan:
        for (int i = 0; i < copyRequests.length; ++i) {
            // check if the last copied bitmap at the pool[i] available
            // warning: bitmapCache.get() promotes bitmap insertion time, so the Pool should be depleted
            // by iterating across its index, to not run out of possible bitmaps to pick hugging the same index
            key = bitmapCacheKey(sourceRect, i);
            Bitmap maybe = bitmapCache.get(key);
            if (maybe == null) {
                break;
            }

            // check if the copied bitmap already locked by the pending request
            for (int j = 0; j < counter; ++j) {
                if (copyRequests[j].bitmap == maybe) {
                    continue poolScan;
                }
            }

            return maybe;
        }

        // put the bitmap to the cache
        Bitmap bitmap = Bitmap.createBitmap(Math.round(sourceRect.width() / scale),
                Math.round(sourceRect.height() / scale), Bitmap.Config.ARGB_8888);
        // If every slot was cached and taken, key is the last slot's key and put replaces that
        // entry, which recycles the bitmap it held.
        bitmapCache.put(key, bitmap);
        return bitmap;
    }

    /**
     * Takes the next request slot and advances the counter. Video-mode callbacks run on this
     * capturer's handler, other modes on the TaskExecutor handler. Window targets are copied only
     * from API 26. SurfaceView copies are marked retryable and carry the scrollable ancestor's
     * screen offset.
     */
    private void requestCopy(CaptureTarget target, SurfaceView surfaceView, Rect sourceRect,
                             VideoSource videoSource, CaptureMode mode, IntCounter counter) {
        if (target == null && surfaceView == null) {
            return;
        }

        // obtain the bitmap
        Bitmap dst = obtainBitmap(sourceRect, counter.value);

        // make boilerplate for PixelCopy
        CopyRequest request = copyRequests[counter.value++];

        Handler useHandler = mode == CaptureMode.Video ? handler : TaskExecutor.getHandler();

        if (target != null) {
            request.configure(sourceRect, dst, videoSource, false, null);
            if (target.window != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    PixelCopy.request(target.window, dst, request, useHandler);
                }
            } else {
                PixelCopy.request(target.surface, dst, request, useHandler);
            }
        } else {
            request.configure(sourceRect, dst, videoSource, true, getScreenOffset(surfaceView));
            PixelCopy.request(surfaceView, dst, request, useHandler);
        }
    }

    /**
     * Any scroll marks the session state dirty, which isCaptureBlocked consults.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            synchronized (sessionState) {
                sessionState.setDirty(true);
            }
        }
    };

    /**
     * Shifts the rect's origin by the view's position in its window and sets its size to the
     * view's. Example: origin (0,0), SurfaceView at (0,200) sized 1080x600 gives (0,200,1080,800).
     */
    private void offsetToWindow(Rect targetRect, View view) {
        view.getLocationInWindow(locationBuffer);

        targetRect.left += locationBuffer[0];
        int x = targetRect.left;

        targetRect.top += locationBuffer[1];
        int y = targetRect.top;

        targetRect.right = x + view.getWidth();
        targetRect.bottom = y + view.getHeight();
    }

    /**
     * Returns false when the target cannot be drawn: no view, detached or hidden, empty size, not
     * laid out, invalid window surface, or a rejected rect. Otherwise it issues one or two copies,
     * depending on the SurfaceView it contains, and returns true.
     */
    private boolean drawTarget(CaptureTarget target, VideoSource videoSource, CaptureMode mode, IntCounter counter)
            throws NoSuchMethodException, NoSuchFieldException, IllegalAccessException, InvocationTargetException {
        SurfaceView surfaceView;
        Rect viewRect;

        ViewFilter filter = DeviceInfoProvider.getInstance().getViewFilter();
        View view = target.getView();
        if (view == null) {
            return false;
        }

        if (!ViewUtils.isAttachedToWindowSafe(view) || !view.isShown()) {
            return false;
        }

        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return false;
        }

        if (!ViewUtils.isLaidOutSafe(view, true)) {
            return false;
        }

        // skip views whose window surface is not valid
        if (!hasValidSurface(view)) {
            return false;
        }

        // getScrollRect may return null; isRectValid accepts that only for a screen-sized view.
        viewRect = getScrollRect(view, true);
        if (!isRectValid(view, viewRect)) {
            return false;
        }

        boolean containsRect = viewRect != null && viewRect.width() > 0 && viewRect.height() > 0;

        surfaceView = findSurfaceView(view);
        if (surfaceView != null && surfaceView.getHolder() != null && surfaceView.getHolder().getSurface() != null
                && surfaceView.getHolder().getSurface().isValid() && surfaceView.getWidth() > 0 && surfaceView.getHeight() > 0) {
            // draw the window and the SurfaceView separately if the SurfaceView covers less than 85% of the window
            boolean forceDrawView = false;
            // Averages the SurfaceView's share of the window's width and height. Example: 1080x600
            // inside 1080x1920 gives (100 + 31.25) / 2 = 65.6 < 85, so window and SurfaceView are
            // copied separately.
            if (containsRect) {
                float widthPercent = surfaceView.getWidth() / (float) viewRect.width() * 100f;
                float heightPercent = surfaceView.getHeight() / (float) viewRect.height() * 100f;
                forceDrawView = (widthPercent + heightPercent) / 2f < 85f;
            }

            if (forceDrawAll || forceDrawView) {
                // Draw the window, then the SurfaceView on top of it
                requestCopy(target, null, viewRect, videoSource, mode, counter);

                // counter.value now points at the slot the SurfaceView copy will take, so its
                // scratch rect holds that copy's source rect.
                Rect surfaceRect = copyRequests[counter.value].getScratchRect();
                surfaceRect.set(viewRect);
                offsetToWindow(surfaceRect, surfaceView);

                // The SurfaceView copy is issued only if its window rect passes the current view
                // filter.
                if (RectSerializer.isInFilter(filter, surfaceRect)) {
                    ++visibleCount;
                    requestCopy(null, surfaceView, surfaceRect, videoSource, mode, counter);
                }
            } else {
                // draw the SurfaceView only
                offsetToWindow(viewRect, surfaceView);
                requestCopy(null, surfaceView, viewRect, videoSource, mode, counter);
            }
        } else if (containsRect) {
            // there is a valid Rect but no SurfaceView
            // draw the view
            requestCopy(target, null, viewRect, videoSource, mode, counter);
        } else {
            // there is neither Rect nor SurfaceView, skip the view
            return false;
        }
        return true;
    }

    /**
     * Capacity counts entries, not bytes. Any bitmap that leaves the cache by eviction, removal,
     * evictAll or replacement with a different bitmap is recycled at once.
     */
    public static class BitmapLruCache extends LruCache<Long, Bitmap> {
        public BitmapLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        public void entryRemoved(boolean evicted, Long key, Bitmap oldValue, Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            if (oldValue != newValue) {
                oldValue.recycle();
            }
        }
    }

    /**
     * Per-slot state of one copy: source rect, destination bitmap, video source, retryable flag
     * and offset. ready is set by configure and cleared by a retryable failure, which makes
     * drawSurfaces paint that slot black.
     */
    public class CopyRequest implements PixelCopy.OnPixelCopyFinishedListener {
        private Rect rect;
        private Bitmap bitmap;
        private Rect scratchRect;
        private VideoSource mode;
        private boolean retryable;
        private Point offset;
        private boolean ready;

        /**
         * Created lazily and reused across frames to avoid allocating a Rect per copy.
         */
        public Rect getScratchRect() {
            if (scratchRect == null) {
                scratchRect = new Rect();
            }
            return scratchRect;
        }

        /**
         * A zero offset counts as none, so the top crop in drawSurfaces applies only to real
         * scroll offsets.
         */
        public boolean hasOffset() {
            return offset != null && (offset.x != 0 || offset.y != 0);
        }

        public void configure(Rect sourceRect, Bitmap bitmap, VideoSource mode, boolean retryable, Point offset) {
            this.rect = sourceRect;
            this.bitmap = bitmap;
            this.mode = mode;
            this.retryable = retryable;
            this.offset = offset;
            this.ready = true;
        }

        /**
         * Uses a blocking acquire because the callback must be counted, unlike captureFrame's
         * tryLock. Callbacks after the frame is complete, or while inactive, are ignored.
         * Retryable source errors keep the frame but blank their slot; any other failure nulls
         * captureTime so a fallback frame is sent. The last callback composites the frame.
         */
        @Override
        public void onPixelCopyFinished(int copyResult) {
            CaptureLock.acquireLock();
            boolean shouldDraw = false;
            try {
                if (!isActive()) {
                    return;
                }

                if (finishedCount < visibleCount) {
                    if (retryable && (copyResult == PixelCopy.ERROR_SOURCE_INVALID
                            || copyResult == PixelCopy.ERROR_SOURCE_NO_DATA)) {
                        ready = false;
                    } else if (copyResult != PixelCopy.SUCCESS || visibleCount == 0) {
                        // some error which cannot be retried
                        captureTime = null;
                    }
                    finishedCount++;
                    if (finishedCount == visibleCount) {
                        shouldDraw = true;
                        drawSurfaces();
                    }
                }
            } catch (Exception | OutOfMemoryError e) {
                DebugLogger.error(TAG, "onPixelCopyFinished failed", e);
            } finally {
                if (shouldDraw) {
                    // visibleCount is reset only when the frame was composited, which lets
                    // captureInternal start the next video capture.
                    visibleCount = 0;
                }
                CaptureLock.releaseLock();
            }
        }
    }

    /**
     * Draws only the topmost targets: with 5 targets, visibleCount is min(5, 3) = 3 and k starts
     * at 2, covering indices 2 to 4. Failures of lower targets are ignored, but a failure of the
     * topmost target or a video-source change aborts the pass.
     */
    private boolean drawTargets(List<CaptureTarget> targets, VideoSource videoSource, CaptureMode mode)
            throws InvocationTargetException, NoSuchMethodException, IllegalAccessException, NoSuchFieldException {
        visibleCount = Math.min(targets.size(), copyRequests.length / 2);
        finishedCount = 0;
        int k = Math.max(0, targets.size() - visibleCount);
        copyCounter.value = 0;
        while (k < targets.size()) {
            if (VideoSource.getCurrent() != videoSource) {
                // video source is not actual any more -> skip
                captureTime = null;
                visibleCount = 0;
                return false;
            }

            CaptureTarget target = targets.get(k);
            if (!drawTarget(target, videoSource, mode, copyCounter)) {
                if (k == targets.size() - 1) {
                    captureTime = null;
                    visibleCount = 0;
                    return false;
                }
                // otherwise silently ignore and continue drawing
            }

            ++k;
        }
        // The final visibleCount is the number of copies actually issued (up to six), so the
        // callback count matches the requests in flight.
        visibleCount = copyCounter.value;
        return true;
    }

    private void drawSurfaces() throws IOException, SessionException {
        // The next capture is scheduled first, so the loop continues even if composition throws.
        TaskExecutor.schedule(retryRunnable, ScreenFrameWriter.computeFrameDelay(captureTime));

        ViewFilter filter = DeviceInfoProvider.getInstance().getViewFilter();
        if (captureTime == null) {
            drawFallbackFrame();
        } else {
            int validCount = 0;
            // Slots are composited in the order they were issued, so upper windows are drawn over
            // lower ones.
            for (int i = 0; i < visibleCount; ++i) {
                // drawing
                CopyRequest request = copyRequests[i];

                computeDestRect(request.rect, request.mode);

                if (!request.ready) {
                    // With forceDrawAll, a failed slot leaves the underlying pixels instead of
                    // painting black.
                    if (!forceDrawAll) {
                        paint.setColor(Color.BLACK);
                        canvas.drawRect(destRect, paint);
                    }
                    continue;
                }

                // When recording is scaled down, the filter clears the anti-alias, dither and text
                // flags on every draw.
                if (AgentCore.getInstance().getVideoRecorder().getScale() < 1.0) {
                    if (drawFilter == null) {
                        drawFilter = new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG
                                | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG, 0);
                    }
                    canvas.setDrawFilter(drawFilter);
                }

                // Trims SurfaceView pixels that extend below the filter's bottom. Example:
                // rect.bottom 2000, filter.bottom 1920, scale 2 gives a 40 px cut from both source
                // and destination bottoms.
                if (request.retryable && request.rect.bottom > filter.bottom) {
                    int cutoffHeight = Math.round((request.rect.bottom - filter.bottom) / scale);

                    sourceRect.top = 0;
                    sourceRect.right = request.bitmap.getWidth();
                    sourceRect.bottom = request.bitmap.getHeight() - cutoffHeight;
                    destRect.bottom -= cutoffHeight;

                    canvas.drawBitmap(request.bitmap, sourceRect, destRect, paint);
                } else if (request.hasOffset() && request.offset.y > request.rect.top) {
                    int cutoffHeight = Math.round((request.offset.y - request.rect.top) / scale);

                    sourceRect.top = cutoffHeight;
                    sourceRect.bottom = request.bitmap.getHeight();
                    sourceRect.right = request.bitmap.getWidth();
                    destRect.top += cutoffHeight;

                    canvas.drawBitmap(request.bitmap, sourceRect, destRect, paint);
                } else {
                    canvas.drawBitmap(request.bitmap, destRect.left, destRect.top, paint);
                }
                ++validCount;
            }

            // If every slot failed, the fallback frame is sent instead of a black composite.
            if (validCount == 0) {
                drawFallbackFrame();
                return;
            } else if (frameState.isActivityMode()) {
                // copy the frame bitmap into the buffer
                ((Buffer) buffer).rewind();
                frameBitmap.copyPixelsToBuffer(buffer);
            }

            int orientation = DeviceInfoProvider.getInstance().getOrientation();
            session.onFrameReady(buffer, frameInfo, frameState, captureTime,
                    false, orientation, filter, display);
        }
    }

    /**
     * Builds targets from the parallel view and root lists, skipping null views, views without
     * window layout params, and roots whose surface field does not hold a Surface. Base windows
     * need a start time from the crash monitor and are ordered by it through insertTarget; other
     * windows are appended with time 0.
     */
    private void collectSurfaceTargets(List<?> layoutParams, List<?> rootViews, ArrayList<CaptureTarget> targets) {
        targetTimes.clear();
        instanceKeys.clear();

        AgentCore.getInstance().getCrashMonitor().fillActivityStartTimes(instanceKeys);

        for (int i = 0; i < layoutParams.size(); ++i) {
            View view = (View) layoutParams.get(i);

            if (view == null) {
                continue;
            }

            if (!(view.getLayoutParams() instanceof WindowManager.LayoutParams)) {
                continue;
            }

            Surface surface = null;
            Object rootView = rootViews.get(i);
            try {
                Field surfaceField = ReflectionCache.getSurfaceField(rootView);
                Object surfaceHolder = surfaceField.get(rootView);
                if (surfaceHolder instanceof Surface) {
                    surface = (Surface) surfaceHolder;
                } else {
                    continue;
                }
            } catch (Exception e) {
                continue;
            }

            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            if (params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                Activity context = ViewUtils.findActivity(view);
                if (context == null) {
                    continue;
                }

                String instanceKey = ObjectUtils.getInstanceKey(context);
                Long instanceTime = findInstanceTime(instanceKeys, instanceKey);
                if (instanceTime == null) {
                    continue;
                }

                insertTarget(targets, targetTimes, view, surface, instanceTime);
            } else {
                CaptureTarget target = obtainTarget();
                target.setTarget(view, surface);
                targets.add(target);
                targetTimes.add(0L);
            }
        }

    }

    /**
     * Inserts before the first entry whose time is not lower, so ties land ahead of existing
     * entries. Example: [P(0), A(100)] with B(50) becomes [P, B, A]; a time-0 popup added later
     * goes to the end.
     */
    private void insertTarget(ArrayList<CaptureTarget> outTargets, ArrayList<Long> outTimes,
                              View view, Surface surface,
                              Long time) {
        int insertIndex = 0;
        while (insertIndex < outTargets.size() && outTimes.get(insertIndex) < time) {
            ++insertIndex;
        }

        CaptureTarget target = obtainTarget();
        target.setTarget(view, surface);
        outTargets.add(insertIndex, target);
        outTimes.add(insertIndex, time);
    }

    /**
     * Order matters: base windows are first sorted by start time, then the activity target is
     * moved above excluded windows, then base windows are moved ahead of their child dialogs.
     */
    private void collectTargets(List<?> layoutParams, List<?> rootViews,
                                Activity activity,
                                ArrayList<CaptureTarget> outTargets) {
        if (layoutParams.isEmpty()) {
            return;
        }

        collectSurfaceTargets(layoutParams, rootViews, outTargets);
        prioritizeActivityTarget(outTargets, activity);
        prioritizeThemedTargets(outTargets);
    }

    /**
     * A null rect is rejected unless the view's width and height match the screen size according
     * to ComparisonUtils.isMatchingPair.
     */
    private boolean isRectValid(View view, Rect viewRect) {
        if (viewRect == null && !ComparisonUtils.isMatchingPair(view.getWidth(), screenSize.getWidth(),
                view.getHeight(), screenSize.getHeight())) {
            DebugLogger.warn(TAG, "viewRect is null in updateFrameBitmap() method");
            return false;
        }

        return true;
    }

    /**
     * Starts from the landscape or portrait frame rect; a null or screen-sized source leaves it
     * unchanged, otherwise the source is shifted and sized by scale. Example: portrait rect at
     * (0,0), source (0,200,1080,800), scale 2 gives (0,100,540,400).
     */
    private void computeDestRect(Rect viewRect, VideoSource videoSource) {
        RectSerializer.copyInto(videoSource == VideoSource.Landscape ? landscapeRect : portraitRect, destRect);
        if (viewRect == null || ComparisonUtils.isMatchingPair(viewRect.width(), screenSize.getWidth(),
                viewRect.height(), screenSize.getHeight())) {
            return;
        }

        destRect.left += (int) (viewRect.left / scale);
        destRect.top += (int) (viewRect.top / scale);

        destRect.right = destRect.left + Math.round(viewRect.width() / scale);
        destRect.bottom = destRect.top + Math.round(viewRect.height() / scale);
    }
}
