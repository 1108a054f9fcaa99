/*
 * Captures frames of the app's own screen by drawing its window root views in software into a
 * bitmap, then copying the pixels into a byte buffer for a listener. `videoRunnable` drives each
 * cycle. It calls `obtainFrame`, which takes `CaptureLock` and runs `obtainNextFrame`: that
 * gathers the windows, skips the frame if animations or scroll changes are pending, and draws each
 * root through `drawViews`. `obtainNextFrame` then posts `obtainNextFrameRunnable`, which
 * reschedules `videoRunnable` and delivers either the pixels or a skipped-frame marker. The shared
 * `frameTime` is the signal between them: null means the frame is unusable. Below Android 9,
 * active ripples are cleared by reflection before drawing and restored afterwards.
 */
package com.jalvibex.library.screencapture;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.RotateDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.jalvibex.library.AgentCore;
import com.jalvibex.library.AnimatorUtils;
import com.jalvibex.library.AppContextHolder;
import com.jalvibex.library.CanvasRecorder;
import com.jalvibex.library.CaptureMode;
import com.jalvibex.library.CollectionUtils;
import com.jalvibex.library.FrameContext;
import com.jalvibex.library.Logger;
import com.jalvibex.library.MaterialViewDetector;
import com.jalvibex.library.PlaneStrides;
import com.jalvibex.library.ReflectionUtils;
import com.jalvibex.library.SampleGate;
import com.jalvibex.library.StateChangeListener;
import com.jalvibex.library.TaskExecutor;
import com.jalvibex.library.TouchOverlayMonitor;
import com.jalvibex.library.VideoSource;
import com.jalvibex.library.WindowFieldReflector;
import com.jalvibex.library.data.ActivityThemeInfo;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.RectSerializer;
import com.jalvibex.library.util.ViewTreeWalker;
import com.jalvibex.library.util.gui.ViewUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;

final class ViewFrameCapture extends FrameCaptureBase {
    private static final String TAG = "h";

    /**
     * Set by `collectRippleDrawables` when a ripple is active or still exiting, and reset at the
     * start of each `drawViews`; once set, the rest of the frame is abandoned and `frameTime` is
     * cleared.
     */
    private boolean abortDraw;
    /**
     * Assigned only while it is false, so once true it stays true: after that, ripple preparation
     * and restoring are no longer attempted for later frames.
     */
    private boolean drawFailed;
    /**
     * Becomes true after a reflection failure in `drawBackground`, which stops `drawView` from
     * making the extra background pass.
     */
    private boolean backgroundDrawFailed;
    /**
     * Becomes true after a reflection failure in `drawWithoutBackground`, which turns that path
     * off so later draws go straight to `View.draw`.
     */
    private boolean noBackgroundDrawFailed = false;

    /**
     * The reflective lookup runs once; this flag is set whether or not the lookup succeeded.
     */
    private boolean animationHandlerInitialized;
    /**
     * The live list read from the framework's animation handler; it is nulled after an iteration
     * error, which disables the animation check for good because the lookup is not retried.
     */
    private List<?> animationCallbacks;

    /**
     * Fed by `captureListener` and read in `hasPendingAnimations`; both sides lock on this object
     * because the callback and the capture run on different paths.
     */
    private final SampleGate frameThrottle = new SampleGate(250L, SampleGate.GateMode.OnFalse);

    /**
     * Parallel to `rippleStates`: the drawable at index i has its saved state at index i. This
     * list is cleared after every restore.
     */
    private final ArrayList<RippleDrawable> rippleDrawables = new ArrayList<>();
    /**
     * A growing pool of state holders, reused across frames by `getRippleState` rather than
     * reallocated.
     */
    private final ArrayList<RippleState> rippleStates = new ArrayList<>();
    /**
     * Views whose ripples were still exiting; they are invalidated after restore so their ripple
     * animation resumes.
     */
    private final ArrayList<View> viewsWithAnimations = new ArrayList<>();
    /**
     * Weak keys let an entry vanish once its root view is no longer referenced; each list is
     * filled by `collectChildViews` and emptied after `drawViewWithChildren` uses it.
     */
    private final WeakHashMap<View, List<View>> childViewsMap = new WeakHashMap<>();
    /**
     * Scratch list for `getViewsFromWindowManager`, cleared before and after each use so it
     * doesn't hold window views between frames.
     */
    private final ArrayList<View> windowViews = new ArrayList<>();

    /**
     * Set by `start` and cleared by `drawView` after one extra background pass, so only the first
     * fully drawn view after a start gets that pass.
     */
    private volatile boolean started = false;

    /**
     * Reused for every child rectangle in `drawViewWithChildren`, avoiding an allocation per child
     * per frame.
     */
    private final Rect tempRect = new Rect();

    public ViewFrameCapture(CaptureListener listener, Handler handler, ScreenCaptureSession screenCaptureSession, InternalVideoMode videoMode, Display display) {
        super(listener, handler, screenCaptureSession, videoMode, display);
    }

    @Override
    public void reset() {
        // The bitmap is recycled and dropped; `obtainNextFrame` calls `updateBitmap` before any
        // drawing, which is where a new one is expected to come from.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }

        // With both values null, the next frame counts neither as a source change nor as a list
        // change, so it doesn't clear the canvas, but it does re-register the scroll listeners.
        lastSource = null;
        lastListHash = null;
    }

    @Override
    public boolean start(long timeOffset) {
        // Arms the one-time extra background pass in `drawView`.
        started = true;
        prepareCapture(CaptureMode.Video);

        // The first capture runs after 50 ms on `TaskExecutor`. If `isRecording()` is still false
        // then, `obtainNextFrame` returns before its try block, so no follow-up runnable is
        // posted.
        TaskExecutor.schedule(videoRunnable, 50L);

        TouchOverlayMonitor listener = AgentCore.getInstance().getListener();
        if (listener != null) {
            // Routes state changes from the touch overlay monitor into `frameThrottle` through
            // `captureListener`.
            listener.setListener(captureListener);
        }

        return super.start(timeOffset);
    }

    /**
     * Entry point of each capture cycle; it uses the non-blocking lock attempt, so a busy lock
     * only reschedules the capture.
     */
    private final Runnable videoRunnable = new Runnable() {
        @Override
        public void run() {
            obtainFrame(CaptureMode.Video, false);
        }
    };

    /**
     * Reports whether a finite animator is still playing, so that `obtainNextFrame` can drop the
     * frame. On Android 9 and above it always returns false. Below that, it inspects the
     * framework's animation callback list, which is fetched once by reflection.
     */
    private boolean hasRunningAnimations() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // running animators are not checked starting from Android 9
            return false;
        }

        if (!animationHandlerInitialized) {
            Exception exception = null;
            try {
                @SuppressLint("PrivateApi")
                Class<?> animationHandlerClazz = Class.forName("android.animation.AnimationHandler");
                // `getInstance` is static, so the class object passed as the receiver is ignored
                // by reflection.
                Object animationHandler = animationHandlerClazz.getMethod("getInstance").invoke(animationHandlerClazz);
                Field handlerCallbacksField = ReflectionUtils.findField(animationHandlerClazz, "mAnimationCallbacks");
                handlerCallbacksField.setAccessible(true);
                Object callbacks = handlerCallbacksField.get(animationHandler);
                // If the field holds something other than a List, `animationCallbacks` stays null
                // and this method returns false from then on.
                if (callbacks instanceof List<?>) {
                    animationCallbacks = (List<?>) callbacks;
                }
            } catch (Exception e) {
                exception = e;
            }

            if (exception != null) {
                Logger.error(TAG, "Failed to initialize AnimationHandler.", exception);
            }

            animationHandlerInitialized = true;
        }

        if (animationCallbacks != null) {
            try {
                // A ValueAnimator counts only if it doesn't repeat forever and hasn't reached its
                // total duration. For example, play time 120 ms of a 300 ms animator counts, while
                // 300 of 300 doesn't. An AnimatorSet counts if `hasRunningAnimators` finds a
                // finite child.
                for (Object callback : animationCallbacks) {
                    if (callback instanceof ValueAnimator) {
                        ValueAnimator valueAnimator = (ValueAnimator) callback;
                        if (valueAnimator.getRepeatCount() != ValueAnimator.INFINITE && valueAnimator.getCurrentPlayTime() < AnimatorUtils.getAnimatorTotalDuration(valueAnimator)) {
                            // animators without listeners are skipped,
                            // as are third party animations like CircularProgressBar
                            if (valueAnimator.getListeners() != null && !valueAnimator.getListeners().isEmpty() &&
                                    !valueAnimator.getListeners().get(0).getClass().getName().contains("com.mikhaellopez.circularprogressbar.CircularProgressBar")) {
                                return true;
                            }
                        }
                    } else if (callback instanceof AnimatorSet && hasRunningAnimators((AnimatorSet) callback)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "Failed to invoke getAnimationCountMethod()", e);
                animationCallbacks = null;
            }
        }

        return false;
    }

    /**
     * Depth-first over nested sets; returns true at the first ValueAnimator without infinite
     * repeat, without looking at play time or start state. Other Animator subclasses are ignored,
     * and a null set gives false.
     */
    private static boolean hasRunningAnimators(AnimatorSet animatorSet) {
        if (animatorSet == null) {
            return false;
        }

        ArrayList<Animator> animatorList = animatorSet.getChildAnimations();
        boolean hasAnimators = false;
        for (int i = 0; i < animatorList.size(); i++) {
            Animator animator = animatorList.get(i);
            if (animator instanceof AnimatorSet) {
                hasAnimators |= hasRunningAnimators((AnimatorSet) animator);
            } else if (animator instanceof ValueAnimator) {
                hasAnimators |= ((ValueAnimator) animator).getRepeatCount() != ValueAnimator.INFINITE;
            }

            if (hasAnimators) {
                return true;
            }
        }

        return false;
    }

    /**
     * Walks the tree depth-first and saves and clears the state of active ripple backgrounds on
     * the way. On Android 9 and above, or for a null view, it returns true without work. It
     * returns false only when collecting threw, and then the lists gathered so far are dropped. It
     * stops early once `abortDraw` is set, which the caller checks itself.
     */
    private boolean canRenderViewTree(View root, boolean sizeChanged) {
        if (Build.VERSION.SDK_INT >= 28) {
            return true;
        }

        // A null child is treated as renderable so it doesn't fail the whole tree.
        if (root == null) return true;

        try {
            collectAnimatingViews(root, sizeChanged);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to find views with animations", e);
            viewsWithAnimations.clear();
            rippleDrawables.clear();
            return false;
        }

        if (abortDraw) {
            // activity contains disappearing ripple effect
            return true;
        }

        if (!(root instanceof ViewGroup)) {
            // if root is leaf view, we consider views to be ready for draw
            return true;
        }

        ViewGroup viewGroup = (ViewGroup) root;
        // The child count is read once; the walk stops at the first failing subtree or as soon as
        // any view sets `abortDraw`.
        for (int index = 0, childCount = viewGroup.getChildCount(); index < childCount; index++) {
            if (!canRenderViewTree(viewGroup.getChildAt(index), sizeChanged)) {
                return false;
            }

            if (abortDraw) {
                break;
            }
        }

        return true;
    }

    /**
     * Only the view's background drawable is inspected for ripples.
     */
    private void collectAnimatingViews(View root, boolean sizeChanged) throws NoSuchFieldException, IllegalAccessException {
        Drawable rootBackground = root.getBackground();
        collectRippleDrawables(root, rootBackground, sizeChanged);
    }

    /**
     * Returns true when a scroll, a video source change or the touch throttle asks to skip this
     * frame. The gates are consulted only when frame skipping on scroll is enabled or the state
     * tracker has non-hidden views.
     */
    private boolean hasPendingAnimations() {
        if (!AgentCore.getInstance().isSkipFramesOnScroll() && !AgentCore.getInstance().getStateTracker().hasNonHiddenViews()) {
            return false;
        }

        boolean hasPendingAnimations;

        // The scroll listener sets this gate from the UI thread, so it is read under the same
        // monitor used at the write.
        synchronized (scrollGate) {
            hasPendingAnimations = scrollGate.hasChanged();
        }

        boolean throttled;

        synchronized (frameThrottle) {
            throttled = frameThrottle.hasChanged();
        }

        // Short-circuit order matters: `sourceGate.hasChanged()` is queried only when the scroll
        // gate reported no change.
        return hasPendingAnimations || sourceGate.hasChanged() || throttled;
    }

    /**
     * Lifts the top activity's base window to the highest activity slot by swapping. It scans from
     * the end down to the top activity's index for the last entry accepted by `isActivityView`.
     * For example, with the top activity at index 0 and the last accepted entry at 2 of 4, entries
     * 0 and 2 swap. If nothing later is accepted, the index stays at or below the top activity's
     * and nothing moves.
     */
    private static void moveActivityViewToTop(ArrayList<View> rootViews, Activity topActivity) {
        int topActivityViewIndex = indexOfActivityView(rootViews, topActivity);
        if (topActivityViewIndex < 0 || topActivityViewIndex >= rootViews.size() - 1) {
            // not found or already at top
            return;
        }

        int indexOfLastActivity = 0;

        for (int i = rootViews.size() - 1; i >= topActivityViewIndex; i--) {
            if (FrameCaptureBase.isActivityView(rootViews.get(i))) {
                indexOfLastActivity = i;
                break;
            }
        }

        if (indexOfLastActivity > topActivityViewIndex) {
            View topActivityView = rootViews.get(topActivityViewIndex);
            View lastActivityView = rootViews.get(indexOfLastActivity);

            rootViews.set(topActivityViewIndex, lastActivityView);
            rootViews.set(indexOfLastActivity, topActivityView);
        }
    }

    /**
     * Returns the index of the first base-application window whose activity is the given one, or
     * -1. The cast holds because `collectViewsFromWindows` keeps only views with
     * `WindowManager.LayoutParams`.
     */
    private static int indexOfActivityView(ArrayList<View> sortedViews, Activity activity) {
        for (int i = 0; i < sortedViews.size(); i++) {
            View windowView = sortedViews.get(i);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) windowView.getLayoutParams();
            if (params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                if (ViewUtils.findActivity(windowView) == activity) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Puts each application window, such as a dialog whose themed context wraps an activity, after
     * that activity's base window, so the dialog is drawn on top. Example: [dialog of A, A]
     * becomes [A, dialog of A]. The moved dialog is revisited later in the loop, but then its
     * activity sits at a lower index, so no second swap happens.
     */
    private static void sortViewsByActivity(ArrayList<View> sortedViews) {
        for (int i = 0; i < sortedViews.size(); i++) {
            View windowView = sortedViews.get(i);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) windowView.getLayoutParams();
            if (params.type == WindowManager.LayoutParams.TYPE_APPLICATION &&
                    windowView.getContext() instanceof ContextThemeWrapper) {
                ContextThemeWrapper context = (ContextThemeWrapper) windowView.getContext();
                if (context.getBaseContext() instanceof Activity) {
                    final int activityViewIndex = indexOfActivityView(sortedViews, (Activity) context.getBaseContext());
                    if (activityViewIndex > i) {
                        sortedViews.set(i, sortedViews.get(activityViewIndex));
                        sortedViews.set(activityViewIndex, windowView);
                    }
                }
            }
        }
    }

    /**
     * A window hides everything below it when its theme isn't floating and it is either not
     * translucent or has a solid background.
     */
    private static boolean isFullscreenWindow(View view, ActivityThemeInfo themeInfo) {
        boolean solidBackground = ViewUtils.hasSolidBackground(view, false);
        return (!themeInfo.IsWindowTranslucent || solidBackground) && !themeInfo.IsWindowFloating;
    }

    /**
     * The order of steps matters: sort base windows by activity start time, then lift the top
     * activity, then place dialogs after their owners. An empty window list leaves `result`
     * untouched.
     */
    private void collectViews(List<?> windowList, Activity topActivity, ArrayList<View> result) {
        if (!windowList.isEmpty()) {
            collectViewsFromWindows(windowList, result);
            moveActivityViewToTop(result, topActivity);
            sortViewsByActivity(result);
        }
    }

    /**
     * Returns root views bottom-to-top, keeping only windows from the topmost one down to the
     * first opaque fullscreen one. It returns null when the window manager internals can't be
     * reached or a base window's activity is unknown or must be skipped; either way
     * `getViewsToDraw` falls back to the decor view. After an exception it returns whatever was
     * collected so far.
     */
    private List<View> getViewsFromWindowManager(Activity topActivity) {
        // This flag is sticky: once the reflective field lookup has failed, the window manager
        // path is never tried again.
        if (windowManagerUnavailable) {
            return null;
        }

        LinkedList<View> rootViewsToDraw = new LinkedList<>();

        try {
            Context context = AppContextHolder.getDisplayContext();
            if (context == null) {
                return null;
            }

            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            Object windowManagerGlobal = null;
            try {
                windowManagerGlobal = WindowFieldReflector.getWindowManagerGlobalField().get(windowManager);
            } catch (NoSuchFieldException e) {
                windowManagerUnavailable = true;
            }

            if (windowManagerGlobal == null) {
                return null;
            }

            List<?> windowList = WindowFieldReflector.getViews(windowManagerGlobal);
            if (windowList == null) {
                return null;
            }

            windowViews.clear();
            collectViews(windowList, topActivity, windowViews);

            // Walks from the topmost window down and inserts each at the front, so the result
            // stays bottom-to-top. For [A, dialog], the dialog is added first and then A goes
            // before it; if the dialog were opaque fullscreen, A would be omitted.
            for (int i = windowViews.size() - 1; i >= 0; i--) {
                View view = windowViews.get(i);

                // skip views without a context, e.g. some 3rd party keyboards
                Context windowContext = view.getContext();
                if (windowContext == null) {
                    continue;
                }

                rootViewsToDraw.add(0, view);
                WindowManager.LayoutParams viewParams = (WindowManager.LayoutParams) view.getLayoutParams();

                if (viewParams.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                    Activity activity = ViewUtils.findActivity(view);
                    // A base window that can't be captured aborts the whole window list, not just
                    // that window.
                    if (activity == null || FrameCaptureBase.shouldSkipActivity(activity)) {
                        // the activity can't be captured
                        return null;
                    }

                    if (isFullscreenWindow(view, getThemeInfo(activity.getTheme()))) {
                        // fullscreen window, we don't need to draw views located below
                        break;
                    }
                } else if (viewParams.type == WindowManager.LayoutParams.TYPE_APPLICATION
                        && windowContext instanceof ContextThemeWrapper) {
                    // Application windows with a themed context are judged by their own theme, so
                    // a full-screen dialog also hides the windows under it.
                    if (isFullscreenWindow(view, getThemeInfo(windowContext.getTheme()))) {
                        // fullscreen window, we don't need to draw views located below
                        break;
                    }
                }
            }

            // Dropped right away so the scratch list doesn't keep window views alive between
            // frames.
            windowViews.clear();
        } catch (Exception e) {
            Logger.error(TAG, "getViewsToDrawFromWindowManager failed", e);
        }

        return rootViewsToDraw;
    }

    private void collectViewsFromWindows(List<?> windowList, ArrayList<View> result) {
        // `sortKeys` runs parallel to `result` (which the caller has just cleared), holding each
        // entry's activity start time, or 0 for other windows.
        sortKeys.clear();
        activityTimes.clear();

        AgentCore.getInstance().getCrashMonitor().fillActivityStartTimes(activityTimes);

        for (int i = 0; i < windowList.size(); i++) {
            View rootView = (View) windowList.get(i);
            // Null views and views without window layout params are skipped, which keeps the later
            // casts to `WindowManager.LayoutParams` valid.
            if (rootView == null || rootView.getLayoutParams() == null || !(rootView.getLayoutParams() instanceof WindowManager.LayoutParams)) {
                continue;
            }

            WindowManager.LayoutParams windowLayoutParams = (WindowManager.LayoutParams) rootView.getLayoutParams();

            if (windowLayoutParams.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                Activity viewActivity = ViewUtils.findActivity(rootView);

                if (viewActivity != null) {
                    String instanceKey = ObjectUtils.getInstanceKey(viewActivity);
                    Long referenceTime = FrameCaptureBase.findActivityTime(activityTimes, instanceKey);

                    // Base windows whose activity has no recorded start time are left out of the
                    // list entirely.
                    if (referenceTime != null) {
                        insertSorted(result, sortKeys, rootView, referenceTime);
                    }
                }
            } else {
                // Non-activity windows keep their window-manager order and get key 0, so later
                // activity windows, with their positive times, sort after them.
                result.add(rootView);
                sortKeys.add(0L);
            }
        }
    }

    /**
     * Inserts before the first entry whose key is at least `referenceTime`, keeping the keys
     * ascending; on ties the new entry goes first. Example: keys [0, 100] with a new time 50 scan
     * past 0, stop at 100 and give [0, 50, 100].
     */
    private static void insertSorted(ArrayList<View> views, ArrayList<Long> referenceTimes, View view, Long referenceTime) {
        int insertionIndex;
        for (insertionIndex = 0; insertionIndex < views.size(); insertionIndex++) {
            if (referenceTimes.get(insertionIndex) < referenceTime) {
                continue;
            }

            break;
        }

        views.add(insertionIndex, view);
        referenceTimes.add(insertionIndex, referenceTime);
    }

    private void obtainNextFrame(CaptureMode mode) {
        // Returning here, before the try block, skips the repost in `finally`, which is what ends
        // the video loop once recording stops.
        if (!isRecording() && mode == CaptureMode.Video) {
            return;
        }

        try {
            // Cleared first, so every early return or failure below leaves the frame marked as
            // skipped.
            frameTime = null;
            frameConverter.update(AgentCore.getInstance());
            updateBitmap(mode);
            // With view drawing disabled, the frame is only timestamped and nothing is drawn.
            if (!frameConverter.isViewDrawingEnabled()) {
                if (bitmap == null) {
                    updateBitmap(mode);
                }

                frameTime = System.currentTimeMillis();
                return;
            }

            if (hasRunningAnimations()) {
                frameTime = null;
                return;
            }

            Activity topActivity = AgentCore.getInstance().getCrashMonitor().getCurrentActivity();
            if (topActivity == null) {
                frameTime = null;
                return;
            }

            List<View> views = getViewsToDraw(topActivity);
            if (!CollectionUtils.isListEmpty(views)) {
                // A change in the number of windows flags `sizeGate`; `drawViews` reads that as
                // `sizeChanged`, which makes exiting ripples abort the draw. The initial value -1
                // keeps the first frame from flagging.
                if (lastViewCount != -1 && lastViewCount != views.size()) {
                    sizeGate.setChanged(true);
                }

                lastViewCount = views.size();
                frameTime = System.currentTimeMillis();
                VideoSource currentSource = VideoSource.getCurrent();

                // `List.hashCode` depends on the elements and their order, so a different set or
                // order of windows normally yields a different value.
                int listHash = views.hashCode();
                boolean sourceChanged = lastSource != null && currentSource != lastSource;
                // In video mode the canvas is blacked out only when the window list changed, so
                // otherwise the new frame is painted over the previous one. A single frame or a
                // source change always clears.
                if (mode != CaptureMode.SingleFrame && !sourceChanged) {
                    if (lastListHash != null && lastListHash != listHash) {
                        // clear screen
                        canvas.drawRGB(0, 0, 0);
                    }
                } else {
                    canvas.drawRGB(0, 0, 0);
                }

                // Listeners are added only when the window list changes, which includes the first
                // frame and the first frame after `reset`.
                if (lastListHash == null || lastListHash != listHash) {
                    registerScrollListeners(views);
                }

                lastSource = currentSource;
                lastListHash = listHash;

                if (sourceChanged) {
                    // the first frame of the new video source forces a complete re-draw
                    sourceGate.setChanged(true);
                }

                // skip recording if there are any running animations
                if (hasPendingAnimations()) {
                    frameTime = null;
                    return;
                }

                drawViews(views, currentSource);
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(TAG, "mObtainNextFrameRunnable failed", e);
            frameTime = null;
        } finally {
            // The repost runs on success and on failure alike, which keeps the video loop going;
            // single-frame captures never repost.
            if (mode == CaptureMode.Video) {
                handler.post(obtainNextFrameRunnable);
            }
        }
    }

    private void registerScrollListeners(List<View> rootViews) {
        // remove first so the listener is registered only once
        for (View root : rootViews) {
            // Only the current roots are registered here; roots that have left the list keep
            // whatever listener they already had.
            root.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            root.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        }
    }

    /**
     * The window-manager list is preferred; a null or empty result falls back to the top
     * activity's decor view, and null means there is nothing to draw.
     */
    private List<View> getViewsToDraw(Activity topActivity) {
        List<View> rootViews = getViewsFromWindowManager(topActivity);
        if (!CollectionUtils.isListEmpty(rootViews)) {
            return rootViews;
        }

        View decorView = getDecorView2(topActivity);
        if (decorView != null) {
            return Collections.singletonList(decorView);
        }

        return null;
    }

    /**
     * Draws each root in list order, so later windows paint over earlier ones. For each root it
     * prepares ripples, checks for an abort, collects app-bar children, finds the window rect,
     * draws, and restores the ripple state before moving to the next root.
     */
    private void drawViews(List<View> views, VideoSource source) {
        abortDraw = false;

        // Read once per frame so every root sees the same value.
        final boolean sizeChanged = sizeGate.hasChanged();

        for (int i = 0; i < views.size(); i++) {
            if (!drawFailed) {
                drawFailed = !canRenderViewTree(views.get(i), sizeChanged);
            }

            if (abortDraw) {
                frameTime = null;
                break;
            }

            // The source is re-checked for every root, so a rotation in the middle of a frame
            // drops the frame instead of mixing two layouts.
            if (VideoSource.getCurrent() != source) {
                frameTime = null;
                // abort draw on orientation change
                if (!drawFailed) {
                    drawFailed = !restoreViewsState();
                }
                break;
            }

            View root = views.get(i);
            // Below Android 9, this fills `childViewsMap` for the root when a matching app bar
            // container is found, which changes how `drawViewWithChildren` draws it.
            containsAnimatingView(root, root);

            Rect viewRect = null;
            if (Build.VERSION.SDK_INT < 28) {
                viewRect = ViewUtils.getDecorViewWinFrame(root);
            }

            // `getDecorViewRect` is used on Android 9 and above, or when the window frame couldn't
            // be read.
            if (viewRect == null) {
                try {
                    // required for multiple Activity case to draw the second activity in proper rect
                    viewRect = getDecorViewRect(root, false);
                } catch (Exception e) {
                    Logger.error(TAG, "Failed to get decor view rect via getDecorViewRect()", e);
                }
            }

            boolean viewDrawn = drawViewWithChildren(root, viewRect, source);

            // Only the last root's result can drop the frame; if an earlier root draws nothing,
            // the frame is still delivered.
            if (!viewDrawn && i == views.size() - 1) {
                // there is a chance nothing was drawn
                frameTime = null;
            }

            if (!drawFailed) {
                drawFailed = !restoreViewsState();
            }
        }
    }

    /**
     * Without collected children, the root is drawn normally. With children, the root draws only
     * its background, then each child is drawn at its own position; the result is then whether any
     * child was drawn, and the root's own result is ignored. The child list is emptied afterwards,
     * so it is used for one frame only.
     */
    private boolean drawViewWithChildren(View root, Rect viewRect, VideoSource source) {
        List<View> childViews = childViewsMap.get(root);
        final boolean simpleView = CollectionUtils.isListEmpty(childViews);
        final boolean rootDrawn = drawViewSafely(root, viewRect, source, !simpleView);
        if (simpleView) {
            return rootDrawn;
        }

        boolean anyViewDrawn = false;

        for (int i = 0; i < childViews.size(); i++) {
            View childView = childViews.get(i);

            // The child's rectangle starts from the root's window rectangle, is shifted by the
            // child's layout offsets up to the root, then sized to the child. Example: root rect
            // top 100, child top 300 inside a parent at top 50 gives top 450 and bottom 450 plus
            // the child's height.
            tempRect.set(viewRect);
            offsetRectToView(root, childView, tempRect);
            tempRect.right = tempRect.left + childView.getWidth();
            tempRect.bottom = tempRect.top + childView.getHeight();

            anyViewDrawn |= drawViewSafely(childView, tempRect, source, false);
        }

        childViews.clear();
        return anyViewDrawn;
    }

    /**
     * Returns the activity's decor view only when the activity is usable, isn't skipped and the
     * view is attached to a window; otherwise it returns null.
     */
    private static View getDecorView2(Activity activity) {
        if (ViewUtils.canBeUsed(activity) && activity.getWindow() != null) {
            if (FrameCaptureBase.shouldSkipActivity(activity)) {
                return null;
            }

            View decorView = activity.getWindow().getDecorView();
            if (decorView != null && ViewUtils.isAttachedToWindowSafe(decorView)) {

                // disable drawing cache if it is enabled
                if (decorView.isDrawingCacheEnabled()) {
                    decorView.setDrawingCacheEnabled(false);
                }

                return decorView;
            }
        }

        return null;
    }

    /**
     * Zero-sized views count as drawn, so an empty window doesn't drop the frame. Views that
     * aren't laid out, are detached or are hidden return false. Exceptions other than the
     * hardware-bitmap one are logged and rethrown to `obtainNextFrame`, which drops the frame. The
     * `finally` always undoes this view's canvas transforms.
     */
    private boolean drawViewSafely(View view, Rect viewRect, VideoSource source, boolean simpleMode) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return true;
        }

        if (!ViewUtils.isLaidOutSafe(view, true) || !ViewUtils.isAttachedToWindowSafe(view) || !view.isShown()) {
            return false;
        }

        if (!updateFrameRect(view, viewRect, source)) {
            // skip this view due inconsistent state
            return false;
        }

        final int state = prepareCanvas(canvas, view);
        try {
            drawView(view, simpleMode, canvas);
        } catch (Exception e) {
            // The retry records the draw through `CanvasRecorder`, whose canvas accepts the
            // hardware bitmaps that the software canvas rejects.
            if ("Software rendering doesn't support hardware bitmaps".equals(e.getMessage())) {
                CanvasRecorder canvasRecorder = new CanvasRecorder();
                try {
                    // This window's area of the bitmap is cleared first so the partial first
                    // attempt doesn't show under the recorded draw.
                    Canvas clearCanvas = new Canvas(bitmap);
                    clearCanvas.clipRect(frameRect);
                    clearCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

                    Canvas recordedCanvas = canvasRecorder.beginCapture(bitmap);
                    // The recorded canvas gets the same scale, translation and background fill as
                    // the main canvas, so the output lands in the same place.
                    prepareCanvas(recordedCanvas, view);

                    drawView(view, simpleMode, recordedCanvas);
                    canvasRecorder.finishCapture();
                } finally {
                    canvasRecorder.releaseBuffer();
                }
            } else {
                Logger.error(TAG, "view draw failed", e);
                throw e;
            }
        } finally {
            // Allows the caller to undo all the transformations and restore the canvas to its default clip.
            canvas.restoreToCount(state);
        }

        return true;
    }

    /**
     * Simple mode draws only the background and is used for roots whose children are drawn
     * separately. Otherwise it first tries the no-background path and falls back to a full
     * `View.draw`.
     */
    private void drawView(View view, boolean simpleMode, Canvas viewCanvas) {
        if (simpleMode) {
            drawBackground(view, viewCanvas);
        } else if (!drawWithoutBackground(view, viewCanvas)) {
            // The extra background pass is made only for the first full draw after `start`,
            // because `started` is cleared right after it.
            if (started && !backgroundDrawFailed) {
                drawBackground(view, viewCanvas);

                started = false;
            }

            view.draw(viewCanvas);
        }
    }

    /**
     * Up to Android 9, a view whose private flags include the skip-draw bit is drawn by calling
     * `dispatchDraw` directly, plus its overlay when that isn't empty, which leaves out the view's
     * own background. It returns true when it drew this way. A reflection failure disables the
     * path for good, while other errors are only logged.
     */
    private boolean drawWithoutBackground(View view, Canvas viewCanvas) {
        if (Build.VERSION.SDK_INT <= 28 && !noBackgroundDrawFailed) {
            try {
                // 0x80 is the view's private skip-draw flag
                if ((((Integer) ReflectionCache.getPrivateFlagsField().get(view)) & 0x80) == 0x80) {
                    ReflectionCache.getDispatchDrawMethod().invoke(view, viewCanvas);

                    Method isEmptyMethod = ReflectionCache.isEmptyMethod();
                    if (view.getOverlay() != null && !(Boolean) isEmptyMethod.invoke(view.getOverlay())) {
                        // The overlay's host view is fetched reflectively and drawn onto the same
                        // canvas, after the children.
                        Object viewWeakReference = ReflectionCache.getOverlayViewMethod().invoke(view.getOverlay());
                        View overlayView = (View) viewWeakReference;
                        overlayView.draw(viewCanvas);
                    }

                    return true;
                }
            } catch (Exception e) {
                Logger.error(TAG, "Failed to draw view without background.", e);

                if (ReflectionUtils.isReflectionException(e)) {
                    // storing exception field state so we won't call things that will fail
                    noBackgroundDrawFailed = true;
                }
            }
        }

        return false;
    }

    /**
     * Invokes the view's own background drawing by reflection. A reflection failure stops later
     * extra background passes; other errors are only logged.
     */
    private void drawBackground(View view, Canvas viewCanvas) {
        try {
            ReflectionCache.getDrawBackgroundMethod().invoke(view, viewCanvas);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to draw view background.", e);

            if (ReflectionUtils.isReflectionException(e)) {
                // storing exception field state so we won't call things that will fail
                backgroundDrawFailed = true;
            }
        }
    }

    /**
     * Returns the save count that the caller restores. The scale is applied before the
     * translation, so the translation is given in pre-scale units. Example: with `scale` 2 and
     * `frameRect.left` 10, the canvas scales by 0.5 and translates by 20, which lands at bitmap x
     * 10.
     */
    private int prepareCanvas(Canvas viewCanvas, View view) {
        // Save the state of the canvas
        final int saveCount = viewCanvas.save();

        // Scale to match the frameBitmap
        viewCanvas.scale((1 / scale), (1 / scale));

        // Translate the canvas to draw the view in the upper-left corner of the bitmap
        viewCanvas.translate(frameRect.left * scale, frameRect.top * scale);

        // When the recorder downscales, a shared filter, created once, clears the anti-alias,
        // dither, linear-text and subpixel-text paint flags.
        if (AgentCore.getInstance().getVideoRecorder().getScale() < 1) {
            if (drawFilter == null) {
                drawFilter = new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG
                        | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG, 0);
            }

            viewCanvas.setDrawFilter(drawFilter);
        }

        // fill the drawing cache background color first
        final int passDrawingCacheBackgroundColor = view.getDrawingCacheBackgroundColor();
        // A color of 0 means no fill. Otherwise the view's full bounds are filled after the
        // transforms, and the shared paint's color is put back.
        if (passDrawingCacheBackgroundColor != 0) {
            final int passPaintOldColor = paint.getColor();

            paint.setColor(passDrawingCacheBackgroundColor);
            viewCanvas.drawRect(0, 0, view.getWidth(), view.getHeight(), paint);
            paint.setColor(passPaintOldColor);
        }

        return saveCount;
    }

    /**
     * Adds the child's and each ancestor's left and top offsets until it reaches `parentRoot` or a
     * parent that isn't a View; if the child is the root itself, the rect is unchanged. Only
     * layout positions are summed, without translation or scroll.
     */
    private void offsetRectToView(View parentRoot, View childRoot, Rect rect) {
        View passChild = childRoot;
        do {
            if (passChild == parentRoot) {
                return;
            }

            rect.top += passChild.getTop();
            rect.left += passChild.getLeft();
            if (passChild.getParent() instanceof View) {
                passChild = (View) passChild.getParent();
            } else {
                return;
            }
        } while (passChild != parentRoot);
    }

    /**
     * Builds the list of views to draw separately for `view`, reusing any existing list. It first
     * adds the container's children; if none of them has app-bar layout params with non-zero
     * scroll flags, the list is emptied and normal drawing applies. Otherwise it climbs the
     * ancestors and at each level adds the siblings of the path just climbed.
     */
    private void collectChildViews(View view, ViewGroup container) {
        List<View> childViews = childViewsMap.get(view);
        if (childViews == null) {
            childViews = new ArrayList<>();
            childViewsMap.put(view, childViews);
        } else {
            childViews.clear();
        }

        // Used as a boolean: `|=` with 0 or 1 records whether any child qualified.
        int appbarElevated = 0;

        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            childViews.add(child);

            ViewGroup.LayoutParams childParams = child.getLayoutParams();
            if (MaterialViewDetector.isAppBarLayoutParams(childParams)) {
                appbarElevated |= MaterialViewDetector.getScrollFlags2(childParams, 0) != 0 ? 1 : 0;
            }
        }

        if (appbarElevated == 0) {
            // there is no elevated appbar so we can skip this scenario
            childViews.clear();
            return;
        }

        // navigate up
        ViewParent parent = container.getParent();
        ViewGroup navigatedLayout = container;
        while (parent instanceof ViewGroup) {
            ViewGroup parentLayout = (ViewGroup) parent;

            // For a CoordinatorLayout, its dependency-sorted children are used when they can be
            // read; otherwise, or for any other parent, all children are taken in index order.
            boolean addAllChildren = !MaterialViewDetector.isCoordinatorLayout(parentLayout)
                    || !addDependentViews(parentLayout, navigatedLayout, childViews);

            if (addAllChildren) {
                // we just add all of them
                for (int i = 0; i < parentLayout.getChildCount(); i++) {
                    View child = parentLayout.getChildAt(i);
                    // The child on the path being climbed is skipped.
                    if (child == navigatedLayout) {
                        continue;
                    }

                    childViews.add(child);
                }
            }

            parent = parent.getParent();

            navigatedLayout = parentLayout;
        }
    }

    /**
     * Sticky: after one failure to read the dependency list, every later CoordinatorLayout uses
     * the plain child order.
     */
    private boolean coordinatorFailed = false;

    /**
     * Reads the layout's dependency-sorted child list by reflection and adds every entry except
     * the path child. It returns true only when the field held a List. Any exception disables this
     * for the rest of the session.
     */
    private boolean addDependentViews(ViewGroup parentLayout, View container, List<View> childViews) {
        if (coordinatorFailed) {
            return false;
        }

        try {
            Object sortedDependents = ReflectionCache.getDependencySortedChildrenField(parentLayout).get(parentLayout);
            if (sortedDependents instanceof List) {
                for (Object dependent : (List<?>) sortedDependents) {
                    if (dependent != container) {
                        childViews.add((View) dependent);
                    }
                }

                return true;
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed to process CoordinatorLayout.mDependencySortedChildren", e);
            coordinatorFailed = true;
        }

        return false;
    }

    /**
     * Depth-first search, below Android 9 and only when the app bar class is available, for the
     * first ViewGroup that `MaterialViewDetector` matches. That match's children are collected
     * under `root` and the search stops there.
     */
    private boolean containsAnimatingView(View root, View view) {
        if (Build.VERSION.SDK_INT >= 28) {
            // child views are not processed starting from Android 9
            return false;
        }

        if (!MaterialViewDetector.hasAppBarLayout) {
            return false;
        }

        if (view == null) {
            return false;
        }

        if (view instanceof ViewGroup && MaterialViewDetector.isMatchingViewClass(view)) {
            collectChildViews(root, (ViewGroup) view);

            return true;
        } else if (view instanceof ViewGroup) {
            final ViewGroup childGroup = (ViewGroup) view;
            final int childCount = childGroup.getChildCount();

            for (int i = 0; i < childCount; i++) {
                View child = childGroup.getChildAt(i);
                if (containsAnimatingView(root, child)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Unwraps wrapper, inset, clip, rotate, scale and layer drawables recursively to find
     * RippleDrawables. An active ripple or background aborts the draw, and so do exiting ripples
     * after a size change. Example: with 2 exiting ripples that have both finished, the state is
     * saved and cleared and the view is kept for invalidation; if one is unfinished, the draw
     * aborts.
     */
    private void collectRippleDrawables(View root, Drawable backgrounDrawable, boolean sizeChanged) throws NoSuchFieldException, IllegalAccessException {
        if (backgrounDrawable == null) {
            return;
        }

        if (backgrounDrawable instanceof RippleDrawable) {
            RippleDrawable rippleDrawable = (RippleDrawable) backgrounDrawable;

            Field field = ReflectionCache.getRippleActiveField();
            Field field2 = ReflectionCache.getBackgroundActiveField();
            final int exitingRipplesCount = ReflectionCache.getExitingRipplesCountField().getInt(rippleDrawable);
            final boolean rippleIsExclusive = field.getBoolean(rippleDrawable) || field2.getBoolean(rippleDrawable);

            if (rippleIsExclusive || exitingRipplesCount > 0) {
                if (rippleIsExclusive || sizeChanged) {
                    abortDraw = true;
                    return;
                }

                // Only exiting ripples with no size change reach this point.
                if (exitingRipplesCount > 0) {
                    Field exitingRipplesField = ReflectionCache.getExitingRipplesField();
                    if (exitingRipplesField != null) {
                        try {
                            Object[] mExitingRipplesArr = (Object[]) exitingRipplesField.get(rippleDrawable);
                            // If the exiting-ripples array can't be read, the exception is only
                            // logged and the drawable is still saved and cleared below.
                            if (mExitingRipplesArr != null) {
                                for (Object obj : mExitingRipplesArr) {
                                    if (obj != null) {
                                        Field hasFinishedExitField = ReflectionCache.getHasFinishedExitField(obj);
                                        if (hasFinishedExitField != null) {
                                            if (!hasFinishedExitField.getBoolean(obj)) {
                                                abortDraw = true;
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Logger.error(TAG, ex.getMessage(), ex);
                        }
                    }
                }

                rippleDrawables.add(rippleDrawable);
                // `save` clears the ripple's active flags and fields, so it draws without them
                // until `restoreViewsState` runs.
                getRippleState(rippleDrawables.size() - 1).save(rippleDrawable);

                if (exitingRipplesCount > 0) {
                    viewsWithAnimations.add(root);
                }
            }
        } else if (backgrounDrawable instanceof DrawableWrapper) {
            collectRippleDrawables(root, ((DrawableWrapper) backgrounDrawable).getDrawable(), sizeChanged);
        } else if (backgrounDrawable instanceof InsetDrawable) {
            collectRippleDrawables(root, ((InsetDrawable) backgrounDrawable).getDrawable(), sizeChanged);
        } else if (backgrounDrawable instanceof ClipDrawable && backgrounDrawable.getConstantState() != null) {
            // A ClipDrawable's inner drawable is read through a field on its constant state; if no
            // field is found, the drawable is skipped.
            Field clipDrawableField = ReflectionCache.getClipDrawableField(backgrounDrawable.getConstantState().getClass());
            if (clipDrawableField != null) {
                Object mDrawableField = clipDrawableField.get(backgrounDrawable.getConstantState());
                if (mDrawableField instanceof Drawable) {
                    collectRippleDrawables(root, (Drawable) mDrawableField, sizeChanged);
                }
            }
        } else if (backgrounDrawable instanceof RotateDrawable) {
            collectRippleDrawables(root, ((RotateDrawable) backgrounDrawable).getDrawable(), sizeChanged);
        } else if (backgrounDrawable instanceof ScaleDrawable) {
            collectRippleDrawables(root, ((ScaleDrawable) backgrounDrawable).getDrawable(), sizeChanged);
        } else {
            // support layer-list
            if (backgrounDrawable instanceof LayerDrawable) {
                LayerDrawable layerDrawable = (LayerDrawable) backgrounDrawable;
                // Every layer is visited in index order.
                for (int i = 0; i < layerDrawable.getNumberOfLayers(); i++) {
                    collectRippleDrawables(root, layerDrawable.getDrawable(i), sizeChanged);
                }
            }
        }
    }

    /**
     * Grows the pool so that `index` exists, then returns the holder at that position, which keeps
     * it aligned with `rippleDrawables`.
     */
    private RippleState getRippleState(int index) {
        while (index >= rippleStates.size()) {
            rippleStates.add(new RippleState());
        }

        return rippleStates.get(index);
    }

    /**
     * Puts back each saved ripple state and invalidates the views that had exiting ripples. Both
     * lists are cleared even when restoring fails, and the result is false only on an exception.
     * On Android 9 and above it returns true immediately.
     */
    private boolean restoreViewsState() {
        if (Build.VERSION.SDK_INT >= 28) {
            return true;
        }

        boolean restored = true;
        try {
            for (int i = 0; i < rippleDrawables.size(); i++) {
                RippleDrawable rippleDrawable = rippleDrawables.get(i);
                RippleState state = rippleStates.get(i);
                state.restore(rippleDrawable);
            }

            for (int i = 0; i < viewsWithAnimations.size(); i++) {
                View view = viewsWithAnimations.get(i);
                view.invalidate();
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed to restore views state", e);
            restored = false;
        } finally {
            // release all views to avoid leaks
            rippleDrawables.clear();
            viewsWithAnimations.clear();
        }

        return restored;
    }

    /**
     * Holds the four ripple fields that `save` clears. `restore` writes them back, so `save` must
     * run first on the same drawable.
     */
    public static class RippleState {
        Object savedBackground;
        boolean wasExclusive;
        Object savedMask;
        boolean wasFocused;

        private RippleState() {
        }

        public void restore(RippleDrawable rd) throws NoSuchFieldException, IllegalAccessException {
            ReflectionCache.getRippleActiveField().setBoolean(rd, wasExclusive);
            ReflectionCache.getBackgroundActiveField().setBoolean(rd, wasFocused);
            ReflectionCache.getRippleField().set(rd, savedBackground);
            ReflectionCache.getBackgroundField().set(rd, savedMask);
        }

        /**
         * Each value is read and then cleared, so the drawable draws with no active ripple or
         * background.
         */
        public void save(RippleDrawable rd) throws NoSuchFieldException, IllegalAccessException {
            wasExclusive = ReflectionCache.getRippleActiveField().getBoolean(rd);
            ReflectionCache.getRippleActiveField().setBoolean(rd, false);

            wasFocused = ReflectionCache.getBackgroundActiveField().getBoolean(rd);
            ReflectionCache.getBackgroundActiveField().setBoolean(rd, false);

            savedBackground = ReflectionCache.getRippleField().get(rd);
            ReflectionCache.getRippleField().set(rd, null);

            savedMask = ReflectionCache.getBackgroundField().get(rd);
            ReflectionCache.getBackgroundField().set(rd, null);
        }
    }

    /**
     * Starts `frameRect` from the stored rect for the current orientation and adjusts it to the
     * view's window. It returns false, skipping the view, when there is no window rect and
     * `isMatchingPair` rejects the view against the frame size. A window rect that fails the match
     * shifts and resizes the rect by that window divided by `scale`.
     */
    private boolean updateFrameRect(View view, Rect viewRect, VideoSource source) {
        RectSerializer.copyTo(source == VideoSource.Landscape ? landscapeMatrix : portraitMatrix, frameRect);

        if (viewRect == null && !ComparisonUtils.isMatchingPair(view.getWidth(), frameSize.getWidth(), view.getHeight(), frameSize.getHeight())) {
            // without a view rect, a view whose size doesn't match the bitmap is not drawn
            Logger.warn(TAG, "viewRect is null in updateFrameBitmap() method");
            return false;
        } else if (viewRect != null && !ComparisonUtils.isMatchingPair(viewRect.width(), frameSize.getWidth(), viewRect.height(), frameSize.getHeight())) {
            // the window frame doesn't match the canvas size (dialogs, context menus, popups),
            // so offsets are computed relative to the window frame rectangle
            frameRect.left += (int) (viewRect.left / scale);
            frameRect.top += (int) (viewRect.top / scale);
            frameRect.right = frameRect.left + Math.round(viewRect.width() / scale);
            frameRect.bottom = frameRect.top + Math.round(viewRect.height() / scale);
        }

        return true;
    }

    private void obtainFrame(CaptureMode mode, boolean waitForLock) {
        // The blocking path is used by single-frame capture. The video path only tries the lock
        // and, when it is busy, reschedules itself using the delay computed for no frame.
        if (waitForLock) {
            CaptureLock.acquireLock();
        } else if (!CaptureLock.getLock().tryLock()) {
            TaskExecutor.schedule(videoRunnable, ScreenFrameWriter.computeFrameDelay(null));
            return;
        }

        try {
            obtainNextFrame(mode);
        } finally {
            CaptureLock.releaseLock();
        }
    }

    /**
     * Runs on `handler` after each video frame, under the capture lock. It schedules the next
     * capture first, with a delay derived from `frameTime`, then delivers the frame. A null
     * `frameTime` is delivered with the current time and a true skipped flag, and the buffer isn't
     * refreshed.
     */
    private final Runnable obtainNextFrameRunnable = new Runnable() {
        @Override
        public void run() {
            CaptureLock.acquireLock();

            try {
                if (!isRecording()) {
                    return;
                }

                TaskExecutor.schedule(videoRunnable, ScreenFrameWriter.computeFrameDelay(frameTime));

                int rotationDegrees = DeviceInfoProvider.getInstance().getOrientation();
                ViewTreeWalker.ViewFilter viewFilter = DeviceInfoProvider.getInstance().getViewFilter();

                if (frameTime != null) {
                    if (frameConverter.isViewDrawingEnabled()) {
                        ((Buffer) frameBuffer).rewind();
                        bitmap.copyPixelsToBuffer(frameBuffer);
                    }

                    listener.onFrameReady(frameBuffer, frameInfo, frameConverter, frameTime, false, rotationDegrees, viewFilter, display);
                } else {
                    listener.onFrameReady(frameBuffer, frameInfo, frameConverter, System.currentTimeMillis(), true, rotationDegrees, viewFilter, display);
                }
            } catch (Exception | OutOfMemoryError e) {
                Logger.error(TAG, "mObtainNextFrameRunnable failed", e);
            } finally {
                CaptureLock.releaseLock();
            }
        }
    };

    /**
     * Fires on scrolls in any registered window tree and only marks the scroll gate, which the
     * next `hasPendingAnimations` reads.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            synchronized (scrollGate) {
                scrollGate.setChanged(true);
            }
        }
    };

    /**
     * Forwards each combined state value into the throttle gate under its monitor.
     */
    private final StateChangeListener captureListener = new StateChangeListener() {
        @Override
        public void onStateChanged(boolean combinedValue) {
            synchronized (frameThrottle) {
                frameThrottle.update(combinedValue);
            }
        }
    };

    /**
     * Available only up to Android 8.1. It waits for the lock and draws one frame in SingleFrame
     * mode, which always clears the canvas and posts no follow-up runnable. It returns false when
     * the frame was skipped; otherwise it copies the bitmap into `frameBuffer` if view drawing is
     * on.
     */
    public boolean captureSingleFrame() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            return false;
        }

        CaptureMode mode = CaptureMode.SingleFrame;
        prepareCapture(mode);
        obtainFrame(mode, true);

        if (frameTime == null) {
            return false;
        }

        if (frameConverter.isViewDrawingEnabled()) {
            ((Buffer) frameBuffer).rewind();
            bitmap.copyPixelsToBuffer(frameBuffer);
        }

        return true;
    }

    /**
     * Returns the buffer filled by `captureSingleFrame` or the frame runnable; its contents change
     * with each delivered frame.
     */
    public ByteBuffer getFrameBuffer() {
        return frameBuffer;
    }

    public FrameContext getFrameConverter() {
        return frameConverter;
    }

    public PlaneStrides getFrameInfo() {
        return frameInfo;
    }
}
