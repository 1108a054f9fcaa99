/*
 * Listens to the Android activity lifecycle and turns it into agent state and events: per-class
 * counts of started and resumed activities, per-instance start times, the latest resumed activity,
 * foreground or background app state, and whether the screen counts as sensitive. Each callback
 * updates the counters first, forwards to the optional external callbacks, then records traces and
 * general events through the shared EventManager. Going to the background is deferred: the last
 * stop schedules a check one second later, and a start in between cancels it. Readers on other
 * threads reach this state through the ActivityStateProvider methods, which rely on the lock,
 * concurrent maps and volatile caches.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.WindowManager;

import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.data.AppLifecycleListener;
import com.jalvibex.library.data.MultiWindowMode;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.ObjectUtils;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ActivityLifecycleTracker implements
        Application.ActivityLifecycleCallbacks, LogCollector2, ActivityStateProvider {

    private static final String TAG = "b";

    /**
     * Decides sensitivity from the window's secure flag, the registered class names and the
     * started activities; its cached answer is invalidated on every start and stop.
     */
    private final SensitiveActivityDetector sensitiveDetector = new SensitiveActivityDetector();
    /**
     * Guards resumedActivities; onActivityResumed also updates resumedActivityRef under it, so
     * getCurrentActivity reads the two together.
     */
    private final Object lock = new Object();
    /**
     * Latest trace per key ("app_state", "view") as recorded here, kept so getTraceEvents can
     * return a snapshot of them.
     */
    private final ConcurrentHashMap<String, TraceEvent> traceEvents = new ConcurrentHashMap<>();
    /**
     * Stays true only until the first created, started or resumed callback, so
     * onFirstActivityCreated fires at most once, and only when a create is the first callback
     * seen.
     */
    private boolean firstLaunch = true;

    /**
     * Most recent pending background check; the next start cancels it, but the field is never
     * reset to null.
     */
    private ScheduledFuture backgroundFuture;

    /**
     * Last resumed activity, held weakly so the tracker does not keep a finished activity alive.
     */
    private WeakReference<Activity> resumedActivityRef;
    private final Set<Activity> resumedActivities = CollectionUtils.newWeakSet();
    /**
     * Started instances per class name; a key is removed when its count drops to zero, so a
     * present key means at least one instance is started and an empty map means none.
     */
    private final ConcurrentHashMap<String, Integer> startedActivityCounts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Integer> resumedActivityCounts = new ConcurrentHashMap<>();
    /**
     * Start time per activity instance, keyed by ObjectUtils.getInstanceKey rather than class
     * name, so two instances of one class keep separate entries.
     */
    private final ConcurrentHashMap<String, Long> activityStartTimes = new ConcurrentHashMap<>();

    /**
     * Live SendBundleActivity instances: incremented on create and decremented on destroy, not on
     * start or stop.
     */
    private int sendBundleCount = 0;

    /**
     * When false, the per-activity general events and the view trace are not sent; app_state and
     * capture traces are recorded either way.
     */
    private boolean eventsEnabled = true;
    /**
     * Time of the last multi-window lookup; together with multiWindowMode it forms the 50 ms cache
     * used by getMultiWindowMode.
     */
    private volatile long multiWindowCheckTime;
    private volatile MultiWindowMode multiWindowMode;
    private volatile int rotationAnimation;
    private final EventManager eventSender;

    private AppLifecycleListener appLifecycleListener;

    private Application.ActivityLifecycleCallbacks externalCallbacks;

    public ActivityLifecycleTracker() {
        eventSender = AgentCore.getInstance().getEventLog();
    }

    private TraceEvent createCaptureEvent() {
        return createAppStateEvent(System.currentTimeMillis());
    }

    private Activity getReferencedActivity() {
        Reference<Activity> ref = resumedActivityRef;
        return (ref != null) ? ref.get() : null;
    }

    /**
     * Returns whichever element the set yields first, or null when it is empty; the lock is
     * reentrant, so getCurrentActivity can call this while already holding it.
     */
    private Activity getFirstResumedActivity() {
        synchronized (lock) {
            for (Activity activity : resumedActivities) {
                return activity;
            }
        }

        return null;
    }

    @Override
    public Activity getCurrentActivity() {
        // With exactly one resumed activity, that one is returned; with none or several, such as
        // two side by side in multi-window, the most recently resumed one is returned instead,
        // which is null if it has been collected.
        synchronized (lock) {
            if (resumedActivities.size() == 1) {
                Activity activity = getFirstResumedActivity();
                if (activity != null) {
                    return activity;
                }
            }

            return getReferencedActivity();
        }
    }

    /**
     * Runs on the TaskExecutor one second after the last started activity stopped.
     */
    private void goToBackground() {
        // An activity started again during the delay, so the app never left the foreground and
        // nothing is recorded.
        if (!startedActivityCounts.isEmpty()) {
            return;
        }

        DebugLogger.log(TAG, "onGoToBackground");

        // Runs one second after the last activity stopped, so the event is dated back by that delay.
        long timestamp = System.currentTimeMillis() - 1000;

        TraceEvent event = new TraceEvent(timestamp);
        event.value = EventManager.VisibilityState.Background.toString();

        // Stored locally as well, so getTraceEvents reports the background state.
        traceEvents.put("app_state", event);
        eventSender.addSystemTrace("app_state", event);
        eventSender.addSystemGeneralEvent(
                new GeneralEvent(timestamp)
                        .withName(LifecycleEvent.UIApplicationDidEnterBackgroundNotification.toString()),
                false
        );
    }

    /**
     * Seeds the current activity only when none is held or the held one was collected; every
     * resume replaces it regardless.
     */
    public void trackCurrentActivity(Activity activity) {
        if (activity != null && getReferencedActivity() == null) {
            this.resumedActivityRef = new WeakReference<>(activity);
        }
    }

    @Override
    public int getActivityCount() {
        // Sums the per-class started counts, so two started instances of one class plus one of
        // another give 3.
        int count = 0;

        for (Integer value : startedActivityCounts.values()) {
            if (value != null) {
                count += value;
            }
        }

        return count;
    }

    @Override
    public void stop() {
        // Re-enables the per-activity events that start() suppresses.
        eventsEnabled = true;
    }

    @Override
    public boolean isSensitiveScreenVisible() {
        return sensitiveDetector.isSensitiveActive();
    }

    @Override
    public HashMap<String, TraceEvent> getTraceEvents() {
        // Copies into a new map so the caller cannot alter the stored traces, then adds a capture
        // state computed now, which is not stored.
        HashMap<String, TraceEvent> events = new HashMap<>(traceEvents.size());
        for (Map.Entry<String, TraceEvent> event : traceEvents.entrySet()) {
            events.put(event.getKey(), event.getValue());
        }

        events.put("capture", createCaptureEvent());

        return events;
    }

    @Override
    public boolean isMultiWindow() {
        return getMultiWindowMode() != MultiWindowMode.No;
    }

    @Override
    public MultiWindowMode getMultiWindowMode() {
        long now = System.currentTimeMillis();

        // Looks up the mode at most once per 50 ms: a lookup at 1000 ms is reused by a call at
        // 1040 ms and redone at 1051 ms; the first call always looks up because the check time
        // starts at 0.
        if (now - multiWindowCheckTime > 50) {
            Activity activity = getCurrentActivity();
            // No activity yields No without touching the cache, so the next call looks again.
            if (activity == null) {
                return MultiWindowMode.No;
            }

            multiWindowMode = MultiWindowMode.get(activity);
            multiWindowCheckTime = now;
        }

        return multiWindowMode;
    }

    @Override
    public boolean hasSendBundleActivity() {
        return sendBundleCount > 0;
    }

    public Application.ActivityLifecycleCallbacks getExternalCallbacks() {
        return externalCallbacks;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        try {
            // The listener is told only if this create is the first lifecycle callback the tracker
            // has seen.
            if (firstLaunch && appLifecycleListener != null) {
                appLifecycleListener.onFirstActivityCreated(bundle);
            }

            if (externalCallbacks != null) {
                externalCallbacks.onActivityCreated(activity, bundle);
            }

            if (eventsEnabled) {
                eventSender.addSystemGeneralEvent(
                        LifecycleEvent.ActivityCreated.toEvent(activity.getLocalClassName(), System.currentTimeMillis()),
                        false
                );
            }

            if (activity instanceof SendBundleActivity) {
                sendBundleCount++;
            }

            firstLaunch = false;
        } catch (Exception | OutOfMemoryError e) {
            DebugLogger.error(TAG, "Failed to handle activity created event.", e);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            if (externalCallbacks != null) {
                externalCallbacks.onActivityDestroyed(activity);
            }

            if (eventsEnabled) {
                eventSender.addSystemGeneralEvent(
                        LifecycleEvent.ActivityDestroyed.toEvent(activity.getLocalClassName(), System.currentTimeMillis()),
                        false
                );
            }

            if (activity instanceof SendBundleActivity) {
                sendBundleCount--;
            }

            ScreenshotMonitor.getInstance().unregisterActivity(activity);
        } catch (Exception | OutOfMemoryError e) {
            DebugLogger.error(TAG, "Failed to handle activity destroyed event.", e);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            synchronized (lock) {
                // resumedActivityRef is left pointing at this activity, so getCurrentActivity can
                // still return it after the pause when nothing else is resumed.
                resumedActivities.remove(activity);
            }

            decrementCount(activity, resumedActivityCounts);

            if (externalCallbacks != null) {
                externalCallbacks.onActivityPaused(activity);
            }

            if (eventsEnabled) {
                eventSender.addSystemGeneralEvent(
                        LifecycleEvent.ActivityPaused.toEvent(activity.getLocalClassName(), System.currentTimeMillis()),
                        false
                );
            }

            ScreenshotMonitor.getInstance().unregisterActivity(activity);
        } catch (Exception | OutOfMemoryError e) {
            DebugLogger.error(TAG, "Failed to handle activity paused event.", e);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            firstLaunch = false;

            synchronized (lock) {
                resumedActivities.add(activity);
                resumedActivityRef = new WeakReference<>(activity);
            }

            // A resume whose class has no started entry is handled as a start first, so the
            // started counts, start time and app_state are set before the resumed count.
            if (!containsActivityClass(activity, startedActivityCounts)) {
                onActivityStarted(activity);
            }

            rotationAnimation = activity.getWindow().getAttributes().rotationAnimation;

            // Re-reads FLAG_SECURE from this window, so the forced flag follows only the most
            // recently resumed activity.
            updateSecureFlag(activity);

            incrementCount(activity, resumedActivityCounts);

            if (externalCallbacks != null) {
                externalCallbacks.onActivityResumed(activity);
            }

            // The view trace holds the resumed activity's local class name and is kept locally
            // even when events are disabled.
            TraceEvent event = new TraceEvent(System.currentTimeMillis());
            event.value = activity.getLocalClassName();

            traceEvents.put("view", event);

            if (eventsEnabled) {
                eventSender.addSystemTrace("view", event);
                eventSender.addSystemGeneralEvent(
                        LifecycleEvent.ActivityResumed.toEvent(activity.getLocalClassName(), System.currentTimeMillis()),
                        false
                );
            }

            // Registered only while resumed; pause, stop and destroy each unregister it.
            ScreenshotMonitor.getInstance().registerActivity(activity);
        } catch (Exception | OutOfMemoryError e) {
            DebugLogger.error(TAG, "Failed to handle activity resumed event.", e);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        try {
            if (externalCallbacks != null) {
                externalCallbacks.onActivitySaveInstanceState(activity, bundle);
            }

            if (eventsEnabled) {
                eventSender.addSystemGeneralEvent(
                        LifecycleEvent.ActivitySaveInstanceState.toEvent(activity.getLocalClassName(), System.currentTimeMillis()),
                        false
                );
            }
        } catch (Exception | OutOfMemoryError e) {
            DebugLogger.error(TAG, "Failed to handle activity save instance state event.", e);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        try {
            firstLaunch = false;

            onActivityEntered(activity);

            if (externalCallbacks != null) {
                externalCallbacks.onActivityStarted(activity);
            }

            // Read before the new Foreground trace is added below, so it holds the state from
            // before this start.
            Object oldState = eventSender.getTraceValue("app_state");

            TraceEvent event = new TraceEvent(System.currentTimeMillis());
            event.value = EventManager.VisibilityState.Foreground.toString();

            traceEvents.put("app_state", event);
            DebugLogger.log(TAG, "onGoToForeground");

            eventSender.addSystemTrace("app_state", event);

            // cancel(false) stops a check that has not run yet; one already running is left to
            // finish.
            if (backgroundFuture != null) {
                backgroundFuture.cancel(false);
            }

            // Because backgroundFuture is never cleared, this holds on every start after the first
            // full stop, and always in service mode; DidBecomeActive is then sent only if the
            // previous app_state was Background or absent. Example: a stop and a restart within
            // one second cancel the check, app_state stays Foreground and no event is sent.
            if (backgroundFuture != null || AgentCore.getInstance().isServiceMode()) {
                if (oldState == null || oldState.toString().equals(EventManager.VisibilityState.Background.toString())) {
                    GeneralEvent appBecameActiveEvent = new GeneralEvent().withName(LifecycleEvent.UIApplicationDidBecomeActiveNotification.toString());
                    eventSender.addSystemGeneralEvent(appBecameActiveEvent, true);
                    // The event's own timestamp is stored as the foreground time, so the two
                    // always agree.
                    AgentCore.getInstance().state.setLastAppGoToForegroundTimestamp(appBecameActiveEvent.timestamp);
                }
            }

            if (eventsEnabled) {
                eventSender.addSystemGeneralEvent(
                        LifecycleEvent.ActivityStarted.toEvent(activity.getLocalClassName(), System.currentTimeMillis()),
                        false
                );
            }
        } catch (Exception | OutOfMemoryError e) {
            DebugLogger.error(TAG, "Failed to handle activity started event.", e);
        }
    }

    @Override
    public void onActivityStopped(final Activity activity) {
        try {
            onActivityLeft(activity);

            if (externalCallbacks != null) {
                externalCallbacks.onActivityStopped(activity);
            }

            // onActivityLeft has already removed this activity's count, so an empty map means no
            // activity of any class is started.
            if (startedActivityCounts.isEmpty()) {
                // Schedules on the background executor, which then hands goToBackground to the
                // TaskExecutor; each such stop overwrites backgroundFuture.
                backgroundFuture = AgentCore.getInstance().getBackgroundExecutor().schedule(
                        new Runnable() {
                            @Override
                            public void run() {
                                TaskExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            goToBackground();
                                        } catch (Exception | OutOfMemoryError e) {
                                            DebugLogger.error(TAG, "Failed to execute mAppInBackgroundFuture.", e);
                                        }
                                    }
                                });
                            }
                        },
                        1000L,
                        TimeUnit.MILLISECONDS
                );
            }

            if (eventsEnabled) {
                eventSender.addSystemGeneralEvent(
                        LifecycleEvent.ActivityStopped.toEvent(activity.getLocalClassName(), System.currentTimeMillis()),
                        false
                );
            }

            ScreenshotMonitor.getInstance().unregisterActivity(activity);
        } catch (Exception | OutOfMemoryError e) {
            DebugLogger.error(TAG, "Failed to handle activity stopped event.", e);
        }
    }

    public void setAppLifecycleListener(AppLifecycleListener appLifecycleListener) {
        this.appLifecycleListener = appLifecycleListener;
    }

    public boolean isSensitiveClass(String className) {
        return sensitiveDetector.containsClass(className);
    }

    private void updateSecureFlag(Activity activity) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();

        // Any resumed window with FLAG_SECURE set forces sensitivity, whatever classes are
        // registered.
        boolean forcedSensitive = (params.flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;

        sensitiveDetector.setForced(forcedSensitive);

        eventSender.addSystemTrace("capture", createCaptureEvent());
    }

    public void setExternalCallbacks(Application.ActivityLifecycleCallbacks callbacks) {
        this.externalCallbacks = callbacks;
    }

    @Override
    public boolean hasSensitiveActivity() {
        // True while any of the library's own SendBundle, EditScreenshot or Feedback screens is
        // started, matched by fully qualified class name.
        return startedActivityCounts.containsKey(SendBundleActivity.class.getName())
                || startedActivityCounts.containsKey(EditScreenshotActivity.class.getName())
                || startedActivityCounts.containsKey(FeedbackActivity.class.getName());
    }

    /**
     * Each change to the sensitive class list invalidates the detector cache and records a fresh
     * capture trace.
     */
    public void removeSensitiveClass(String className) {
        sensitiveDetector.removeClass(className);

        eventSender.addSystemTrace("capture", createCaptureEvent());
    }

    public void addSensitiveClass(String className) {
        sensitiveDetector.addClass(className);

        eventSender.addSystemTrace("capture", createCaptureEvent());
    }

    private boolean containsActivityClass(Activity activity, Map<String, Integer> map) {
        String name = activity.getClass().getName();

        return map.containsKey(name);
    }

    @Override
    public void fillActivityStartTimes(List<Map.Entry<String, Long>> list) {
        // Appends to the caller's list without clearing it.
        list.addAll(activityStartTimes.entrySet());
    }

    @Override
    public <T extends Activity> boolean isActivityStarted(Class<T> cls) {
        return startedActivityCounts.containsKey(cls.getName());
    }

    private void onActivityLeft(Activity activity) {
        decrementCount(activity, startedActivityCounts);

        // The start time is dropped per instance, while the count above is kept per class.
        activityStartTimes.remove(ObjectUtils.getInstanceKey(activity));

        // The set of started classes changed, so the detector must rescan on its next query.
        sensitiveDetector.invalidateCache();

        eventSender.addSystemTrace("capture", createAppStateEvent(System.currentTimeMillis() - 1));
    }

    @Override
    public void start() {
        eventsEnabled = false;
    }

    private void onActivityEntered(Activity activity) {
        incrementCount(activity, startedActivityCounts);

        activityStartTimes.put(ObjectUtils.getInstanceKey(activity), System.currentTimeMillis());

        sensitiveDetector.invalidateCache();

        eventSender.addSystemTrace("capture", createCaptureEvent());
    }

    /**
     * A missing key is ignored, so an unmatched decrement cannot make a count negative; reaching
     * zero removes the key instead of storing 0, which the containsKey checks elsewhere depend on.
     */
    private void decrementCount(Activity activity, Map<String, Integer> map) {
        String name = activity.getClass().getName();

        if (!map.containsKey(name)) {
            return;
        }

        Integer val = map.get(name);
        if (val == 1) {
            map.remove(name);
        } else {
            map.put(name, val - 1);
        }
    }

    /**
     * Counts per class name: resuming two instances of one activity class stores 2 under a single
     * key.
     */
    private void incrementCount(Activity activity, Map<String, Integer> map) {
        String name = activity.getClass().getName();

        if (!map.containsKey(name)) {
            map.put(name, 1);
        } else {
            map.put(name, map.get(name) + 1);
        }
    }

    /**
     * Capture state for the "capture" trace key: Paused when AgentCore reports capture paused,
     * otherwise Active.
     */
    private TraceEvent createAppStateEvent(long timestamp) {
        EventManager.PauseState value = AgentCore.getInstance().isCapturePaused()
                ? EventManager.PauseState.Paused : EventManager.PauseState.Active;

        return new TraceEvent(timestamp).withValue(value.toString());
    }

    /**
     * Works out whether the screen is sensitive; its public methods synchronize on the detector,
     * and scanActivities reads the outer started counts.
     */
    public class SensitiveActivityDetector {

        /**
         * Registered sensitive class names, matched exactly against started class names;
         * duplicates are kept, and each removeClass call drops one occurrence.
         */
        private final List<String> classNames = new ArrayList<>();
        private boolean forced;
        /**
         * When true, detected holds the result of the last scan and is reused.
         */
        private boolean cacheValid;
        private boolean detected;

        private SensitiveActivityDetector() {
        }

        public synchronized void invalidateCache() {
            cacheValid = false;
        }

        /**
         * A forced secure window short-circuits the scan and leaves the cache as it was.
         */
        public synchronized boolean isSensitiveActive() {
            return forced || scanActivities();
        }

        public synchronized void removeClass(String className) {
            classNames.remove(className);

            invalidateCache();
        }

        public synchronized void setForced(boolean forced) {
            this.forced = forced;
        }

        public synchronized boolean containsClass(String className) {
            return classNames.contains(className);
        }

        // Screens of known payment SDKs always count as sensitive.
        private boolean hasPaymentSdk(ArrayList<String> classNames) {
            if (classNames == null) {
                return false;
            }
            for (String className: classNames) {
                if (className != null && className.startsWith("com.braintreepayments") ||
                        className.startsWith("io.card.payment")) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Sensitive if any registered name is a started class, or if a started class falls under
         * one of the payment SDK prefixes; the answer is cached until invalidateCache.
         */
        private boolean scanActivities() {
            if (!cacheValid) {
                // Snapshots the started class names so the comparisons run over a stable list
                // while the map may change.
                ArrayList<String> classNames = new ArrayList<>(CollectionUtils.keySetOrNull(startedActivityCounts));
                detected = !Collections.disjoint(this.classNames, classNames);

                if (!detected) {
                    detected = hasPaymentSdk(classNames);
                }

                cacheValid = true;
            }

            return detected;
        }

        public synchronized void addClass(String className) {
            classNames.add(className);

            invalidateCache();
        }
    }
}
