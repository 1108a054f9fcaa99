/*
 * Keeps a record of views marked as sensitive, with time-stamped screen bounds for them, for their
 * scrollable ancestors and root views, and for the soft keyboard. collectSecureRegions uses these
 * records to work out which parts of the screen to cover for a time window. Views are registered
 * through createViewState, which adds layout, scroll and focus listeners. Those listeners,
 * flushViewStates and the app bar offset callback all feed updateViewInfo, which adds bounds to
 * each history. collectSecureRegions reads viewStates under lock and can stop early with
 * WholeScreen; otherwise it adds multi-window, keyboard, custom and external rectangles. The
 * weak-keyed view maps are guarded by lock, while customRects, externalRects, keyboardRects and
 * locationBuffer each lock on themselves.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.jalvibex.library.data.JalvibexState;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.MultiWindowState;
import com.jalvibex.library.data.NotOnlyDialogClosedListener;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.RectSerializer;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.ViewTreeWalker;
import com.jalvibex.library.util.gui.ViewUtils;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.math.NumberUtils;
import org.xmlpull.v1.XmlPullParser;

public class SecureViewManager {

    private static final String TAG = "c4";

    /**
     * Maps each registered view to its bounds history. The keys are weak, so an entry goes away
     * once its view is no longer reachable anywhere else. Every read and write that walks this map
     * is done under lock.
     */
    private final WeakHashMap<View, TrackedWindow> viewStates = new WeakHashMap<>();
    /**
     * Holds the scrollable ancestors found by getScrollableAncestor. For each one it keeps the
     * last scroll position and app bar offset seen, used to skip scroll and offset changes smaller
     * than the slop.
     */
    private final WeakHashMap<View, ScrollViewInfo> scrollViewStates = new WeakHashMap<>();
    /**
     * Maps root views to their bounds histories. getScrollRect reads it as the clip rectangle,
     * isKeyboardRegionClear uses it to find the split position, and updateScrollViewState
     * refreshes it.
     */
    private final WeakHashMap<View, OverlayRectHistory> viewInfos = new WeakHashMap<>();
    /**
     * Keyboard rectangles with their wall-clock times. Entries older than 300 ms are trimmed
     * before each new measurement, and the list is guarded by its own monitor instead of lock.
     */
    private final List<TimestampedValue<Rect>> keyboardRects = new LinkedList<>();
    /**
     * Shared scratch list for collectWindowRects, getScrollPointForPeriod and getScrollRect. Each
     * of them clears it before filling it, so a caller must finish using the contents before the
     * next of these calls.
     */
    private final ArrayList<RectSnapshot> tempStates = new ArrayList<>();
    private final Object lock = new Object();
    /**
     * Buffer for getLocationOnScreen that several threads share. It is locked on itself, and x and
     * y are copied out before the lock is released.
     */
    private final int[] locationBuffer = new int[2];
    /**
     * getScrollPointForPeriod returns this same Point on every call and overwrites it each time. A
     * caller must use the value before the next call.
     */
    private final Point scrollOffset = new Point();
    /**
     * Scratch frames used only inside updateKeyboardRect, while the keyboardRects monitor is held.
     */
    private final Rect windowFrame = new Rect();
    private final Rect visibleFrame = new Rect();
    /**
     * Cache that lasts for one collectSecureRegions call. It stores one clip rectangle per
     * secondary view, so states that share a root view compute its intersection only once per
     * call.
     */
    private final HashMap<View, Rect> cachedRects = new HashMap<>();
    /**
     * One union rectangle per hidden window, rebuilt by collectWindowRects on each call.
     */
    private final ArrayList<Rect> secureRects = new ArrayList<>();
    /**
     * Rectangles supplied by the app. Entries are unique by Rect.equals, and the list is guarded
     * by its own monitor.
     */
    private final ArrayList<Rect> customRects = new ArrayList<>();
    private final List<Rect> externalRects = new ArrayList<>();
    /**
     * Fragments waiting for their view to be created, grouped by fragment manager. Both the
     * manager keys and the fragment sets are weak.
     */
    private final WeakHashMap<FragmentManager, Set<Object>> fragmentViews = new WeakHashMap<>();
    /**
     * The exclusive flag for each pending fragment. It is removed when the fragment's view is
     * registered.
     */
    private final WeakHashMap<Fragment, Boolean> fragmentExclusiveFlags = new WeakHashMap<>();

    /**
     * Wall-clock time of the last layout callback. flushViewStates flushes only if this is less
     * than 200 ms old.
     */
    private long lastLayoutTime = 0L;
    /**
     * Null until updateKeyboardRect first measures the keyboard. After that it holds the result of
     * the latest measurement.
     */
    private Boolean keyboardShown;
    /**
     * Wall-clock time at which the keyboard was last seen going from shown to hidden. A value at
     * or after a window start counts as recently hidden.
     */
    private Long keyboardHideTime;

    /**
     * Computed lazily from the display density. For example, a density of 3.0 gives a slop of 6 px
     * and a keyboard offset of 255 px.
     */
    private Integer scrollSlop; // Px.
    private Integer keyboardOffset; // Px.
    /**
     * Set to the current time by computeStateWindow while the app is in multi-window mode. It is
     * guarded by timeLock, not lock.
     */
    private long lastUpdateTime;
    private final Object timeLock = new Object();
    /**
     * Created only when nested scroll view support is present. findAppBarView is reached only in
     * that case, so it never sees this field as null.
     */
    private AppBarOffsetWatcher offsetWatcher;

    /**
     * Used by hasScrollableSecure, through hasFilteredView, to search the whole activity window.
     */
    private final Predicate<View> scrollViewFilter = new Predicate<View>() {
        @Override
        public boolean test(View child) {
            return MaterialViewDetector.isUnsupportedView(child);
        }
    };

    /**
     * Used by isContainerSecure, through hasFilteredView, to search the whole activity window.
     */
    private final Predicate<View> containerFilter = new Predicate<View>() {
        @Override
        public boolean test(View child) {
            return MaterialViewDetector.isUnsupportedScrollView(child);
        }
    };

    /**
     * Added to every view registered through createViewState.
     */
    private final View.OnLayoutChangeListener layoutChangeListener  = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
            try {
                // The keyboard is measured only when the new layout has a non-zero right and
                // bottom edge.
                if (right != 0 && bottom != 0) {
                    ViewTreeWalker.ViewFilter viewFilter = DeviceInfoProvider.getInstance().getViewFilter();
                    updateKeyboardRect(v, viewFilter);
                }

                // Bounds are recorded at once on the calling thread and again on TaskExecutor. The
                // second pass also passes the old and new edges to onBoundsChanged. If the view
                // has no state, updateViewInfo only logs a warning.
                lastLayoutTime = System.currentTimeMillis();
                updateViewInfo(v, viewStates.get(v));
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            lastLayoutTime = System.currentTimeMillis();
                            TrackedWindow state = viewStates.get(v);
                            updateViewInfo(v, state);
                            if (state != null) {
                                state.onBoundsChanged(left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                            }
                        } catch (Exception | OutOfMemoryError e) {
                            DebugLogger.error(getTag(), "Failed to handle layout change event.", e);
                        }
                    }
                });
                // This has an effect only in multi-window mode, where it also refreshes the
                // history of the view's root view.
                updateScrollViewState(v);
            } catch (Exception | OutOfMemoryError ex) {
                DebugLogger.error(getTag(), "Failed to register touch event.", ex);
            }
        }
    };

    private final View.OnLayoutChangeListener scrollLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(final View v, int oldLeft, int oldTop, int oldRight, int oldBottom, int newLeft, int newTop, int newRight, int newBottom) {
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The view may have been replaced or dropped by the time the task runs, so
                        // its entry is checked again under lock.
                        synchronized (lock) {
                            if (scrollViewStates.get(v) == null) {
                                DebugLogger.warning(getTag(), "Didn't find scroll view in mScrollViewToInfoMap map in mScrollViewLayoutChangeListener.");
                                return;
                            }

                            updateViewInfo(v, scrollViewStates.get(v));
                        }
                    } catch (Exception | OutOfMemoryError ex) {
                        DebugLogger.error(getTag(), "Failed to handle ScrollView layout change event.", ex);
                    }
                }
            });
        }
    };

    /**
     * Only states with an input-field tracker react. A view that loses focus starts expiring from
     * now; a view that gains focus has its expiry cleared and never expires while it holds focus.
     */
    private final ViewTreeObserver.OnGlobalFocusChangeListener focusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            long time = System.currentTimeMillis();
            synchronized (lock) {
                for (Map.Entry<View, TrackedWindow> entry : viewStates.entrySet()) {
                    if (entry.getValue().tracker == InputFieldKind.None)
                        continue;

                    if (entry.getKey() == oldFocus) {
                        entry.getValue().expiryTime = time;
                        entry.getValue().neverExpires = false;
                    } else if (entry.getKey() == newFocus) {
                        entry.getValue().expiryTime = null;
                        entry.getValue().neverExpires = true;
                    }
                }
            }
        }
    };

    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        // This set is reused on every callback of this listener and is cleared both before and
        // after each pass.
        private final HashSet<View> changedViews = new HashSet<>();

        @Override
        public void onScrollChanged() {
            try
            {
                changedViews.clear();

                synchronized (lock) {
                    for (Map.Entry<View, ScrollViewInfo> entry : scrollViewStates.entrySet()) {
                        Point point = entry.getValue().scrollPosition;
                        View view = entry.getKey();
                        // A scroll counts only when the larger of the x and y changes reaches the
                        // slop. With a slop of 6, a move from (0,100) to (3,104) gives 4 and is
                        // ignored, while a move to (0,110) gives 10 and is recorded. A scroll view
                        // seen for the first time is always recorded.
                        if (point == null || chebyshevDistance(view.getScrollX(), view.getScrollY(), point.x, point.y) >= getScrollSlopPx()) {
                            if (point == null) {
                                point = new Point();
                                entry.getValue().scrollPosition = point;
                            }
                            point.x = view.getScrollX();
                            point.y = view.getScrollY();

                            changedViews.add(view);
                        }
                    }

                    // clearState runs on every tracked state. New bounds are taken only for states
                    // whose primary view is one of the scroll views that moved in this pass.
                    for (Map.Entry<View, TrackedWindow> entry : viewStates.entrySet()) {
                        entry.getValue().clearState();

                        View scrollView = entry.getValue().getPrimaryView();
                        if (scrollView != null && changedViews.contains(scrollView)) {
                            updateViewInfo(entry.getKey(), entry.getValue());
                        }
                    }
                }

                changedViews.clear();
            } catch (Exception | OutOfMemoryError ex) {
                DebugLogger.error(getTag(), "Failed to register touch event.", ex);
            }
        }
    };

    public SecureViewManager(JalvibexState state)
    {
        // The app bar offset watcher is set up only when nested scroll views are supported, which
        // matches the condition in trackScrollView.
        if (MaterialViewDetector.hasNestedScrollView) {
            setupOffsetListener();
        }

        // Makes a dialog closing trigger refreshSecureViews.
        state.setNotOnlyDialogClosedListener(this.dialogClosedListener);
    }

    /**
     * Passes onlyHidden as false, so the view is removed whether or not its state is hidden.
     */
    public void dropSecureView(View view) {
        removeSecureView(view, false);
    }

    private final NotOnlyDialogClosedListener dialogClosedListener = new NotOnlyDialogClosedListener() {
        @Override
        public void onNotOnlyDialogClosed() {
            refreshSecureViews();
        }
    };

    /**
     * Records new bounds for each visible state and for each panel-window state even when it is
     * not shown. Only the visible ones get their createdTime moved to now.
     */
    public void refreshSecureViews() {

        long time = System.currentTimeMillis();
        synchronized (lock) {
            for (Map.Entry<View, TrackedWindow> entry : viewStates.entrySet()) {
                View view = entry.getKey();
                boolean isVisible = view.isShown();
                if (!isVisible && !entry.getValue().isPanelWindow(view)) {
                    continue;
                }

                if (isVisible) {
                    entry.getValue().createdTime = time;
                }

                updateViewInfo(view, entry.getValue());
            }
        }
    }

    /**
     * Closes the message channel of every WebView state. No entries are removed here.
     */
    public void onActivityDestroyed(Activity activity) {
        DebugLogger.log(getTag(), "onActivityDestroyed " + activity.getClass().getName(), true);

        synchronized (lock) {
            for (Map.Entry<View, TrackedWindow> entry : viewStates.entrySet()) {
                if (entry.getValue() instanceof WebViewScrollSync) {
                    ((WebViewScrollSync) entry.getValue()).closeMessageChannel();
                }
            }
        }
    }

    /**
     * A fragment whose view already exists is registered at once. Otherwise registration is
     * deferred until the fragment manager reports that the view was created.
     */
    public void addSecureFragment(Fragment fragment, Activity parentActivity, boolean exclusive) {
        if (fragment != null) {
            View fragmentView = fragment.getView();
            if (fragmentView != null) {
                createViewState(fragmentView, false, false, exclusive);
                return;
            } else {
                registerFragmentSecure(fragment, parentActivity, exclusive);
            }
        } else {
            DebugLogger.warning(TAG, "Null-ish fragment is passed to addSecureView()");
        }
    }

    public void addSecureView(final View view, boolean exclusive) {
        createViewState(view, false, false, exclusive);
    }

    /**
     * The decor view is registered with noParents set, which marks it hidden and skips the
     * ancestor search, root tracking and the scan for edit children. Activity classes listed in
     * AgentCore.activityClasses are ignored, and an existing entry is left as it is.
     */
    public void trackActivityWindow(Activity activity) {
        if (activity == null || activity.getWindow() == null || activity.getWindow().getDecorView() == null) {
            return;
        }

        if (AgentCore.activityClasses.contains(activity.getClass())) {
            return;
        }

        View decorView = activity.getWindow().getDecorView();
        synchronized (lock) {
            if (!viewStates.containsKey(decorView)) {
                createViewState(decorView, false, true, false);
            }
        }
    }

    /**
     * Starts from the parent, so the view itself is never returned. It climbs until it finds a
     * ScrollView or, when supported, a nested scroll view. It returns null once a parent is not a
     * View.
     */
    public static View getScrollableAncestor(View editText) {

        View parent = editText;
        do {
            ViewParent p = parent.getParent();
            if (!(p instanceof View))
                return null;
            parent = (View)p;
        } while (!(parent instanceof ScrollView)
                && !(MaterialViewDetector.hasNestedScrollView && MaterialViewDetector.isNestedScrollView(parent)));

        return parent;
    }

    /**
     * Walks the layout XML and registers every element whose jalvibex_secure attribute is true and
     * whose id is stored as a plain number. Returns false only if parsing throws.
     */
    public boolean markSecureLayout(int resourceId, Activity activity) {

        try {
            // Each START_TAG is checked in document order. An element is registered only if its
            // view can be found in the activity right now.
            XmlResourceParser parser = activity.getResources().getLayout(resourceId);

            while (true) {
                int eventType = parser.next();
                // A closing tag at depth 1 ends the root element and the walk, as does the end of
                // the document.
                if (eventType == XmlPullParser.END_DOCUMENT || (eventType == XmlPullParser.END_TAG && parser.getDepth() == 1))
                    break;

                if (eventType != XmlPullParser.START_TAG)
                    continue;

                if (!XmlUtils.getBooleanAttribute(activity, parser, "jalvibex_secure", false))
                    continue;

                // Only ids stored as a number after "@" get past the next steps. For example,
                // "@123" becomes "123" and is used, while a symbolic id fails isDigits and is
                // skipped.
                String stub = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "id");
                if (stub == null)
                    continue;

                String id = stub.replaceFirst("@", "");
                if (!NumberUtils.isDigits(id))
                    continue;

                int idValue = Integer.parseInt(id);
                // An id of 0 cannot refer to a view, so it is skipped before findViewById is
                // called.
                if (idValue == 0)
                    continue;

                View view = activity.findViewById(idValue);
                if (view == null)
                    continue;

                // The view is exclusive, which means it covers the whole screen once valid, when
                // its class package counts as a payment package.
                boolean exclusive = WebViewInjector.isPaymentPackage(view.getClass().getPackage());
                addSecureView(view, exclusive);

                XmlUtils.skipElement(parser);
            }
        } catch (Exception e) {
            DebugLogger.error(TAG, "Failed to parse layout", e);
            return false;
        }

        return true;
    }

    /**
     * Skipped when the view is already registered as a WebView state and isCoveredBy reports false
     * for it. Otherwise a WebView state is built and handed to the context provider's
     * setupWebView.
     */
    public void addWebView(WebView webView) {

        if (webView == null)
            return;

        if (isEditNotSecure(webView)) {
            return;
        }

        // createViewState builds a WebViewScrollSync when isWebView is true, so the cast matches.
        // A null result means the view was null or an exception was thrown before a state was
        // built.
        WebViewScrollSync viewState = (WebViewScrollSync) createViewState(webView, true, false, false);
        if (viewState == null)
            return;

        AgentCore.getInstance().getContextProvider().setupWebView(webView, viewState);
    }

    private boolean isEditNotSecure(View view) {
        synchronized (lock) {
            TrackedWindow state = viewStates.get(view);
            return state instanceof WebViewScrollSync && !state.isCoveredBy(view);
        }
    }

    /**
     * True as soon as any tracked state is not hidden, whether or not its view is shown.
     */
    public boolean hasNonHiddenViews() {

        synchronized (lock) {
            Iterator<Map.Entry<View, TrackedWindow>> iterator = viewStates.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<View, TrackedWindow> entry = iterator.next();
                TrackedWindow info = entry.getValue();
                if (!info.getHidden()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Both conditions are needed: the view must be shown now and its state must not be hidden.
     */
    public boolean hasVisibleSecureView() {

        synchronized (lock) {
            Iterator<Map.Entry<View, TrackedWindow>> iterator = viewStates.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<View, TrackedWindow> entry = iterator.next();
                View view = entry.getKey();
                TrackedWindow info = entry.getValue();
                if (view.isShown() && !info.getHidden()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Passes a null filter, so the panel-window status is not checked.
     */
    public boolean hasActiveStateSince(long time) {
        return hasActiveState(time, null);
    }

    /**
     * Looks only at WebView states. A state that is not shown and was last marked visible before
     * time is skipped. The first remaining one whose vertical gate is open at time gives true.
     */
    public boolean hasActiveEditState(long time) {

        synchronized (lock) {
            Iterator<Map.Entry<View, TrackedWindow>> iterator = viewStates.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<View, TrackedWindow> entry = iterator.next();

                if (!(entry.getValue() instanceof WebViewScrollSync))
                    continue;

                View view = entry.getKey();
                TrackedWindow info = entry.getValue();
                if (!view.isShown() && info.createdTime < time)
                    continue;

                if (((WebViewScrollSync) info).isVerticalGateOpen(time)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Unlike hasActiveEditState, this checks visibility and createdTime for no state. Any WebView
     * state whose horizontal gate is open gives true.
     */
    public boolean hasRecentEditState(long time) {

        synchronized (lock) {
            Iterator<Map.Entry<View, TrackedWindow>> iterator = viewStates.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<View, TrackedWindow> entry = iterator.next();

                if (!(entry.getValue() instanceof WebViewScrollSync))
                    continue;

                if (((WebViewScrollSync) entry.getValue()).isHorizontalGateOpen(time)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true for the first WebView state that is shown or was last marked visible after
     * time. With time 5000, a hidden state with createdTime 5000 is skipped here but would still
     * be checked in hasActiveEditState.
     */
    public boolean hasStaleEditView(long time) {

        synchronized (lock) {
            Iterator<Map.Entry<View, TrackedWindow>> iterator = viewStates.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<View, TrackedWindow> entry = iterator.next();

                if (!(entry.getValue() instanceof WebViewScrollSync)) {
                    continue;
                }

                View view = entry.getKey();
                TrackedWindow info = entry.getValue();
                if (!view.isShown() && info.createdTime <= time) {
                    continue;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * True when any state, hidden or not, reports canShowAt for updateTime.
     */
    public boolean hasStateSince(long updateTime) {

        synchronized (lock) {
            Iterator<Map.Entry<View, TrackedWindow>> iterator = viewStates.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<View, TrackedWindow> entry = iterator.next();
                TrackedWindow info = entry.getValue();
                if (info.canShowAt(updateTime)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True when any state, hidden or not, reports canDismissAt for updateTime.
     */
    public boolean hasStateBefore(long updateTime) {

        synchronized (lock) {
            Iterator<Map.Entry<View, TrackedWindow>> iterator = viewStates.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<View, TrackedWindow> entry = iterator.next();
                TrackedWindow info = entry.getValue();
                if (info.canDismissAt(updateTime)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Hidden states are ignored. Returns true once a visible state's panel-window status equals
     * requiredSet.
     */
    public boolean hasMatchingState(boolean requiredSet) {
        synchronized (lock) {
            Iterator<Map.Entry<View, TrackedWindow>> iterator = viewStates.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<View, TrackedWindow> entry = iterator.next();
                View view = entry.getKey();
                TrackedWindow info = entry.getValue();
                if (info.getHidden())
                    continue;

                boolean isSet = info.isPanelWindow(view);

                if (requiredSet == isSet) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The contexts are compared by identity, so a wrapper of the same activity does not match.
     */
    public boolean hasViewInContext(Context context) {

        if (context == null) {
            return false;
        }

        synchronized (lock) {
            Iterator<Map.Entry<View, TrackedWindow>> iterator = viewStates.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<View, TrackedWindow> entry = iterator.next();
                View view = entry.getKey();
                if (view.getContext() == context && !entry.getValue().getHidden()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A non-null requiredSet keeps only states whose panel-window status matches it. A state
     * counts if its view is shown now or it was last marked visible after updateTime.
     */
    private boolean hasActiveState(long updateTime, Boolean requiredSet) {

        synchronized (lock) {
            Iterator<Map.Entry<View, TrackedWindow>> iterator = viewStates.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<View, TrackedWindow> entry = iterator.next();
                View view = entry.getKey();

                if (requiredSet != null) {
                    boolean isSet = entry.getValue().isPanelWindow(view);
                    if (requiredSet != isSet) {
                        continue;
                    }
                }

                if (view.isShown() || entry.getValue().createdTime > updateTime) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The caller's Rect object is the one stored, not a copy. A rect whose top is greater than its
     * bottom, such as top 50 and bottom 20, or whose left is greater than its right, is logged and
     * dropped after clamping.
     */
    public void addCustomRect(Rect rect) {

        if (rect == null)
            return;

        RectSerializer.clamp(rect, 0);

        if (rect.top > rect.bottom) {
            Log.w(JalvibexInternal.logTag, StringUtils.formatWithDefaultLocale("Given {0} has negative height", rect));
            return;
        }

        if (rect.left > rect.right) {
            Log.w(JalvibexInternal.logTag, StringUtils.formatWithDefaultLocale("Given {0} has negative width", rect));
            return;
        }

        synchronized (customRects) {
            int index = indexOfRect(customRects, rect);
            // The check for duplicates uses Rect.equals, so a second Rect with the same edges is
            // not added.
            if (index < 0) // Keep unique values.
                customRects.add(rect);
        }
    }

    public void removeCustomRect(Rect rect) {
        if (rect == null)
            return;

        synchronized (customRects) {
            int index = indexOfRect(customRects, rect);
            if (index >= 0)
                customRects.remove(index);
        }
    }

    public void clearCustomRects() {

        synchronized (customRects) {
            customRects.clear();
        }
    }

    /**
     * Returns a new list that holds the same Rect objects, so later changes to customRects do not
     * affect it.
     */
    public ArrayList<Rect> getCustomRects() {

        ArrayList<Rect> rects = new ArrayList<>();

        synchronized (customRects) {
            rects.addAll(customRects);
        }

        return rects;
    }

    /**
     * Replaces the whole list. A null argument leaves it empty.
     */
    public void setExternalRects(List<Rect> rects) {

        synchronized (externalRects) {
            externalRects.clear();

            if (rects != null)
            {
                externalRects.addAll(rects);
            }
        }
    }

    public boolean isKeyboardRecentlyHidden(long startTime) {
        // The field is read once into a local, so the null check and the comparison see the same
        // value.
        Long hideTime = keyboardHideTime;
        return hideTime != null && hideTime >= startTime;
    }

    /**
     * Returns WholeScreen with no rectangles as soon as any step needs the whole screen covered.
     * Otherwise the state comes from collectCustomRects, which means Rects unless a custom or
     * external rect covers the screen. The earlier screenState therefore only decides whether to
     * stop early.
     */
    public ViewState collectSecureRegions(long startTime, long endTime, int orientation, boolean adjustKeyboard, ViewTreeWalker.ViewFilter viewFilter) {

        ViewState.State screenState = ViewState.State.None;
        // Waits up to 25 ms for recent layouts to be recorded on the main thread before the
        // histories are read.
        flushViewStates();

        ArrayList<RectSnapshot> secureRegions = new ArrayList<>();
        cachedRects.clear();

        synchronized (lock) {
            // Collect views rects.
            Iterator<Map.Entry<View, TrackedWindow>> iterator = viewStates.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<View, TrackedWindow> entry = iterator.next();
                TrackedWindow viewState = entry.getValue();
                if (viewState.getHidden())
                    continue;

                // The start of the time window used for this state. Its width depends on the kind
                // of state, as worked out in computeStateWindow.
                final long skew = computeStateWindow(entry.getKey(), viewState, startTime, endTime);

                if (entry.getKey().isShown()) {
                    viewState.createdTime = System.currentTimeMillis();
                } else {
                    // A view that is not shown is skipped once it was last seen longer ago than
                    // the window width. For a WebView the width is endTime minus skew, which is
                    // 1000 ms, so a view last seen 1200 ms ago is skipped.
                    long timeSinceCreation = System.currentTimeMillis() - viewState.createdTime;
                    if (timeSinceCreation > endTime - skew) {
                        continue;
                    }
                }

                // A state with no recorded bounds has nothing to cover, so it is skipped.
                if (viewState.getEntries().size() == 0) {
                    continue;
                }

                // neverExpires is filled in from the current focus the first time it is needed, if
                // no focus event has set it yet.
                if (viewState.neverExpires == null) {
                    viewState.neverExpires = entry.getKey().hasFocus();
                }

                // A password field that is not valid at skew is skipped, unless its view class
                // comes from a payment package.
                if (viewState.tracker == InputFieldKind.PasswordEdit
                    && !viewState.isValidAt(skew)
                    && !WebViewInjector.isPaymentPackage(entry.getKey().getClass().getPackage()))
                    continue;

                // Keyboard and input handling runs only while screenState is still None. Once an
                // entry returns Rects, later entries skip collectEntryRects but still add their
                // own node rectangles below.
                if (screenState == ViewState.State.None && viewState.tracker != InputFieldKind.None)
                    screenState = collectEntryRects(entry, skew, endTime, orientation, secureRegions, viewFilter);

                if (screenState == ViewState.State.WholeScreen) {
                    return new ViewState(ViewState.State.WholeScreen, null);
                }

                // Offset taken from the topmost bounds of the scroll view during the window. The
                // value is the shared scrollOffset Point and is consumed by the collectRects call
                // below.
                Point scrollOffset = getScrollPointForPeriod(viewState.getPrimaryView(), skew, endTime, viewFilter);

                Rect scrollRect;
                // The clip rectangle for the secondary view is computed once per call, then reused
                // from cachedRects. A null result is not cached, so it is computed again for the
                // next state.
                View secondaryView = viewState.getSecondaryView();
                if (secondaryView != null && cachedRects.containsKey(secondaryView)) {
                    scrollRect = cachedRects.get(secondaryView);
                } else {
                    scrollRect = getScrollRect(viewState.getSecondaryView(), skew, endTime, viewFilter);

                    if (secondaryView != null && scrollRect != null) {
                        cachedRects.put(secondaryView, scrollRect);
                    }
                }

                ViewState.State subViewsState = RectSnapshot.collectRects(viewState.collectNodes(orientation, viewFilter, endTime), scrollOffset, scrollRect, skew, endTime, orientation, secureRegions, viewFilter);
                if (subViewsState == ViewState.State.WholeScreen) {
                    return new ViewState(ViewState.State.WholeScreen, null);
                }
            }

            // Window rectangles are added after all views have been processed, and only in
            // multi-window mode.
            ViewState.State windowState = collectWindowRects(startTime, endTime, orientation, secureRegions, viewFilter);
            if (windowState == ViewState.State.WholeScreen) {
                return new ViewState(ViewState.State.WholeScreen, null);
            }

            // After matching all rects, check if keyboard region needs to be blurred.
            if (adjustKeyboard) {
                // Keyboard rectangles are added here only when the caller asks for keyboard
                // adjustment.
                collectKeyboardRects(startTime, endTime, orientation, secureRegions);
            }
        }

        // Runs outside lock because the custom and external lists each have their own monitor.
        ViewState.State customRectsState = collectCustomRects(secureRegions, viewFilter);

        return new ViewState(customRectsState, secureRegions);
    }

    /**
     * A WebView state gets a 1000 ms window and a panel window gets 1300 ms. Otherwise, while the
     * app is in multi-window mode, lastUpdateTime is set to now, so the window is 1000 ms, and it
     * stays 1000 ms until a full second has passed since the last multi-window call. Only after
     * that is startTime used. For example, with endTime 10000 a WebView gives 9000.
     */
    private long computeStateWindow(View view, TrackedWindow viewState, long startTime, long endTime) {
        if (viewState instanceof WebViewScrollSync) {
            return endTime - 1000L;
        }

        if (viewState.isPanelWindow(view)) {
            return endTime - 1300L;
        }

        long currentTime = System.currentTimeMillis();
        if (AgentCore.getInstance().getCrashMonitor().isMultiWindow()) {
            setLastUpdateTime(currentTime);
        }

        long uptime = currentTime - getLastUpdateTime();
        if (uptime < 1000L) {
            return endTime - 1000L;
        }

        return startTime;
    }

    private void collectKeyboardRects(final long startTime, long endTime, int orientation, ArrayList<RectSnapshot> secureRegions) {
        // Nothing is added in landscape or when no views are tracked.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }

        if (viewStates.size() == 0) {
            return;
        }

        Long hideTime = keyboardHideTime;
        final boolean wasKeyboardRecentlyHidden = hideTime != null && hideTime >= startTime;
        InputMethodManager imm = ((InputMethodManager) AppContextHolder.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE));
        if (imm == null)
            return;

        boolean isKeyboardActive = imm.isActive();

        // Needs an active input method or a keyboard hidden within the window. A recent hide is
        // passed as shown, so the rectangles from before the hide are kept.
        if (isKeyboardActive || wasKeyboardRecentlyHidden) {
            boolean isShown = (keyboardShown != null && keyboardShown) || wasKeyboardRecentlyHidden;
            List<Rect> rectList = getKeyboardRects(startTime, endTime, isShown);
            for (Rect rect : rectList) {
                secureRegions.add(new RectSnapshot(endTime, rect, orientation));
            }
        }
    }

    private ViewState.State collectCustomRects(List<RectSnapshot> secureRegions, ViewTreeWalker.ViewFilter viewFilter) {

        long time = System.currentTimeMillis();

        synchronized (customRects) {
            // Collect custom rects; one that covers the whole screen hides the whole frame.
            for (Rect rect : customRects) {
                // A rect counts as full screen when it reaches or passes every edge. On a
                // 1080x1920 screen, (0,0,1080,1920) returns WholeScreen, while (0,0,1080,1919) is
                // added as a normal region.
                if (rect.left <= 0 && rect.top <= 0 && rect.right >= viewFilter.width && rect.bottom >= viewFilter.height) {
                    return ViewState.State.WholeScreen;
                }

                // Custom and external rectangles are stamped with the current time and orientation
                // 0.
                secureRegions.add(new RectSnapshot(time, rect, 0));
            }
        }

        synchronized (externalRects) {
            // Collect external rects the same way.
            if (externalRects.size() > 0) {
                for (Rect rect : externalRects) {
                    if (rect.left <= 0 && rect.top <= 0 && rect.right >= viewFilter.width && rect.bottom >= viewFilter.height) {
                        return ViewState.State.WholeScreen;
                    }

                    secureRegions.add(new RectSnapshot(time, rect, 0));
                }
            }
        }

        return ViewState.State.Rects;
    }

    /**
     * Outside multi-window mode this returns None at once. Only states that are hidden but shown
     * take part, such as decor views added by trackActivityWindow.
     */
    private ViewState.State collectWindowRects(long startTime, long endTime, int orientation, List<RectSnapshot> secureRegions, ViewTreeWalker.ViewFilter viewFilter) {

        if (!AgentCore.getInstance().getCrashMonitor().isMultiWindow()) {
            return ViewState.State.None;
        }

        secureRects.clear();
        Iterator<Map.Entry<View, TrackedWindow>> iterator = viewStates.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<View, TrackedWindow> entry = iterator.next();
            TrackedWindow viewState = entry.getValue();
            if (!viewState.getHidden() || !entry.getKey().isShown()) {
                continue;
            }

            tempStates.clear();
            RectSnapshot.collectRects(viewState.getEntries(), null, null, startTime, endTime, orientation, tempStates, viewFilter);

            if (tempStates.size() == 0) {
                continue;
            }

            // If the window's bounds during the period fall into more than one split position, the
            // window moved between positions, and the whole screen is covered.
            if (hasMultiWindowSplit(tempStates, orientation, viewFilter)) {
                return ViewState.State.WholeScreen;
            }

            Rect largest = RectSnapshot.unionRect(tempStates);
            secureRects.add(largest);
        }

        // The union of all tracked windows decides the split position. The area on the other side
        // of the split is added as a secure region. An empty rectangle, for example when no
        // position is found, adds nothing and gives None.
        Rect largest = RectSerializer.union(secureRects);
        RectSnapshot other = new RectSnapshot(System.currentTimeMillis(), getOtherWindowRect(largest, orientation, viewFilter), orientation);

        if (!RectSerializer.isEmpty(other.value)) {
            secureRegions.add(other);
            return ViewState.State.Rects;
        } else {
            return ViewState.State.None;
        }
    }

    /**
     * Replaces any earlier state for the same view. noParents also marks the state hidden and
     * skips the ancestor search, root tracking and the scan for edit children.
     */
    private TrackedWindow createViewState(View view, boolean isWebView, boolean noParents, boolean exclusive) {

        if (view == null)
            return null;

        TrackedWindow viewSync = null;
        try {
            synchronized (lock) {
                if (scrollSlop == null) {
                    // The density metrics are computed on the first registration, under lock.
                    updateDensityMetrics(view.getContext());
                }

                View scrollableAncestor = null, rootView = null;
                boolean isContainerSecure = false, isScrollableSecure = false;

                if (!noParents) {
                    scrollableAncestor = getScrollableAncestor(view);
                    if (scrollableAncestor != null) {
                        trackScrollView(scrollableAncestor);
                    }

                    isContainerSecure = isContainerSecure(view);
                    isScrollableSecure = hasScrollableSecure(view);

                    rootView = view.getRootView();
                    // Each registration with parents gives the root view a new history, and any
                    // earlier bounds recorded for that root are dropped.
                    addViewInfo(rootView);
                }

                // The old state is read before the map entry is replaced. A WebView state that
                // replaces a non-WebView state for the same view skips filtering.
                TrackedWindow oldState = viewStates.get(view);

                if (isWebView) {
                    viewSync = new WebViewScrollSync(scrollableAncestor, rootView, view);
                } else {
                    viewSync = new TrackedWindow(scrollableAncestor, rootView, exclusive);
                }

                viewSync.setHidden(noParents);
                viewSync.paused = isContainerSecure;
                viewSync.stopped = isScrollableSecure;

                if (oldState != null && !(oldState instanceof WebViewScrollSync) && isWebView) {
                    ((WebViewScrollSync) viewSync).setSkipFiltering(true);
                }

                // Each listener is removed and then added again, so registering the same view
                // twice leaves only one registration.
                viewSync.tracker = InputFieldKind.classify(view, isWebView);
                if (viewSync.tracker != InputFieldKind.None) {
                    view.getViewTreeObserver().removeOnGlobalFocusChangeListener(focusChangeListener);
                    view.getViewTreeObserver().addOnGlobalFocusChangeListener(focusChangeListener);
                }

                viewStates.put(view, viewSync);

                // Initial bounds are recorded only if the view has already been laid out.
                // Otherwise the first layout callback supplies them.
                boolean hasAction = ViewUtils.isLaidOutSafe(view, false);
                if (hasAction) {
                    Context context = getContextFor(view);
                    if (context == null)
                        return viewSync;

                    int orientation = DeviceInfoProvider.getInstance().getOrientation();
                    viewSync.addEntry(new RectSnapshot(System.currentTimeMillis(), getScreenBounds(view), orientation));
                    viewSync.neverExpires = view.hasFocus();
                }
            }

            // The listeners are attached outside lock, after the state is already in the map.
            view.removeOnLayoutChangeListener(layoutChangeListener);
            view.addOnLayoutChangeListener(layoutChangeListener);
            view.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            view.getViewTreeObserver().addOnScrollChangedListener(scrollListener);

            // Try to mark all children if any of them is edit text.
            if (!noParents) {
                markEditChildren(view, view, exclusive);
            }
        } catch (Exception e) {
            DebugLogger.error(TAG, "Failed to add secure view", e);
        }

        return viewSync;
    }

    /**
     * Registers every EditText below view, at any depth, and anchors it to the view first
     * registered. This lets removeSecureView remove them together with that view. The EditText's
     * own subtree is not searched.
     */
    private void markEditChildren(View view, View anchor, boolean exclusive) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof EditText) {
                    createViewState(child, false, false, exclusive).anchorView = new WeakReference<>(anchor);
                } else if (child instanceof ViewGroup) {
                    markEditChildren(child, anchor, exclusive);
                }
            }
        }
    }

    /**
     * With onlyHidden set, the view is removed only if its state is hidden. Removing a visible
     * ViewGroup also removes the states anchored to it. Their keys are collected first and removed
     * after the loop, so the map is not changed while it is being iterated. Only the layout
     * listener is detached here.
     */
    public void removeSecureView(View view, boolean onlyHidden) {

        if (view == null)
            return;

        try {
            synchronized (lock) {
                TrackedWindow viewState = viewStates.get(view);

                if (onlyHidden && !viewState.getHidden()) {
                    return;
                }

                viewStates.remove(view);

                if (viewState != null && !viewState.getHidden() && view instanceof ViewGroup) {
                    // Also remove the states anchored to this view.
                    ArrayList<View> keysToRemove = new ArrayList<>();
                    Iterator<Map.Entry<View, TrackedWindow>> iterator = viewStates.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<View, TrackedWindow> entry = iterator.next();

                        View child = entry.getKey();
                        Reference anchor = entry.getValue().anchorView;
                        View anchorView = anchor == null ? null : (View) anchor.get();
                        if (anchorView == view) {
                            keysToRemove.add(child);
                        }
                    }

                    for (View key : keysToRemove) {
                        viewStates.remove(key);
                    }
                }
            }

            view.removeOnLayoutChangeListener(layoutChangeListener);
        } catch (Exception e) {
            DebugLogger.error(TAG, "Failed to remove secure view", e);
        }
    }

    private long getLastUpdateTime()
    {
        synchronized (timeLock) {
            return lastUpdateTime;
        }
    }

    private void setLastUpdateTime(long time)
    {
        synchronized (timeLock) {
            this.lastUpdateTime = time;
        }
    }

    /**
     * Returns false when there is no crash monitor, true outside multi-window mode, and true when
     * no root history exists. Otherwise it takes the latest bounds of the first root history it
     * finds, and reports not clear only when that window is at the Top split position.
     */
    private boolean isKeyboardRegionClear() {
        ActivityStateProvider monitor = AgentCore.getInstance().getCrashMonitor();
        if (monitor == null) {
            return false;
        }

        if (!monitor.isMultiWindow()) {
            return true;
        }

        Collection<OverlayRectHistory> values;
        synchronized (lock) {
            values = viewInfos.values();
        }

        if (values.size() == 0) {
            return true;
        }

        Iterator<OverlayRectHistory> iterator = values.iterator();
        OverlayRectHistory uiInfo = iterator.next();
        if (uiInfo == null || uiInfo.getEntries().size() == 0) {
            return true;
        }

        TimestampedValue<Rect> value = uiInfo.getEntries().get(uiInfo.getEntries().size() - 1);
        if (value != null && value.value != null) {
            MultiWindowState state = MultiWindowState.get(value.value);
            return state != MultiWindowState.Top;
        }

        return true;
    }

    private Context getContextFor(View view) {
        // The application context is preferred, and the view's own context is used only when no
        // application has been stored.
        Context appContext = AppContextHolder.getApplication();
        return appContext == null ? view.getContext() : appContext;
    }

    /**
     * Computed lazily from the application context the first time it is needed.
     */
    private int getScrollSlopPx() {
        if (scrollSlop == null) {
            updateDensityMetrics(AppContextHolder.getApplication());
        }

        return scrollSlop;
    }

    private int getKeyboardOffset() {
        if (keyboardOffset == null) {
            updateDensityMetrics(AppContextHolder.getApplication());
        }

        return keyboardOffset;
    }

    /**
     * The startTime argument is the state's skew from computeStateWindow. After the V1 and
     * validity checks, an exclusive view, landscape orientation or a panel window covers the whole
     * screen. Otherwise the keyboard logic below decides.
     */
    private ViewState.State collectEntryRects(Map.Entry<View, TrackedWindow> entry, long startTime, long endTime, int orientation, List<RectSnapshot> secureRegions, ViewTreeWalker.ViewFilter viewFilter) {

        if (AgentCore.getInstance().getVideoRecorder().getInputMode() == InternalVideoMode.V1 && !entry.getValue().exclusive) {
            return ViewState.State.None; // Don't collect input fields in this mode.
        }

        if (!entry.getValue().isValidAt(startTime)) {
            return ViewState.State.None;
        }

        if (entry.getValue().exclusive) {
            return ViewState.State.WholeScreen;
        }

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return ViewState.State.WholeScreen;
        }

        if (entry.getValue().isPanelWindow(entry.getKey())) {
            return ViewState.State.WholeScreen;
        }

        InputMethodManager imm = ((InputMethodManager) AppContextHolder.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE));
        boolean isKeyboardActive = imm != null && imm.isActive(entry.getKey());
        boolean isContainer = entry.getValue().tracker == InputFieldKind.EditContainer;

        boolean needsKeyboardAdjustment = isContainer || isKeyboardActive;
        Long hideTime = keyboardHideTime;
        boolean wasKeyboardRecentlyHidden = hideTime != null && hideTime >= startTime;

        if (needsKeyboardAdjustment || wasKeyboardRecentlyHidden) {
            // The keyboard is measured again if its state is unknown or it was last seen shown.
            if (keyboardShown == null || keyboardShown) {
                updateKeyboardRect(entry.getKey(), viewFilter);
            }

            boolean isCovered = (keyboardShown != null && keyboardShown) || wasKeyboardRecentlyHidden;

            // If the keyboard is not known to be shown, an edit container covers everything below
            // its latest bounds. For example, a bottom edge of 900 on a 1080x1920 screen gives
            // (0,900,1080,1920).
            if (!isCovered) {
                if (entry.getValue().tracker == InputFieldKind.EditContainer) {
                    List<RectSnapshot> states = entry.getValue().getEntries();
                    if (states.isEmpty()) {
                        return ViewState.State.None;
                    }

                    int last = states.size() - 1;
                    RectSnapshot latest = states.get(last);
                    Rect cover = new Rect(0, latest.value.bottom, viewFilter.width, viewFilter.height);
                    secureRegions.add(new RectSnapshot(endTime, cover, orientation));
                    return ViewState.State.Rects;
                } else {
                    return ViewState.State.None; // If we don't know that keyboard was shown, don't do anything.
                }
            }

            // Once the keyboard is known to be shown, or was hidden during the window, every
            // keyboard rectangle in the window is added.
            List<Rect> secureRectList = getKeyboardRects(startTime, endTime, true);
            for (Rect rect : secureRectList) {
                secureRegions.add(new RectSnapshot(endTime, rect, orientation));
            }

            return ViewState.State.Rects;
        }

        return ViewState.State.None;
    }

    /**
     * Copies the entries in the range while holding the monitor, then converts them outside it.
     */
    private List<Rect> getKeyboardRects(long startTime, long endTime, boolean secure) {

        List<Rect> keyboard;
        synchronized (keyboardRects) {
            keyboard = TimestampedValue.filterInRange(keyboardRects, startTime, endTime, secure);
        }
        return RectSerializer.toRects(keyboard);
    }

    /**
     * Each call creates a new ScrollViewInfo, which resets the stored scroll position and app bar
     * offset. The current bounds are recorded only if the view is already laid out.
     */
    private void trackScrollView(final View scrollView) {

        scrollView.removeOnLayoutChangeListener(scrollLayoutListener);
        scrollView.addOnLayoutChangeListener(scrollLayoutListener);

        View owner = MaterialViewDetector.hasNestedScrollView ? findAppBarView(scrollView) : null;
        ScrollViewInfo info = new ScrollViewInfo(new WeakReference<>(owner));

        if (ViewUtils.isLaidOutSafe(scrollView, false)) {
            Context context = getContextFor(scrollView);
            if (context == null)
                return;

            int orientation = DeviceInfoProvider.getInstance().getOrientation();
            info.addEntryIfChanged(System.currentTimeMillis(), getScreenBounds(scrollView), orientation);
        }

        scrollViewStates.put(scrollView, info);
    }

    // Walks up from a nested scroll view and returns the first app bar found among the siblings on the way.
    private View findAppBarView(View scrollView) {
        if (!MaterialViewDetector.isNestedScrollView(scrollView)) {
            return null;
        }

        View view = scrollView;
        while (true) {
            ViewParent parent = view.getParent();
            if (!(parent instanceof View)) {
                return null;
            }

            // A parent that is a View here is cast to ViewGroup. Each level's children, siblings
            // included, are searched before moving up a level.
            ViewGroup group = (ViewGroup) parent;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (MaterialViewDetector.isMatchingViewClass(child)) {
                    // The app bar found is handed to the offset watcher, whose callback calls
                    // setupOffsetListener's handler.
                    offsetWatcher.notifyView(child);
                    return child;
                }
            }

            view = (View) parent;
        }
    }

    /**
     * Scans the map in a linear pass and returns the first scroll view linked to this app bar. The
     * caller holds lock.
     */
    private View findScrollViewFor(View appBarView) {
        Iterator<Map.Entry<View, ScrollViewInfo>> iterator = scrollViewStates.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<View, ScrollViewInfo> entry = iterator.next();

            if (entry.getValue().getAppBarView() == appBarView) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Builds bounds in screen coordinates from the location on screen and the current size. For
     * example, a location of (40,300) with size 200x50 gives (40,300,240,350).
     */
    private Rect getScreenBounds(final View view) {

        int x, y;
        synchronized (locationBuffer) {
            view.getLocationOnScreen(locationBuffer);
            x = locationBuffer[0];
            y = locationBuffer[1];
        }

        return new Rect(x, y, x + view.getWidth(), y + view.getHeight());
    }

    private boolean isContainerSecure(View view) {

        // Without tab layout support there is nothing to detect, so the window is not searched.
        if (!MaterialViewDetector.hasTabLayout) {
            return false;
        }

        return hasFilteredView(view, containerFilter);
    }

    private boolean hasScrollableSecure(View view) {

        if (!MaterialViewDetector.hasNavigationView) {
            return false;
        }

        return hasFilteredView(view, scrollViewFilter);
    }

    /**
     * The Activity is taken from the view's context, or else from the root view's context. The
     * whole decor tree is searched, not only the view's subtree, and the result is false when no
     * Activity, window or decor view is available.
     */
    private static boolean hasFilteredView(View view, Predicate<View> filter) {

        Context context = view.getContext();
        if (!(context instanceof Activity)) {
            View rootView = view.getRootView();
            if (rootView != null) {
                context = rootView.getContext();
            }
        }


        if (!(context instanceof Activity)) {
            return false;
        }

        Window window = ((Activity) context).getWindow();
        if (window == null) {
            return false;
        }

        View decorView = window.getDecorView();
        if (decorView == null) {
            return false;
        }

        return ViewUtils.getView(decorView, filter) != null;
    }

    /**
     * Replaces any earlier history for this root. The first bounds are recorded only if the root
     * is already laid out.
     */
    private void addViewInfo(View view) {

        OverlayRectHistory info = new OverlayRectHistory();
        viewInfos.put(view, info);

        boolean hasAction = ViewUtils.isLaidOutSafe(view, false);
        if (hasAction) {
            Context context = getContextFor(view);
            if (context == null)
                return;

            int orientation = DeviceInfoProvider.getInstance().getOrientation();
            info.addEntryIfChanged(System.currentTimeMillis(), getScreenBounds(view), orientation);
        }
    }

    /**
     * Empty bounds are dropped before lock is taken. The history is trimmed to 1000 ms for WebView
     * states and 300 ms for others, and new bounds are added only if they changed.
     */
    private void updateViewInfo(final View view, final OverlayRectHistory info) {

        long time = System.currentTimeMillis();

        int x, y;
        synchronized (locationBuffer) {
            view.getLocationOnScreen(locationBuffer);

            x = locationBuffer[0];
            y = locationBuffer[1];
        }

        Rect bounds = new Rect(x, y, x + view.getWidth(), y + view.getHeight());
        if (RectSerializer.isEmpty(bounds)) {
            return;
        }

        synchronized (lock) {
            if (info != null) {
                long duration = info instanceof WebViewScrollSync ? 1000L : 300L;
                Timestamped.TimestampTrimmer.trimOlderThan(info, duration);

                Context context = getContextFor(view);
                if (context == null)
                    return;

                DeviceInfoProvider settings = DeviceInfoProvider.getInstance();
                int orientation = settings.getOrientation();

                if (info instanceof TrackedWindow) {
                    TrackedWindow state = (TrackedWindow) info;
                    if (view.isShown()) {
                        state.createdTime = System.currentTimeMillis();
                    }

                    // Otherwise cover the whole screen width.
                    if (!state.isRunning()) {
                        bounds.left = 0;
                        bounds.right = settings.getScreenWidth();
                    }
                }

                info.addEntryIfChanged(time, bounds, orientation);
            } else {
                DebugLogger.warning(TAG, "viewToInfoMap doesn't contain view");
            }
        }
    }

    /**
     * Returns the top-left corner of the topmost bounds the scroll view had during the window. For
     * example, snapshots with tops 300 and 120 give an offset y of 120.
     */
    private Point getScrollPointForPeriod(View scrollView, long startTime, long endTime, ViewTreeWalker.ViewFilter viewFilter) {

        if (scrollView == null) {
            return null;
        }

        ScrollViewInfo scrollInfo = scrollViewStates.get(scrollView);
        if (scrollInfo == null) {
            DebugLogger.warning(TAG, "mScrollViewToInfoMap doesn't contain view in getViewStatesForPeriod()");
            return null;
        }

        Context context = getContextFor(scrollView);
        if (context == null) {
            return null;
        }

        DeviceInfoProvider settings = DeviceInfoProvider.getInstance();
        int orientation = settings.getOrientation();

        tempStates.clear();
        RectSnapshot.collectRects(scrollInfo.getEntries(), null, null, startTime, endTime, orientation, tempStates, viewFilter);

        if (tempStates.size() == 0) {
            return null;
        }

        Rect top = getTopmostRect(tempStates);
        scrollOffset.y = top.top;
        scrollOffset.x = top.left;

        return scrollOffset;
    }

    /**
     * Returns the intersection of the secondary view's bounds over the window, taken from the root
     * histories in viewInfos.
     */
    private Rect getScrollRect(View scrollView, long startTime, long endTime, ViewTreeWalker.ViewFilter viewFilter) {
        if (scrollView == null)
            return null;

        OverlayRectHistory scrollInfo = viewInfos.get(scrollView);
        if (scrollInfo == null) {
            DebugLogger.warning(TAG, "mScrollViewToInfoMap doesn't contain view in getViewStatesForPeriod()");
            return null;
        }

        Context context = getContextFor(scrollView);
        if (context == null)
            return null;

        DeviceInfoProvider settings = DeviceInfoProvider.getInstance();
        int orientation = settings.getOrientation();

        tempStates.clear();
        RectSnapshot.collectRects(scrollInfo.getEntries(), null, null, startTime, endTime, orientation, tempStates, viewFilter);
        if (tempStates.size() == 0) {
            return null;
        }

        return RectSnapshot.intersectRect(tempStates);
    }

    /**
     * The list must not be empty. When two rectangles have the same top, the earlier one is kept.
     */
    private Rect getTopmostRect(List<RectSnapshot> states) {
        Rect accumulator = states.get(0).value;
        for (int i = 1; i < states.size(); ++i) {
            Rect current = states.get(i).value;
            if (current.top < accumulator.top) {
                accumulator = current;
            }
        }

        return accumulator;
    }

    /**
     * True when any snapshot falls into a different split position than the first one. Fewer than
     * two snapshots can never give true.
     */
    private boolean hasMultiWindowSplit(List<RectSnapshot> viewStates, int orientation, ViewTreeWalker.ViewFilter viewFilter) {
        if (viewStates.size() <= 1) {
            return false;
        }

        MultiWindowState state = MultiWindowState.get(viewStates.get(0).value, orientation, viewFilter);

        for (int i = 1; i < viewStates.size(); ++i) {
            RectSnapshot nextState = viewStates.get(i);
            if (state != MultiWindowState.get(nextState.value, orientation, viewFilter)) {
                return true;
            }
        }

        return false;
    }

    /**
     * For example, on a 1080x1920 screen, Left bounds ending at 540 give (540,0,1080,1920), and
     * Top bounds ending at 960 give (0,960,1080,1920). Any other position leaves the rectangle
     * empty.
     */
    private static Rect getOtherWindowRect(Rect bounds, int orientation, ViewTreeWalker.ViewFilter viewFilter) {
        Rect otherBounds = new Rect();
        switch (MultiWindowState.get(bounds, orientation, viewFilter)) {
            case Left:
                otherBounds.left = bounds.right;
                otherBounds.right = viewFilter.width;
                otherBounds.bottom = viewFilter.height;
                break;
            case Top:
                otherBounds.top = bounds.bottom;
                otherBounds.right = viewFilter.width;
                otherBounds.bottom = viewFilter.height;
                break;
            case Right:
                otherBounds.right = bounds.left;
                otherBounds.bottom = viewFilter.height;
                break;
            case Bottom:
                otherBounds.bottom = bounds.top;
                otherBounds.right = viewFilter.width;
                break;
            default:
                break;
        }

        return otherBounds;
    }

    private void updateKeyboardRect(final View view, ViewTreeWalker.ViewFilter viewFilter) {

        // The split position is checked before any monitor is taken.
        boolean isBottomClear = isKeyboardRegionClear();

        TrackedWindow state;
        synchronized (lock) {
            state = viewStates.get(view);
        }

        if (state == null) {
            return;
        }

        VideoConfig videoConfig = AgentCore.getInstance().getVideoRecorder();
        if (videoConfig == null || videoConfig.getInputMode() == null) {
            return;
        }
        // Views that are not EditTexts are measured only when the input mode does not record video
        // with the keyboard and the state is a hidden, non-panel one, such as a decor view.
        boolean isBlockingVideoWithKeyboard = !videoConfig.getInputMode().capturesVideoWithKeyboard()
                && state.getHidden()
                && !state.isPanelWindow(view);

        if (!(view instanceof EditText) && !isBlockingVideoWithKeyboard) {
            return;
        }

        synchronized (keyboardRects) {
            Timestamped.TimestampTrimmer.trimOlderThan(keyboardRects, 300L);

            Context context = getContextFor(view);
            if (context == null) {
                return;
            }

            try {
                view.getWindowVisibleDisplayFrame(windowFrame);
            } catch (Exception e) {
                DebugLogger.error(TAG, "getWindowVisibleDisplayFrame() method failed.", e);
                return;
            }

            // A change from shown to hidden records only the hide time. Every other case,
            // including hidden to hidden, records a keyboard rectangle.
            boolean wasKeyboardShown = keyboardShown != null && keyboardShown;
            keyboardShown = ViewUtils.isSoftKeyboardShown(viewFilter, windowFrame);
            long wallTime = System.currentTimeMillis();

            if (!keyboardShown && wasKeyboardShown) {
                keyboardHideTime = wallTime;
            } else {
                // The keyboard's top edge is the bottom of the visible frame, moved up by the
                // keyboard offset when the region is clear, and never below zero. For example, a
                // bottom of 1100 with an offset of 255 gives (0,845,1080,1920).
                int keyboardHeight = windowFrame.bottom;
                if (isBottomClear) {
                    keyboardHeight -= getKeyboardOffset();
                }

                keyboardHeight = Math.max(0, keyboardHeight);
                visibleFrame.set(0, keyboardHeight, viewFilter.width, viewFilter.height);

                // A rectangle equal to the latest one is not added again.
                boolean hasKeyboardChanged = keyboardRects.size() == 0 || !visibleFrame.equals(keyboardRects.get(keyboardRects.size() - 1).value);
                if (hasKeyboardChanged) {
                    keyboardRects.add(new TimestampedValue<Rect>(new Rect(visibleFrame), wallTime));
                }
            }
        }
    }

    /**
     * Does nothing unless a layout happened in the last 200 ms. Views are picked under lock, their
     * bounds are refreshed on the main thread, and this thread waits up to 25 ms. The main thread
     * releases the semaphore only when it succeeds, so a failure means the full 25 ms is spent
     * waiting.
     */
    private void flushViewStates() {

        long timeSinceUpdate = System.currentTimeMillis() - lastLayoutTime;
        if (timeSinceUpdate > 200) { // Last update was too long ago, we don't expect any new updates in upcoming frames.
            return;
        }

        final ArrayList<View> stateViews = new ArrayList<>();
        final ArrayList<View> scrollViews = new ArrayList<>();
        synchronized (lock) {
            Iterator<Map.Entry<View, TrackedWindow>> infoIterator = viewStates.entrySet().iterator();
            while (infoIterator.hasNext()) {
                Map.Entry<View, TrackedWindow> entry = infoIterator.next();
                if (entry.getKey().isShown() && entry.getValue().getEntries().size() != 0) {
                    stateViews.add(entry.getKey());
                }
            }

            Set<View> scrollIterator = scrollViewStates.keySet();
            for (View scrollView : scrollIterator) {
                if (!scrollView.isShown()) {
                    continue;
                }

                scrollViews.add(scrollView);
            }
        }

        final Semaphore done = new Semaphore(0);
        TaskExecutor.executeOnMain(new Runnable() {
            @Override
            public void run() {
                try {
                    for (View view : stateViews) {
                        updateViewInfo(view, viewStates.get(view));
                    }

                    for (View scrollView : scrollViews) {
                        updateViewInfo(scrollView, scrollViewStates.get(scrollView));
                    }
                    done.release();
                } catch (Exception | OutOfMemoryError e) {
                    DebugLogger.error(getTag(), "Failed to add view state.", e);
                }
            }
        });

        try {
            // The result is ignored, so the caller goes on whether or not the main-thread update
            // has finished.
            done.tryAcquire(25, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Not flushed in time; the states are left as they are.
        }
    }

    /**
     * The root view's history is refreshed from the layout listener, so multi-window split changes
     * show up in getScrollRect and isKeyboardRegionClear.
     */
    private void updateScrollViewState(View view) {

        View scrollView;
        // Refresh state only in multi-window mode.
        OverlayRectHistory scrollInfo;
        ActivityStateProvider monitor = AgentCore.getInstance().getCrashMonitor();
        if (monitor == null) {
            return;
        }
        if (!monitor.isMultiWindow()) {
            return;
        }
        synchronized (lock) {
            TrackedWindow state = viewStates.get(view);
            if (state == null) {
                return;
            }

            scrollView = state.getSecondaryView();
            if (scrollView == null) {
                return;
            }

            scrollInfo = viewInfos.get(scrollView);
            if (scrollInfo == null) {
                return;
            }
        }

        updateViewInfo(scrollView, scrollInfo);
    }

    /**
     * Offset changes are handled on TaskExecutor under lock. With a slop of 6, going from -100 to
     * -104 is ignored, while going to -110 is stored. The scroll view and every state whose
     * primary view it is then get new bounds.
     */
    private void setupOffsetListener() {

        AppBarOffsetWatcher.OffsetCallback callback = new AppBarOffsetWatcher.OffsetCallback() {
            @Override
            public void onOffsetChanged2(final View appBarLayout, final int verticalOffset) {
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            synchronized (lock) {
                                final View scrollView = findScrollViewFor(appBarLayout);
                                if (scrollView == null) {
                                    return;
                                }
                                ScrollViewInfo scrollState = scrollViewStates.get(scrollView);
                                Integer offset = scrollState.appBarOffset;
                                if (offset == null || Math.abs(offset - verticalOffset) >= getScrollSlopPx()) {
                                    scrollState.appBarOffset = verticalOffset;
                                } else
                                    {
                                    return;
                                }

                                // Also refresh every state attached to the scroll view.
                                updateViewInfo(scrollView, scrollState);
                                Iterator<Map.Entry<View, TrackedWindow>> entries = viewStates.entrySet().iterator();
                                while (entries.hasNext()) {
                                    Map.Entry<View, TrackedWindow> entry = entries.next();
                                    if (entry.getValue().getPrimaryView() == scrollView) {
                                        updateViewInfo(entry.getKey(), entry.getValue());
                                    }
                                }
                            }
                        } catch (Exception | OutOfMemoryError e) {
                            DebugLogger.error(getTag(), "Failed to handle offset changed event.", e);
                        }
                    }
                });
            }
        };

        offsetWatcher = new AppBarOffsetWatcher(callback);
    }

    private void registerFragmentSecure(Fragment fragment, Activity parentActivity, final boolean exclusive) {
        FragmentManager fragmentManager = tryExtractManager(fragment, parentActivity);
        if (fragmentManager != null) {
            // The flag is stored before the manager check, so a later callback can read it even
            // for a fragment added after the first one.
            fragmentExclusiveFlags.put(fragment, exclusive);
            // The fragment view isn't created yet, so add it once it is.
            if (!fragmentViews.containsKey(fragmentManager)) {
                addFragmentView(fragment, fragmentManager);

                // Register the callback once per manager.
                FragmentManager.FragmentLifecycleCallbacks callback = new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentViewCreated(FragmentManager fm, Fragment fragment, View v, Bundle savedInstanceState) {
                        Set<Object> fragmentSet = fragmentViews.get(fm);
                        if (fragmentSet == null)
                            return;

                        if (fragmentSet.contains(fragment)) {
                            View fragmentView = fragment.getView();
                            if (fragmentView != null) {
                                // A missing flag counts as false.
                                createViewState(fragmentView, false, false, Boolean.TRUE.equals(fragmentExclusiveFlags.remove(fragment)));

                                fragmentSet.remove(fragment);
                            }
                        }
                    }
                };

                fragmentManager.registerFragmentLifecycleCallbacks(callback, true);
                return;
            }
            else {
                addFragmentView(fragment, fragmentManager);
            }
        } else {
            DebugLogger.warning(TAG, "Both View and FragmentManager are not available. Can't add " + fragment + " as secure view.");
        }
    }

    /**
     * The set uses weak keys, so a pending fragment that is collected drops out of it.
     */
    private void addFragmentView(Fragment fragment, FragmentManager fm) {
        // Same fragment manager can have multiple fragments.
        Set<Object> fragmentSet = fragmentViews.get(fm);
        if (fragmentSet == null) {
            fragmentSet = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());
        }
        fragmentSet.add(fragment);
        fragmentViews.put(fm, fragmentSet);
    }

    /**
     * A parentActivity that is not a FragmentActivity makes the cast throw, and the catch turns
     * that into null. Without a parent, the host is used when it is a FragmentActivity.
     */
    private FragmentManager tryExtractManager(Fragment fragment, Activity parentActivity) {

        FragmentManager fm = null;
        try {
            FragmentActivity activity;
            if (parentActivity != null) {
                activity = (FragmentActivity) parentActivity;
            } else {
                Object host = fragment.getHost();
                activity = host instanceof FragmentActivity ? (FragmentActivity) host : null;
            }

            if (activity != null) {
                fm = activity.getSupportFragmentManager();
            }
        } catch (Throwable ignored) {
        }

        if (fm != null) {
            return fm;
        }

        return null;
    }

    private static String getTag() {
        return TAG;
    }

    /**
     * Uses Rect.equals and returns the first matching index, or -1 for a null list or no match.
     */
    private static int indexOfRect(ArrayList<Rect> rects, Rect rect) {

        if (rects == null)
            return -1;

        for (int i = 0; i < rects.size(); i++) {

            Rect entry = rects.get(i);
            if (entry.equals(rect))
                return i;
        }

        return -1;
    }

    /**
     * The larger of the two axis distances. For example, (0,0) and (3,4) give 4.
     */
    private int chebyshevDistance(int x1, int y1, int x2, int y2) {
        return Math.max(Math.abs(x1 - x2), Math.abs(y1 - y2));
    }

    /**
     * The context is only checked for null; the density comes from DeviceInfoProvider. For
     * example, a density of 2.75 gives a slop of round(5.5) = 6 and an offset of round(233.75) =
     * 234.
     */
    private void updateDensityMetrics(Context context) {
        if (context == null)
            return;

        float density = DeviceInfoProvider.getInstance().getDensity();
        scrollSlop = Math.round(2.0F * density);
        keyboardOffset = Math.round(density * 85.0F);
    }
}
