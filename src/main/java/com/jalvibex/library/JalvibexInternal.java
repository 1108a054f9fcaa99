/*
 * Drives the SDK's recording lifecycle and turns crashes, logged exceptions and user triggers into
 * issue reports. launchInternal sets up the single instance under stateLock, registers activity
 * callbacks, trace sources and listeners, and then either restarts or posts a start. A start moves
 * LifecycleState from Paused to ListenersResumed and then ScreenCaptureResumeStarted, and
 * screenCaptureListener completes it at ScreenCaptureResumeFinished. A pause returns the state to
 * Paused, or marks PauseRequested while a start is still running. Reports pass through
 * pendingRequest: a dialog or a filter fills it, optional view-tree and video capture run first,
 * and uploadRequest hands it to SendBundleManager.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.attachment.ExtendedReport;
import com.jalvibex.library.attachment.ReportAttachmentHelper;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.AdditionalDataCapture;
import com.jalvibex.library.data.AppLifecycleListener;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.data.CollectedDataDeletionEventListener;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.IssueReportingRequest;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.ReportingTriggerType;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.feedback.OnNewFeedbackListener;
import com.jalvibex.library.kill.JalvibexProcessExitException;
import com.jalvibex.library.lifecycle.LifecycleEventListener;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.logs.LogFilter;
import com.jalvibex.library.network.NetworkEventFilter;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.screencapture.ScreenCaptureManager;
import com.jalvibex.library.screencapture.ScreenCaptureRequestPermissionsActivity;
import com.jalvibex.library.send.OnChangeReportFieldsListener;
import com.jalvibex.library.send.ReportFields;
import com.jalvibex.library.send.ReportFieldsFilter;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.ScreenshotAttrs;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.ExceptionUtils;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.gui.ViewUtils;
import com.squareup.picasso.OkHttp3Downloader;

import io.ktor.client.HttpClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import com.squareup.seismic.ShakeDetector;

/**
 * Holds all mutable SDK state; reach it only through getInstance(), because the constructor is
 * private.
 */
public class JalvibexInternal {

    /**
     * Created lazily by getInstance() and never replaced afterwards.
     */
    private static JalvibexInternal instance;
    /**
     * Tag for DebugLogger messages, returned by getLogTag(). logTag below is the one used with
     * android.util.Log for warnings the app developer sees.
     */
    private final static String logTagInternal = "JalvibexInternale";
    public final static String logTag = "JalvibexInternal";
    /**
     * Set by launch(Activity, ...) and never cleared here. updateScreenCapture uses it to allow
     * the notification when no activity is counted as started, provided the remembered activity
     * can still be used.
     */
    private boolean launchedFromActivity;
    /**
     * Passed to every ViewTreeCapturer call. setAdditionalDataCapture writes it under stateLock.
     */
    private AdditionalDataCapture additionalDataCapture;

    /**
     * Carries the ServiceMode option read on a repeated launch. scheduleScreenCaptureResume hands
     * it to AgentCore once and then sets the field to null, so a later start does not apply it
     * again.
     */
    public static class ServiceModeState {
        final boolean serviceMode;

        public ServiceModeState(boolean serviceMode) {
            this.serviceMode = serviceMode;
        }
    }

    /**
     * Result of the launch-time checks. needToRestart chooses restart2() over a plain start.
     * deleteBundles drops the current generation's bundles first. nativeCrashesSent records that
     * native crash reports were sent; this also forces a restart and fires RelaunchedAfterCrash.
     */
    public static class RestartState {
        boolean needToRestart;
        boolean deleteBundles;
        boolean nativeCrashesSent;

        public RestartState(boolean value) {
            needToRestart = value;
        }
    }

    public enum PauseReason {
        Reporting,
        Background,
        InternalUI,
        ResourcesInsufficiency,
        Other
    }

    /**
     * Recording state, guarded by stateLock and written only through setState. On a normal start
     * it runs Paused, then ListenersResumed, then ScreenCaptureResumeStarted, then
     * ScreenCaptureResumeFinished. PauseRequested marks a pause that arrived mid-start: the
     * capture callback then pauses at once, while a foreground event cancels it by restoring
     * previousState.
     */
    public enum LifecycleState {
        Paused,
        ListenersResumed,
        ScreenCaptureResumeStarted,
        ScreenCaptureResumeFinished,
        PauseRequested
    }

    /**
     * Blocks repeated shake triggers. It is set on the first shake and cleared only by
     * resetStartedFlag(), which runs at launch, when the send screen returns, and when that screen
     * fails to open.
     */
    private boolean shakeIgnored = false;
    private WeakReference<Activity> activityRef;
    private WeakReference<Application> applicationRef;
    /**
     * Collectors added by registerCallbacks(). pauseImmediately and startWithActivityLocked call
     * their start/stop methods, and traceEventsProvider merges their trace events.
     */
    private final ArrayList<LogCollector2> traceSources = new ArrayList<>();

    /**
     * True while a report or feedback screen opened by the SDK is showing. setSessionActive
     * mirrors it into ResourceStore, and launch reads it back with isSessionActive(false). While
     * it is true, launch skips starting and screenshot detection does not trigger reports.
     */
    private boolean sessionActive;
    private LogcatCollector logCapture;
    private ShakeDetector shakeDetector;
    /**
     * Set only at the end of a first-time launch and cleared by stop(). It is volatile because
     * AppStateListener and the public API read it without stateLock.
     */
    private volatile boolean launched;
    private volatile LifecycleState previousState;
    /**
     * Read without the lock in onSendBundleActivityStarted, hence volatile. previousState holds
     * the last different value, and setState keeps the two in step.
     */
    private volatile LifecycleState state = LifecycleState.Paused;
    private final Object stateLock = new Object();
    /**
     * Makes startInitialCapture run once per launch; stop() resets it so the next launch runs it
     * again.
     */
    private boolean initialized = false;

    /**
     * Wall-clock milliseconds, set as the last step of launchInternal. Until then it is 0, so for
     * a crash during launch the difference from now far exceeds 5000 ms and the crash is not
     * flagged as a launch crash.
     */
    private long launchTime;
    /**
     * The one report currently being shown or filtered. The listeners below,
     * onSendBundleActivityResult and onSendBundleActivityStarted all work on this single field, so
     * only one report flow is tracked at a time.
     */
    private IssueReportingRequest pendingRequest;
    /**
     * Saved only when a ReportFieldsFilter is set, so beforeReportListener can show the dialog
     * with the original trigger after the filter answers.
     */
    private ReportingTriggerType lastTriggerType;
    private String lastTriggerOrigin;
    /**
     * Maps reports handed out by createReport() to their prepared requests until
     * upload(ExtendedReport) is called. Weak keys drop an entry once the caller no longer holds
     * the report. Every access synchronizes on the map itself.
     */
    private final WeakHashMap<ExtendedReport, IssueReportingRequest> pendingExtendedReports = new WeakHashMap<>();

    private ReportFieldsFilter reportFieldsFilter;

    /**
     * Set when onActivityCreated has already posted a start, so onActivityStarted for the same
     * activity does not post a second one. Cleared in onActivityStopped.
     */
    private boolean screenCaptureResumed;

    /**
     * Created only when ANR detection is enabled at launch; otherwise null, which is why every use
     * checks it.
     */
    private AnrMonitor sensorRecorder;
    private ServiceModeState serviceModeState;

    /**
     * Callback for ReportFieldsFilter.addFieldsBeforeReportCreated. It merges the filter's fields
     * into pendingRequest, then continues the dialog flow with the trigger saved in
     * showReportDialogInternal2.
     */
    private OnChangeReportFieldsListener beforeReportListener = new OnChangeReportFieldsListener() {
        @Override
        public void onChanged(ReportFields reportFields) {
            DebugLogger.log(JalvibexInternal.getLogTag(), "mBeforeReportCreatedListener onChanged() is called", true);
            applyReportFields(reportFields, pendingRequest);
            showDialogForRequest(pendingRequest, lastTriggerType, lastTriggerOrigin);
        }
    };

    /**
     * Callback for changeFieldsAfterReportCreated. It completes the send that
     * onSendBundleActivityResult left open: it merges the fields, queues pendingRequest for
     * sending and clears the field.
     */
    private OnChangeReportFieldsListener afterReportListener = new OnChangeReportFieldsListener() {
        @Override
        public void onChanged(ReportFields reportFields) {
            DebugLogger.log(JalvibexInternal.getLogTag(), "mAfterReportCreatedListener onChanged() is called", true);
            applyReportFields(reportFields, pendingRequest);
            JalvibexInternal.getInstance().uploadRequest(pendingRequest, true);
            pendingRequest = null;
        }
    };

    /**
     * Registered by scheduleScreenCaptureResume. onDisplayStateChanged is where a start completes:
     * the state becomes ScreenCaptureResumeFinished, then the shake detector and the notification
     * are switched on.
     */
    private final DisplayStateListener screenCaptureListener = new DisplayStateListener() {
        @Override
        public void onDisplayStateChanged(Display display, boolean recording) {
            AgentCore core = AgentCore.getInstance();
            // restart2 sets RecordingNotStarted. Once capture reports back, that reason no longer
            // holds, so it is replaced with Unknown.
            if (core.getNoVideoReason() == NoVideoReason.RecordingNotStarted) {
                DebugLogger.log(JalvibexInternal.getLogTag(), "mScreenCaptureInitializedListener: NoVideoReason.Unknown", true);
                core.setNoVideoReason(NoVideoReason.Unknown);
            }

            synchronized (stateLock) {
                // The identity can be missing after prepareRestartState reset it. It is created
                // here, and the session creation that depended on it is retried.
                if (DeviceIdentityInitializer.isIdentityMissing(core.getResourceStore())) {
                    DeviceIdentityInitializer.ensureIdentity(core);
                    SendBundleManager.getInstance().retryCreateSession();
                }

                // The old state is kept before it is overwritten, because a PauseRequested value
                // must still be seen in order to carry out a pause that arrived during the start.
                LifecycleState tmp = state;
                setState(LifecycleState.ScreenCaptureResumeFinished);
                if (tmp == LifecycleState.PauseRequested) {
                    // A pause was requested while resuming, so pause now.
                    pauseWithReason(true, PauseReason.Other, null);
                } else if (AppContextHolder.getApplication() != null) {
                    if (core.getSettings().isShakeToReportEnabled()) {
                        SensorManager sensors = (SensorManager)AppContextHolder.getApplication().getSystemService(Context.SENSOR_SERVICE);

                        // On API 31 and above the two-argument start with SENSOR_DELAY_GAME is
                        // used; lower levels call the one-argument start.
                        if (Build.VERSION.SDK_INT >= 31) {
                            shakeDetector.start(sensors,
                                    SensorManager.SENSOR_DELAY_GAME);
                        }
                        else {
                            shakeDetector.start(sensors);
                        }
                    }

                    // Posts the SDK notification now that capture is running, subject to the
                    // checks in updateScreenCapture.
                    updateScreenCapture();
                }
            }

            // For the matching wrapper type, the adapter is told whether recording started.
            if (core.isWrapperType("unity")) {
                JalvibexUnityAdapter.onRecordingStarted(recording);
            }
        }

        @Override
        public void onDisplayVisibilityChanged(Display display, boolean visibile) {

        }
    };

    /**
     * Installed only when crash reporting is enabled. It pauses first, which waits up to 3 s when
     * off the main thread. It then builds the crash request with the session UUID, attaches video,
     * and queues it. The persisted crash flags make the next launch restart (prepareRestartState
     * checks wasCrashed) and fire RelaunchedAfterCrash.
     */
    private final CrashReporter.CrashListener crashListener = new CrashReporter.CrashListener() {
        @Override
        public void onCrash(CrashInfo crashInfo) {
            pauseWithReason(true, PauseReason.Other, null);
            AgentCore core = AgentCore.getInstance();
            // The generation is read before anything else changes and is stored below with
            // setCrashGeneration.
            int generation = core.getRecorder().getGeneration();
            crashInfo.uuid = core.getSessionUuid();
            IssueReportingRequest request = IssueReportingRequest.createFromCrashReport(crashInfo);
            attachVideoAndRun(request, false, null);
            uploadRequest(request, true);
            core.getResourceStore().setCrashed(true);
            core.getResourceStore().setCrashSessionTimestamp(core.getTimestamp());
            core.getResourceStore().setCrashTime(System.currentTimeMillis());
            core.getResourceStore().setCrashGeneration(generation);
            // A crash within 5 seconds after launch counts as an app launch crash.
            if ((new Date().getTime() - launchTime) <= 5000L) {
                DebugLogger.log(getLogTag(), "AppLaunchCrash detected within 5sec launch period", true);
                core.getResourceStore().setAppLaunchCrash(true);
            }
        }
    };

    private final AppStateListener appStateListener = new AppStateListener(this);

    /**
     * A shake opens the report dialog at most once until resetStartedFlag() clears shakeIgnored.
     * The origin is null because there is no calling frame.
     */
    private final ShakeDetector.Listener shakeListener = new ShakeDetector.Listener() {
        @Override
        public void hearShake() {
            if (shakeIgnored) {
                return;
            }

            shakeIgnored = true;
            showReportDialogInternal2(ReportingTriggerType.ShakeDevice, null, null);
        }
    };

    /**
     * Screen sources are paused when the first activity starts fresh. onActivityCreated un-pauses
     * them when an activity is restored from saved state.
     */
    private final AppLifecycleListener firstActivityListener = new AppLifecycleListener() {
        @Override
        public void onFirstActivityCreated(Bundle bundle) {
            // No saved instance state means the activity was not restored.
            if (bundle == null) {
                ScreenCaptureManager.getInstance().setSourcesPaused(true);
            }
        }
    };

    /**
     * Activity callbacks forwarded by activityTracker, which registerCallbacks installs on the
     * Application. They keep activityRef current and post starts while one is pending. They also
     * forward events to AgentCore's listener, ScreenCaptureManager's per-activity callbacks and
     * the state tracker.
     */
    private final AbstractLifecycleCallbacks activityListener = new AbstractLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            synchronized (stateLock) {
                if (savedInstanceState != null) {
                    // The activity was restored from savedInstanceState.
                    ScreenCaptureManager.getInstance().setSourcesPaused(false);
                }

                // A start in progress needs an activity to finish screen capture.
                // screenCaptureResumed then stops onActivityStarted from posting the same start
                // again for this activity.
                if (state == LifecycleState.ListenersResumed || state == LifecycleState.ScreenCaptureResumeStarted) {
                    postStartWithActivity(activity);
                    screenCaptureResumed = true;
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // activityRef is only filled here when the previous activity is gone;
            // onActivityResumed overwrites it every time.
            if (getCurrentActivity() == null) {
                activityRef = new WeakReference<>(activity);
            }

            DebugLogger.log(getLogTag(), "mLastActivity is set to " + activity + " in onActivityStarted()", true);

            if (AgentCore.getInstance().getListener() != null) {
                AgentCore.getInstance().getListener().onActivityStarted(activity);
            }
            synchronized (stateLock) {
                // If no start was posted at creation, post one while a start is under way.
                // Otherwise, when a report session was left active and no sensitive activity is
                // present, end that session and start.
                if (!screenCaptureResumed) {
                    if (state == LifecycleState.ListenersResumed || state == LifecycleState.ScreenCaptureResumeStarted) {
                        postStartWithActivity(activity);
                    } else if (!AgentCore.getInstance().getCrashMonitor().hasSensitiveActivity() && sessionActive) {
                        setSessionActive(false);
                        postStartWithActivity(activity);
                    }
                }

                // Recording is already running, so the notification is refreshed for the newly
                // started activity.
                if (state == LifecycleState.ScreenCaptureResumeFinished) {
                    updateScreenCapture();
                }
            }

            AgentCore.getInstance().getContextProvider().getLifecycleCallbacks().onActivityStarted(activity);

            if (AgentCore.getInstance().getStateTracker() != null) {
                AgentCore.getInstance().getStateTracker().trackActivityWindow(activity);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            activityRef = new WeakReference<>(activity);
            DebugLogger.log(getLogTag(), "mLastActivity is set to " + activity + " in onActivityResumed()", true);

            if (AgentCore.getInstance().getListener() != null) {
                AgentCore.getInstance().getListener().onActivityResumed(activity);
            }

            ScreenCaptureManager manager = ScreenCaptureManager.getInstance();
            Application.ActivityLifecycleCallbacks callbacks = manager.getLifecycleCallbacks(activity);
            if (callbacks != null) {
                callbacks.onActivityResumed(activity);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (stateLock) {
                // When the screen capture permission activity closes while a start is pending, the
                // start is retried with the remembered activity.
                if ((activity instanceof ScreenCaptureRequestPermissionsActivity)
                        && ((state == LifecycleState.ListenersResumed || state == LifecycleState.ScreenCaptureResumeStarted))) {
                    DebugLogger.log(getLogTag(), "Calling start() inside onActivityDestroyed(activity) with activity " + activity, true);
                    startWithoutActivity();
                }
            }

            if (AgentCore.getInstance().getStateTracker() != null) {
                AgentCore.getInstance().getStateTracker().onActivityDestroyed(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (AgentCore.getInstance().getListener() != null) {
                AgentCore.getInstance().getListener().onActivityPaused(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            AgentCore core = AgentCore.getInstance();
            if (core.getListener() != null) {
                core.getListener().onActivityStopped(activity);
            }

            ScreenCaptureManager manager = ScreenCaptureManager.getInstance();
            Application.ActivityLifecycleCallbacks callbacks = manager.getLifecycleCallbacks(activity);
            if (callbacks != null) {
                callbacks.onActivityStopped(activity);
            }

            synchronized (stateLock) {
                screenCaptureResumed = false;
            }

            // When no activity is started any more, the SDK notification is removed.
            if (activityTracker != null
                    && activityTracker.getActivityCount() == 0) {
                core.getCustomData().cancelNotification(AppContextHolder.getApplication());
            }
        }
    };

    /**
     * Merges trace events from each trace source, then the adapter's state, then AgentCore's
     * environment traces. Each putAll replaces earlier entries with equal keys; for example, a key
     * reported by both a source and the adapter ends up with the adapter's value.
     */
    private final TraceEventsProvider traceEventsProvider = new TraceEventsProvider() {
        @Override
        public HashMap<String, TraceEvent> getTraceEvents() {
            HashMap<String, TraceEvent> events = new HashMap<>();

            for (LogCollector2 eventSource : traceSources) {
                HashMap<String, TraceEvent> source = eventSource.getTraceEvents();
                if (source != null) {
                    events.putAll(source);
                }
            }

            HashMap<String, TraceEvent> eventsState = JalvibexUnityAdapter.getEventsState();
            if (eventsState != null) {
                events.putAll(eventsState);
            }

            AgentCore.getInstance().addEnvironmentTraces(events);

            return events;
        }
    };

    /**
     * Registered as the app's ActivityLifecycleCallbacks. It counts started activities, knows the
     * current one, and delegates to activityListener.
     */
    private final ActivityLifecycleTracker activityTracker = new ActivityLifecycleTracker();

    /**
     * The first-activity hook is set here, before registerCallbacks registers the tracker with the
     * Application.
     */
    private JalvibexInternal() {
        activityTracker.setAppLifecycleListener(firstActivityListener);
    }

    /**
     * Checks again under the class lock, so callers that race on the first call get one shared
     * instance.
     */
    public static JalvibexInternal getInstance() {
        if (instance == null) {
            synchronized (JalvibexInternal.class) {
                if (instance == null) {
                    instance = new JalvibexInternal();
                }
            }
        }
        return instance;
    }

    public static String getLogTag() {
        return logTagInternal;
    }

    /**
     * Static bridges that let AppStateListener read launched and deliver a visibility change.
     */
    public static boolean isLaunched(JalvibexInternal internal) {
        return internal.launched;
    }

    public static void handleAppStateFor(JalvibexInternal internal, EventManager.VisibilityState visibilityState) {
        internal.handleAppStateChanged(visibilityState);
    }

    /**
     * Called once per launch from startWithActivityLocked. When video is on, it registers the
     * first fragment path for the current time and generation with the event log. It stores that
     * time as the session timestamp, which crashListener later saves with the crash.
     */
    private void startInitialCapture() {
        if (AgentCore.getInstance().getEffectiveVideoMode().hasVideo()) {
            long timestamp = System.currentTimeMillis();
            int generation = AgentCore.getInstance().getRecorder().getGeneration();
            String name = AgentCore.getInstance().getRecorder().getFragmentPath(timestamp, generation);
            AgentCore.getInstance().getEventLog().notifyEvent(name, timestamp, true);
            AgentCore.getInstance().setTimestamp(timestamp);
        }
    }

    private Activity getCurrentActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    private Application getApplication() {
        return applicationRef == null ? null : applicationRef.get();
    }

    /**
     * Shows the SDK notification only if notifications are enabled, posting is permitted, and
     * either at least one activity is started or launch came from a still-usable activity.
     * Example: activity count 0 and launched from the Application gives no notification.
     */
    private void updateScreenCapture() {
        Activity activity = activityRef == null ? null : activityRef.get();
        boolean shouldNotify = this.activityTracker.getActivityCount() > 0 ||
                (this.launchedFromActivity && ViewUtils.canBeUsed(activity));

        AgentCore core = AgentCore.getInstance();

        if (!core.getSettings().isNotificationEnabled()) {
            return;
        }

        if (shouldNotify && NotificationHelper.canPostNotifications(activity)) {
            core.getCustomData().showNotification(AppContextHolder.getApplication());
        }
    }

    /**
     * Runs only when DetectAppExit is set. If another process still holds ownership and no launch
     * crash was seen, the previous run is taken to have exited and is logged as a JalvibexAppExit
     * exception. Then this process claims ownership.
     */
    private static void handleAppExit(HashMap<String, Object> map, boolean appLaunchCrashDetected) {
        if (!AgentCore.getBooleanFromMap(map, "DetectAppExit", Boolean.FALSE)) {
            return;
        }

        ProcessOwnership ownership = ProcessOwnership.getInstance();
        // If the previous run crashed (launchInternal passes its relaunch-after-crash flag), no
        // exit is logged. An owner that is another process otherwise counts as an exit.
        if (!appLaunchCrashDetected && ownership.isOwnedByAnotherProcess()) {
            JalvibexProcessExitException supposedException = new JalvibexProcessExitException();
            ExceptionLoggingOptions options = new ExceptionLoggingOptions();
            options.setExceptionDomain("JalvibexAppExit");
            logException(supposedException, options);
        }

        ownership.claimOwnership();
    }

    private void stopScreenCapture(boolean sync) {
        ScreenCaptureManager.getInstance().finishAllCaptures(sync);
    }

    /**
     * No launched check here; reportScreenshotTaken checks launched itself before calling this.
     */
    public static void triggerReportNow(ReportingTriggerType triggerType) {
        getInstance().showReportDialogInternal2(triggerType, getCallerLocation(), null);
    }

    public static void relaunch() {
        relaunch((HashMap<String, Object>) null);
    }

    public static void deactivateSession() {
        if (getInstance().sessionActive) {
            getInstance().setSessionActive(false);
        }
    }

    /**
     * Resume Jalvibex.
     */
    public static void resume() {
        if (getInstance().launched) {
            DebugLogger.log("API CALL", "resume() method called", true);
            // Only flips AgentCore's user pause flag; the LifecycleState machine is not touched.
            AgentCore.getInstance().setPaused(false);
        } else {
            Log.w(logTag, "You need to call Jalvibex.launch() method before Jalvibex.resume()");
        }
    }

    /**
     * Returns the negation of AgentCore.isPausedByUser().
     */
    public static boolean isResumed() {
        return !AgentCore.getInstance().isPausedByUser();
    }

    /**
     * <p>Pause Jalvibex.</p>
     */
    public static void pause() {
        if (getInstance().launched) {
            DebugLogger.log("API CALL", "pause() method called", true);
            AgentCore.getInstance().setPaused(true);
        } else {
            Log.w(logTag, "You need to call Jalvibex.launch() method before Jalvibex.pause()");
        }
    }

    /**
     * Returns whether Jalvibex is launched or not.
     *
     * @return <b>true</b> if Jalvibex is already launched. <b>false</b> if not.
     */
    public static boolean getLaunched() {
        return getInstance().launched;
    }

    /**
     * Gated only on the version check, not on launched. The throwable goes to the trace collector
     * with the flag false.
     */
    public static void onUncaughtException(Thread thread, Throwable e) {
        if (!isVersionSupported()) {
            return;
        }

        DebugLogger.log("API_CALL", "onUncaughtException() method called", true);
        AgentCore.getInstance().getTraceCollector().dispatchException(thread, e, false);
    }

    public static void relaunch(LaunchOptions options) {
        AgentCore.getInstance().setLaunchOptions(options);
        relaunch((options == null) ? null : options.toMap());
    }

    /**
     * applyDebugRef is unused; applicationRef is set only by a launch that passed the token and
     * child-process checks, so it marks an earlier launch. relaunch then calls stop() and launch
     * with the same Application, passing AgentCore.getBuildUuid() as the token argument.
     */
    public static void relaunch(HashMap<String, Object> launchOptions) {
        if (getInstance().applicationRef == null) {
            Log.w(logTag, "Jalvibex have to be launched before relaunch() method call.");
            return;
        }
        DebugLogger.log("API_CALL", "relaunch() method called", true);
        stop();
        launch(getInstance().applicationRef.get(), AgentCore.getInstance().getBuildUuid(), launchOptions);
    }

    public static void addSecureWebView(WebView webView) {
        if (getInstance().launched) {
            DebugLogger.log("API_CALL", "addSecureWebView() method called", true);
            AgentCore.getInstance().getStateTracker().addWebView(webView);
        }
        else {
            Log.w(logTag, "You need to call Jalvibex.launch() method before Jalvibex.addSecureWebView()");
        }
    }

    public static void setLifecycleEventsListener(LifecycleEventListener listener) {
        LifecycleEventDispatcher.getInstance().setListener(listener);
    }

    /**
     * Returns false when not launched or when no activity is given; otherwise it returns the state
     * tracker's result for the layout.
     */
    public static boolean addSecureViews(int layoutResId, Activity layoutContextActivity) {
        boolean result = false;
        if (getInstance().launched) {
            if (layoutContextActivity == null) {
                return result;
            }

            DebugLogger.log("API_CALL", "addSecureViews() method called for layoutId: " + layoutResId, true);
            result = AgentCore.getInstance().getStateTracker().markSecureLayout(layoutResId, layoutContextActivity);
        }
        else {
            Log.w(logTag, "You need to call Jalvibex.launch() method before Jalvibex.addSecureViews()");
        }
        return result;
    }

    public static void addSecureView(View view) {
        if (getInstance().launched) {
            DebugLogger.log("API_CALL", "addSecureView() method called", true);
            AgentCore.getInstance().getStateTracker().addSecureView(view, false);
        }
        else {
            Log.w(logTag, "You need to call Jalvibex.launch() method before Jalvibex.addSecureView()");
        }
    }

    public static void log(String message) {
        getLogger().logInfo(message);
    }

    public static void log(String message, JalvibexLogLevel level) {
        getLogger().logMessage(message, level);
    }

    public static void event(String eventName) {
        getLogger().addUserGeneralEvent(new GeneralEvent().withName(eventName));
    }

    public static void event(String name, HashMap<String, Object> params) {
        getLogger().addUserGeneralEvent(new GeneralEvent().withName(name).withParams(params));
    }

    public static void event(String name, HashMap<String, Object> params, long timestamp) {
        getLogger().addUserGeneralEvent(new GeneralEvent(timestamp).withName(name).withParams(params));
    }

    public static WebSocket newOkHttpWrappedWebSocket(OkHttpClient client, Request request, WebSocketListener listener) {
        if (client == null) {
            return null;
        }

        DebugLogger.log("API_CALL", "newOkHttpWrappedWebSocket() method called", true);
        return NetworkLoggingInstaller.openWebSocket(client, request, listener);
    }

    public static void addNetworkLoggingToKtorHttpClient(HttpClient client) {
        if (client != null) {
            DebugLogger.log("API_CALL", "addNetworkLoggingToKtorHttpClient() method called", true);
            NetworkLoggingInstaller.installKtorMonitoring(client);
        }
    }

    public static OkHttpClient.Builder addNetworkLoggingToOkHttpBuilder(OkHttpClient.Builder builder) {
        if (builder != null) {
            DebugLogger.log("API_CALL", "addNetworkLoggingToOkHttpBuilder() method called", true);
            return NetworkLoggingInstaller.addOkHttpInterceptor(builder);
        }
        return null;
    }

    public static void addNetworkLoggingToOkHttpClient(com.squareup.okhttp.OkHttpClient client) {
        if (client != null) {
            DebugLogger.log("API_CALL", "addNetworkLoggingToOkHttpClient() method called", true);
            NetworkLoggingInstaller.addLegacyInterceptor(client);
        }
    }

    public static boolean addNetworkLoggingToPicassoDownloader(OkHttp3Downloader downloader) {
        if (downloader == null)
            return false;

        return NetworkLoggingInstaller.attachToPicasso(downloader);
    }

    /**
     * Empty or null names are ignored. An Exception or OutOfMemoryError from the tracker is logged
     * rather than thrown to the app.
     */
    public static void addSecureActivity(String className) {
        if (StringUtils.isNullOrEmpty(className)) {
            return;
        }
        DebugLogger.log("API_CALL", "addSecureActivity() method called for " + className, true);
        try {
            getInstance().activityTracker.addSensitiveClass(className);
        } catch (Exception | OutOfMemoryError e) {
            DebugLogger.error(logTagInternal, "Failed to add secure activity with name " + className, e);
        }
    }

    public static void removeSecureActivity(String className) {
        if (StringUtils.isNullOrEmpty(className)) {
            return;
        }
        DebugLogger.log("API_CALL", "removeSecureActivity() method called for " + className, true);
        try {
            getInstance().activityTracker.removeSensitiveClass(className);
        } catch (Exception | OutOfMemoryError e) {
            DebugLogger.error(logTagInternal, "Failed to remove secure activity with name " + className, e);
        }
    }

    public static boolean isSecureActivity(String className) {
        if (StringUtils.isNullOrEmpty(className)) {
            return false;
        }

        return getInstance().activityTracker.isSensitiveClass(className);
    }

    public static void captureViewHierarchy() {
        getInstance().notifyScreenCapture();
    }

    /**
     * Replays an activity start for the tracker's current activity so the context provider handles
     * it again; does nothing if there is no current activity.
     */
    public static void checkHierarchyInternal() {
        Activity activity = getInstance().activityTracker.getCurrentActivity();
        if (activity != null) {
            AgentCore.getInstance().getContextProvider().onActivityStarted2(activity);
        }
    }

    public static void addSecureRectangle(Rect rect) {
        DebugLogger.log("API_CALL", "addSecureRectangle() method called for " + rect, true);
        AgentCore.getInstance().getStateTracker().addCustomRect(rect);
    }

    public static void removeSecureRectangle(Rect rect) {
        DebugLogger.log("API_CALL", "removeSecureRectangle() method called for " + rect, true);
        AgentCore.getInstance().getStateTracker().removeCustomRect(rect);
    }

    public static ArrayList<Rect> getAllSecureRectangles() {
        return AgentCore.getInstance().getStateTracker().getCustomRects();
    }

    public static void removeAllSecureRectangles() {
        DebugLogger.log("API_CALL", "removeAllSecureRectangles() method called", true);
        AgentCore.getInstance().getStateTracker().clearCustomRects();
    }

    public static void setLogFilter(LogFilter filter) {
        DebugLogger.log("API_CALL", "setLogFilter() method called with " + describeObject(filter) + " filter", true);
        LogcatCollector.getInstance().setFilter(filter);
    }

    public static void setNetworkEventFilter(NetworkEventFilter filter) {
        DebugLogger.log("API_CALL", "setNetworkEventFilter() method called with " + describeObject(filter) + " filter", true);
        EventDispatcher.getInstance().setEventFilter(filter);
    }

    public static void trace(String key, Object value) {
        getLogger().addUserTrace(key, new TraceEvent().withValue(value));
    }

    public static void removeSecureView(View view) {
        if (getInstance().launched) {
            DebugLogger.log("API_CALL", "removeSecureView() method called", true);
            AgentCore.getInstance().getStateTracker().removeSecureView(view, false);
        }
        else {
            Log.w(logTag, "You need to call Jalvibex.launch() method before Jalvibex.removeSecureView()");
        }
    }

    public static void setAttribute(String key, Object value) {
        // describeObject puts only "null" or "not null" in the debug log, never the value itself.
        DebugLogger.log("API_CALL", "setAttribute() method called for name: " + key + "; value: " + describeObject(value), true);
        AgentCore.getInstance().setAttribute(key, value);
    }

    public static void clearAttribute(String attribute) {
        DebugLogger.log("API_CALL", "clearAttribute() method called for name: " + attribute, true);
        AgentCore.getInstance().setAttribute(attribute, (Object) null);
    }

    public static void clearAllAttributes() {
        DebugLogger.log("API_CALL", "clearAllAttributes() method called", true);
        AgentCore.getInstance().clearSession();
    }

    public static Object getAttribute(String name) {
        return AgentCore.getInstance().getAttribute(name);
    }

    public static JalvibexAppearance getAppearance() {
        return AgentCore.getInstance().getAppearance();
    }

    public static String getDeviceId() {
        ResourceStore resourceStore = AgentCore.getInstance().getResourceStore();
        return resourceStore == null ? null : resourceStore.getDeviceId();
    }

    /**
     * The email is stored in AgentCore as the current name; setEmail writes the same field.
     */
    public static String getEmail() {
        return AgentCore.getInstance().getCurrentName();
    }

    public static void resetVideoCapturePermissionDecision() {
        AgentCore.getInstance().getResourceStore().setResetVideoCapturePermission(true);
    }

    /**
     * Second half of createReport(): it takes the request stored for this report, copies the
     * report's fields and screenshot into the bundle and queues it. It returns false when the
     * store is missing, when the version check fails (the entry is discarded), or when the report
     * is null or unknown. Example: for a second upload of the same report, the first call removed
     * the entry, so the second returns false.
     */
    public static boolean upload(ExtendedReport report) {
        AgentCore core = AgentCore.getInstance();

        if (core.getResourceStore() == null || !isVersionSupported()) {
            if (report != null) {
                JalvibexInternal instance = getInstance();
                synchronized (instance.pendingExtendedReports) {
                    instance.pendingExtendedReports.remove(report);
                }
            }
            return false;
        }

        if (report != null) {
            DebugLogger.log("API_CALL", "upload() method called with ExtendedReport parameter", true);

            // Clears the stopped flag that stop() sets, before the request is queued.
            core.getResourceStore().setStopped(false);
            if (report.getSeverity() == null) {
                report.setSeverity(core.getSettings().getDefaultSeverity());
            }
            IssueReportingRequest request = null;

            JalvibexInternal instance = getInstance();
            synchronized (instance.pendingExtendedReports) {
                request = instance.pendingExtendedReports.remove(report);
            }

            if (request != null) {
                request.SendBundleInfo.updateInfoFromExtendedReport(report);
                applyReportScreenshot(request.SendBundleInfo, report);
                instance.uploadRequest(request, true);
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a bug request with the caller's frame as origin and sends it without a dialog.
     * Passing true makes uploadWithScreenshot copy the cached screenshot into the bundle.
     */
    public static void upload(String summary, String description, IssueSeverity severity, ArrayList<String> labels, boolean includeVideo) {
        if (getInstance().launched) {
            if (!isVersionSupported()) {
                return;
            }

            DebugLogger.log("API_CALL", "upload() method with 3 parameters called", true);
            IssueReportingRequest request = IssueReportingRequest.createFromBugReport(summary, description, severity, labels, getCallerLocation(), includeVideo);
            getInstance().showReportOrQueue(request, true);
        }
        else {
            Log.w(logTag, "You need to call Jalvibex.launch() method before Jalvibex.upload()");
        }
    }

    public static void upload(String summary, String description, IssueSeverity severity, ArrayList<String> labels) {
        upload(summary, description, severity, labels, true);
    }

    public static void upload(String summary, String description, IssueSeverity severity) {
        upload(summary, description, severity, null);
    }

    public static void launch(Application application, String appToken) {
        launch(application, appToken, (HashMap<String, Object>)null);
    }

    public static void launch(Application application, String appToken, LaunchOptions launchOptions) {
        AgentCore.getInstance().setLaunchOptions(launchOptions);
        launch(application, appToken, (launchOptions == null) ? null : launchOptions.toMap());
    }

    public static void launch(Activity activity, String appToken) {
        launch(activity, appToken, null);
    }

    public static void launch(Application application, String appToken, HashMap<String, Object> launchOptions) {
        launchInternal(application, null, appToken, launchOptions);
    }

    /**
     * The flag is set before launchInternal and stays set even if that launch returns early.
     */
    public static void launch(Activity activity, String appToken, HashMap<String, Object> launchOptions) {
        if (activity != null) {
            getInstance().launchedFromActivity = true;
            launchInternal(activity.getApplication(), activity, appToken, launchOptions);
        } else {
            Log.w(logTagInternal, "Jalvibex was not launched, because given activity is null");
        }
    }

    public static void logException(Throwable exception) {
        ExceptionLoggingOptions options = new ExceptionLoggingOptions();
        //Exceptions should include video by default
        options.setIncludeVideo(true);
        logException(exception, options);
    }

    @Deprecated
    public static void logException(Throwable exception, String domain) {
        ExceptionLoggingOptions options = new ExceptionLoggingOptions();
        //Exceptions should include video by default
        options.setIncludeVideo(true);
        options.setExceptionDomain(domain);
        logException(exception, options);
    }

    @Deprecated
    public static void logException(Throwable exception, String domain, ArrayList<String> labels, boolean includeVideo) {
        ExceptionLoggingOptions options = new ExceptionLoggingOptions();
        options.setIncludeVideo(includeVideo);
        options.setLabels(labels);
        options.setExceptionDomain(domain);
        logException(exception, options);
    }

    @Deprecated
    public static void logException(Throwable exception, ArrayList<String> labels) {
        ExceptionLoggingOptions options = new ExceptionLoggingOptions();
        //Exceptions should include video by default
        options.setIncludeVideo(true);
        options.setLabels(labels);
        logException(exception, options);
    }

    @Deprecated
    public static void logException(Throwable exception, ArrayList<String> labels, boolean includeVideo) {
        ExceptionLoggingOptions options = new ExceptionLoggingOptions();
        options.setIncludeVideo(includeVideo);
        options.setLabels(labels);
        logException(exception, options);
    }

    /**
     * Checks run in order: launched, non-null, version. An OutOfMemoryError is reported only after
     * pausing with ResourcesInsufficiency; building the report is the pause's completion action.
     */
    public static void logException(Throwable exception, ExceptionLoggingOptions options) {
        if (!getInstance().launched) {
            Log.w(logTag, "You need to call Jalvibex.launch() method before Jalvibex.logException()");
            return;
        }

        if (exception == null) {
            return;
        }

        if (!isVersionSupported()) {
            return;
        }

        DebugLogger.log("API_CALL", "logException() method called", true);

        if (ExceptionUtils.isOutOfMemoryError(exception)) {
            getInstance().pauseWithReason(true, PauseReason.ResourcesInsufficiency, () -> logThrowable(exception, options));
        } else {
            logThrowable(exception, options);
        }
    }

    /**
     * Same path as logException, for an already built exception description. A null exceptionInfo
     * reaches createErrorReport, which returns when both inputs are null.
     */
    public static void logExceptionInfo(CrashInfo.ExceptionInfo exceptionInfo, boolean includeVideo, boolean inForeground, ArrayList<String> labels) {
        if (!getInstance().launched) {
            Log.w(logTag, "You need to call Jalvibex.launch() method before Jalvibex.logException()");
            return;
        }

        if (!isVersionSupported()) {
            return;
        }

        DebugLogger.log("API_CALL", "logException() method called", true);

        if (ExceptionUtils.isOutOfMemoryError(exceptionInfo)) {
            getInstance().pauseWithReason(true, PauseReason.ResourcesInsufficiency, () -> logExceptionInfoNow(exceptionInfo, includeVideo, inForeground, labels));
        } else {
            logExceptionInfoNow(exceptionInfo, includeVideo, inForeground, labels);
        }
    }

    /**
     * sessionActive is set before the context check, so it stays true even when no context is
     * found and the method returns.
     */
    public static void showFeedbackActivity(Context settingsActivity) {
        if (getInstance().launched) {
            LifecycleEventDispatcher.getInstance().dispatchEvent(LifecycleEventTypes.BeforeFeedbackShown);
            DebugLogger.log("API_CALL", "showFeedbackActivity() method called", true);

            getInstance().setSessionActive(true);

            // Without a given context, fall back to the current activity.
            settingsActivity = (settingsActivity != null) ? settingsActivity : ((getInstance().activityTracker == null) ? null : getInstance().activityTracker.getCurrentActivity());

            if (settingsActivity == null) {
                return;
            }

            // An Application context has no task of its own, so it needs NEW_TASK; an activity
            // only brings an existing FeedbackActivity to the front.
            int startFlags = (settingsActivity == AppContextHolder.getApplication()) ?
                    (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) :
                    (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            Intent intent = new Intent(settingsActivity, FeedbackActivity.class);
            intent.addFlags(startFlags);
            settingsActivity.startActivity(intent);
        } else {
            Log.w(logTag, "You need to call Jalvibex.launch() method before Jalvibex.showFeedbackActivity()");
        }
    }

    /**
     * Allowed only while not launched. Cleaning runs on a background thread, and the listener, if
     * given, is called on the main thread with true or false.
     */
    public static void deleteCollectedDataOnDevice(CollectedDataDeletionEventListener listener) {
        final String functionName = "deleteCollectedDataOnDevice()";

        if ((getLaunched())) {
            DebugLogger.info(logTagInternal, "Jalvibex is launched or being launched at this moment. You can not call Jalvibex." + functionName + " right now");
            Log.w(logTag, "Jalvibex is launched or being launched at this moment. You can not call Jalvibex." + functionName + " right now");
            return;
        }

        ThreadUtils.runOnBackground(() -> deleteCollectedDataNow(listener));
    }

    /**
     * Works asynchronously. It builds an ExtendedReport from the last frame, prepares a request
     * with video, opens it, and stores the pair in pendingExtendedReports. Only then does it call
     * onCreated; an early failure calls onCreated(null) instead. The report is meant to be passed
     * to upload(ExtendedReport) afterwards.
     */
    public static void createReport(Jalvibex.ExtendedReportCreatedListener listener) {
        DebugLogger.log("API_CALL", "createReport() method called", true);

        if (listener == null) {
            return;
        }

        AgentCore core = AgentCore.getInstance();
        if (core.getSettings() == null || core.getResourceStore() == null) {
            listener.onCreated(null);
            return;
        }

        ExtendedReport report;
        try {
            report = new ExtendedReport(IssueType.Bug, core.getSettings().getDefaultSeverity(), core.getLastFrame());
        }
        catch (Exception e) {
            DebugLogger.error(logTagInternal, "createReport() method failed", e);
            listener.onCreated(null);
            return;
        }

        IssueReportingRequest request = IssueReportingRequest.createFromExtendedReport(report, getCallerLocation());
        getInstance().attachVideoAndRun(request, false, () -> openRequestWithReport(request, report, listener));
    }

    /**
     * When set, the dialog flow waits for beforeReportListener and the send flow waits for
     * afterReportListener.
     */
    public static void setReportFieldsFilter(ReportFieldsFilter filter) {
        DebugLogger.log(logTagInternal, "setReportFieldsFilter() is set", true);
        getInstance().reportFieldsFilter = filter;
    }

    public static void setOnNewFeedbackListener(OnNewFeedbackListener listener) {
        DebugLogger.log("API_CALL", "setOnNewFeedbackListener() method called with " + describeObject(listener) + " parameter", true);
        AgentCore.getInstance().getLifecycleTracker().setListener(listener);
    }

    public static void setDefaultFeedbackGreeting(String greeting) {
        DebugLogger.log("API_CALL", "setDefaultFeedbackGreeting() method called with parameter " + greeting, true);
        AgentCore.getInstance().getLifecycleTracker().setGreeting(greeting);
    }

    public static void setEmail(String email) {
        DebugLogger.log("API_CALL", "setEmail() method called with parameter: " + email, true);
        AgentCore.getInstance().setCurrentName(email);
    }

    public static void setReportAttachmentsProvider(ReportAttachmentsProvider attachmentsProvider) {
        DebugLogger.log("API_CALL", "setReportAttachmentsProvider() method called with parameter: " + describeObject(attachmentsProvider), true);
        SendBundleManager.getInstance().setAttachmentsProvider(attachmentsProvider);
    }

    public static void setAdditionalDataCapture(AdditionalDataCapture provider) {
        synchronized (getInstance().stateLock) {
            getInstance().additionalDataCapture = provider;
        }
    }

    public static void addSecureView(Fragment fragment, Activity activity) {
        if (getInstance().launched) {
            DebugLogger.log("API_CALL", "addSecureView() method called with fragment", true);
            AgentCore.getInstance().getStateTracker().addSecureFragment(fragment, activity, false);
        }
        else {
            Log.w(logTag, "You need to call Jalvibex.launch() method before Jalvibex.addSecureView()");
        }
    }

    public static void showReportDialog() {
        if (getInstance().launched) {
            DebugLogger.log("API_CALL", "showReportDialog() method called", true);

            getInstance().showReportDialogInternal2(ReportingTriggerType.DialogFromCode, getCallerLocation(), null);
        }
        else {
            Log.w(logTag, "You need to call Jalvibex.launch() method before Jalvibex.showReportDialog()");
        }
    }

    public static void showReportDialog(String summary, String description, IssueSeverity severity) {
        showReportDialog(summary, description, severity, null);
    }

    public static void showReportDialog(String summary, String description, IssueSeverity severity, ArrayList<String> labels) {
        if (getInstance().launched) {
            DebugLogger.log("API_CALL", "showReportDialog() method with 3 parameters called", true);

            IssueReportingRequest requestTemplate = new IssueReportingRequest(summary, description, severity, labels);
            getInstance().showReportDialogInternal2(ReportingTriggerType.DialogFromCode, getCallerLocation(), requestTemplate);
        }
        else {
            Log.w(logTag, "You need to call Jalvibex.launch() method before Jalvibex.showReportDialog()");
        }
    }

    /**
     * Pauses with reason Reporting, which captures a view tree when that is enabled, then persists
     * the stopped flags. launched and initialized are cleared even if that failed, so the next
     * launch takes the full setup branch again.
     */
    public static void stop() {
        if (!getInstance().launched) {
            return;
        }

        try {
            getInstance().pauseWithReason(true, PauseReason.Reporting, null);

            AgentCore.getInstance().getResourceStore().setStopped(true);
            AgentCore.getInstance().getResourceStore().setLaunchStopped(true);
        }
        catch (Exception | OutOfMemoryError e) {
            DebugLogger.error(logTagInternal, "stop() method failed", e);
        }
        getInstance().launched = false;
        getInstance().initialized = false;
    }

    /**
     * Refreshes secure views on the task executor; called when launch receives an activity.
     */
    private static void scheduleInit() {
        TaskExecutor.post(() -> flushScreenshots());
    }

    static void flushScreenshots() { AgentCore.getInstance().getStateTracker().refreshSecureViews(); }

    /**
     * Wraps the app-state, send-bundle state and attribute listeners into one composite so the
     * event log feeds system traces to all three. appStateListener turns "app_state" into
     * handleAppStateChanged.
     */
    private void registerListeners() {
        List<EventListener> wrappedListeners = Arrays.asList(
                appStateListener,
                SendBundleManager.getInstance().getStateListener(),
                AgentCore.getInstance().getAttributeListener());
        CompositeEventListener list = new CompositeEventListener(wrappedListeners);
        AgentCore.getInstance().getEventLog().addSystemTraceListener(list);
    }

    /**
     * Shared path for every exception report; exceptionInfo takes precedence when both are given.
     * On OutOfMemoryError it pauses and retries after a GC and a 1 s delay through logCrashReport.
     * That retry passes true as the last argument, so a second OutOfMemoryError is only logged.
     */
    private static void createErrorReport(Throwable exception, CrashInfo.ExceptionInfo exceptionInfo, boolean includeVideo, boolean inForeground, ArrayList<String> labels, ExceptionLoggingOptions options, boolean isNativeCrash) {

        if (exception == null && exceptionInfo == null) {
            return;
        }

        try {
            CrashInfo crashInfo = (exceptionInfo != null) ?
                    CrashInfo.create(exceptionInfo, includeVideo, inForeground) : CrashInfo.create(exception, includeVideo, options);

            IssueReportingRequest requestTemplate = IssueReportingRequest.createFromErrorReport(crashInfo, labels, true);
            requestTemplate.SendBundleInfo.IncludeVideo = includeVideo;
            // false: error reports do not copy the cached screenshot in uploadWithScreenshot.
            getInstance().showReportOrQueue(requestTemplate, false);
        } catch (OutOfMemoryError e) {
            if (isNativeCrash) {
                // Avoid retrying again after a repeated OOM
                DebugLogger.error(logTagInternal, "Failed to log exception due to OOM.", e);
                return;
            }
            Runnable onCapture = () -> scheduleCrashReport(exception, exceptionInfo, includeVideo, inForeground, labels, options);
            getInstance().pauseWithReason(true, PauseReason.ResourcesInsufficiency, onCapture);
        }
    }

    /**
     * Asks for a GC and waits 1000 ms on the executor before the retry.
     */
    static void scheduleCrashReport(Throwable exception, CrashInfo.ExceptionInfo exceptionInfo, boolean includeVideo, boolean inForeground, ArrayList<String> labels, ExceptionLoggingOptions options) {
        System.gc();
        TaskExecutor.postDelayed(() -> logCrashReport(exception, exceptionInfo, includeVideo, inForeground, labels, options), 1000L);
    }

    static void logThrowable(Throwable exception, ExceptionLoggingOptions options) {
        createErrorReport(exception, null, true, false, null, options, false);
    }

    private static void logExceptionInfoNow(CrashInfo.ExceptionInfo exceptionInfo, boolean includeVideo, boolean inForeground, ArrayList<String> labels) {
        createErrorReport(null, exceptionInfo, includeVideo, inForeground, labels, null, false);
    }

    static void logCrashReport(Throwable throwable, CrashInfo.ExceptionInfo crashInfo, boolean includeVideo, boolean sendAsFatal, ArrayList<String> labels, ExceptionLoggingOptions options) {
        createErrorReport(throwable, crashInfo, includeVideo, sendAsFatal, labels, options, true);
    }

    static void openRequestWithReport(IssueReportingRequest request, ExtendedReport report, Jalvibex.ExtendedReportCreatedListener listener) {
        request.open(() -> storeExtendedReport(report, request, listener));
    }

    static void storeExtendedReport(ExtendedReport report, IssueReportingRequest request, Jalvibex.ExtendedReportCreatedListener listener) {
        JalvibexInternal instance = getInstance();
        synchronized (instance.pendingExtendedReports) {
            instance.pendingExtendedReports.put(report, request);
        }
        listener.onCreated(report);
    }

    static void openRequestDirect(IssueReportingRequest request) {
        request.open(null);
    }

    /**
     * Reduces a value to "null" or "not null" for debug messages.
     */
    private static String describeObject(Object object) {
        return object == null ? "null" : "not null";
    }

    /**
     * Saves the report's bitmap under the bundle UUID, then recycles it, so the ExtendedReport's
     * screenshot can no longer be drawn afterwards.
     */
    private static void applyReportScreenshot(SendBundleInfo SendBundleInfo, ExtendedReport report) {
        Bitmap screenshot = report.getScreenshot();
        if (screenshot != null) {
            SendBundleInfo.screenshotAttrs = new ScreenshotAttrs(report.getScreenshot(),
                    ReportAttachmentHelper.buildAttrs(report));
            AgentCore.getInstance().getRecorder().saveScreenshot(report.getScreenshot(), SendBundleInfo.getUUID());
            screenshot.recycle();
        }
    }

    /**
     * Same for the screenshot AgentCore cached under the bundle UUID; nothing happens when none is
     * cached.
     */
    private static void applyCachedScreenshot(SendBundleInfo SendBundleInfo) {
        Bitmap screenshot = AgentCore.getInstance().getScreenshot(SendBundleInfo.getUUID());
        if (screenshot != null) {
            SendBundleInfo.screenshotAttrs = new ScreenshotAttrs(screenshot, false);
            AgentCore.getInstance().getRecorder().saveScreenshot(screenshot, SendBundleInfo.getUUID());
            screenshot.recycle();
        }
    }

    /*
    * Returns false, if Jalvibex version is older than mininally supported,
    * or true, if Jalvibex version is okay.
    * */
    private static boolean isVersionSupported() {
        AgentCore core = AgentCore.getInstance();

        if (core.isCurrentFormatVersion()){
            String message = StringUtils.formatWithDefaultLocale("Jalvibex version {0} is too old. " +
                    "Please, update Jalvibex to a newer version.", core.getResourceStore().getLastVersion());
            Log.w(logTag, message);
            return false;
        }

        return true;
    }

    /**
     * The one-element array is effectively final, so the main-thread lambda can capture it. It
     * stays FALSE if cleanStorage throws anything.
     */
    static void deleteCollectedDataNow(CollectedDataDeletionEventListener listener) {
        Boolean[] deletionResultContainer = new Boolean[1];
        deletionResultContainer[0] = Boolean.FALSE;

        try {
            AgentCore.getInstance().getRecorder().cleanStorage();
            deletionResultContainer[0] = Boolean.TRUE;
        } catch (Throwable e) {
            DebugLogger.error(logTagInternal, "Failed to delete collected data on device", e);
        }

        if (listener != null) {
            ThreadUtils.runOnMainThread(() -> dispatchDataDeleted(listener, deletionResultContainer));
        }
    }

    static void dispatchDataDeleted(CollectedDataDeletionEventListener listener, Boolean[] deletionResultContainer) {
        listener.onDataDeleted(deletionResultContainer[0]);
    }

    /**
     * Prints the wrapper's type, version and build when "wrapper_info" holds a map; any exception
     * while reading it is ignored. The SDK line is printed in every case.
     */
    private static void readWrapperInfo(HashMap<String, Object> launchOptions) {
        if (launchOptions != null && launchOptions.containsKey("wrapper_info")) {
            try {
                HashMap<String, Object> wrapperInfo = (HashMap<String, Object>) launchOptions.get("wrapper_info");
                if (wrapperInfo != null) {
                    String wrapperInfoString = "Jalvibex wrapper " + wrapperInfo.get("type")
                            + " ver:" + wrapperInfo.get("version")
                            + " build:" + wrapperInfo.get("build");
                    Log.d(logTag, wrapperInfoString);
                }
            } catch (Exception ignored) {/*Ignore*/}
        }
        Log.d(logTag, "Jalvibex Android SDK ver:5.3.2 build:71aec119");
    }

    /**
     * Reads manifest meta-data. It warns when the manifest token differs from the one passed in,
     * and prefers the manifest BUILD_UUID. Any exception, for example when metaData is null, falls
     * through to AgentCore's custom build UUID.
     */
    private static String readBuildUuid(Application app, String appToken) {
        String buildUuid = null;
        try {
            final PackageManager pm = app.getPackageManager();
            ApplicationInfo ai;

            ai = pm.getApplicationInfo(app.getPackageName(),
                    PackageManager.GET_META_DATA);

            String appToken2 = ai.metaData.getString("com.jalvibex.android.APP_TOKEN");

            if (appToken2 != null && !appToken2.equals(appToken)) {
                DebugLogger.warn(logTagInternal, "Jalvibex app token in Manifest doesn't match the one provided to launch()");
            }

            buildUuid = ai.metaData.getString("com.jalvibex.android.BUILD_UUID");
        } catch (Exception e) {
            // Missing or unreadable meta-data is ignored.
        }

        if (buildUuid == null) {
            buildUuid = AgentCore.getInstance().getCustomBuildUuid();
        }

        return buildUuid;
    }

    /**
     * A build UUID becomes the session UUID; without one, a session UUID is generated from the app
     * token.
     */
    private static void setBuildUuid(String appToken, String buildUuid) {
        if (buildUuid != null) {
            AgentCore.getInstance().setSessionUuid(buildUuid);
        } else {
            AgentCore.getInstance().generateSessionUuid(appToken);
        }
    }

    /**
     * Returns defaultValue unless ServiceMode is present and non-null; the value is cast to
     * Boolean.
     */
    private static boolean readServiceMode(HashMap<String, Object> launchOptions, boolean defaultValue) {
        if (launchOptions != null && launchOptions.containsKey("ServiceMode")) {
            Boolean serviceMode = (Boolean) launchOptions.get("ServiceMode");
            if (serviceMode != null) {
                defaultValue = serviceMode;
            }
        }
        return defaultValue;
    }

    /**
     * Returns the first stack frame outside com.jalvibex.library, or null if every frame is inside
     * it.
     */
    private static String getCallerLocation() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Example: app method → showReportDialog → getCallerLocation. From index 2 the frames
        // getCallerLocation and showReportDialog are skipped as SDK classes, and the app method's
        // frame is returned.
        if (stackTrace != null && stackTrace.length > 2) {
            // Skip the frames that belong to the SDK itself.
            int index = 2;
            while (index < stackTrace.length && stackTrace[index].getClassName() != null
                    && stackTrace[index].getClassName().startsWith("com.jalvibex.library")) {
                index++;
            }
            if (index < stackTrace.length) {
                return stackTrace[index].toString();
            }
        }
        return null;
    }

    private static EventManager getLogger() {
        return AgentCore.getInstance().getEventLog();
    }

    /**
     * Everything runs under stateLock. A first launch sets up AgentCore, native libraries, restart
     * checks, the build UUID, crash and ANR monitors, the session, callbacks and listeners, and
     * then sets launched. Every launch then sends native crashes, goes to the foreground or
     * restarts, resets the stop flags and fires Launched. An Exception or OutOfMemoryError is
     * logged, not thrown.
     */
    private static void launchInternal(Application app, Activity activity, String appToken, HashMap<String, Object> launchOptions) {
        readWrapperInfo(launchOptions);

        DebugLogger.log(logTagInternal, "Jalvibex.launch() method called", true);

        if (StringUtils.isNullOrEmpty(appToken)) {
            Log.e(logTag, "Jalvibex was not launched, because app token is null or empty.");
            return;
        }

        boolean isChildProcessMethodCall;
        Object allowChildProcessRun;
        // allowChildProcessRun, when present, is cast to Boolean. Without it, a call from a
        // process other than the main one is refused.
        if (launchOptions != null && launchOptions.containsKey("allowChildProcessRun")
                && (allowChildProcessRun = launchOptions.get("allowChildProcessRun")) != null) {
            isChildProcessMethodCall = (Boolean) allowChildProcessRun;
        } else {
            isChildProcessMethodCall = false;
        }

        if (!isChildProcessMethodCall && !ProcessUtils.isMainProcess(app)) {
            Log.w(logTagInternal, "Jalvibex was not launched in a child process!");
            return;
        }

        AppContextHolder.setApplication(app);
        JalvibexInternal engine = getInstance();
        boolean fatalCrashReported = false;

        try {
            synchronized (engine.stateLock) {
                RestartState restartState = new RestartState(false);

                if (engine.launched) {
                    // A repeated launch only records a ServiceMode change, which is applied at the
                    // next screen capture resume.
                    engine.serviceModeState = new ServiceModeState(readServiceMode(launchOptions, false));
                    fatalCrashReported = false;
                } else {
                    AgentCore core = AgentCore.getInstance();
                    engine.applicationRef = new WeakReference<>(app);

                    // Launched with an activity: it is remembered, secure views are refreshed
                    // later on the executor, and screen sources start out paused.
                    if (activity != null) {
                        engine.activityRef = new WeakReference<>(activity);
                        DebugLogger.log(logTagInternal, "mLastActivity is set to " + activity + " in launch()", true);
                        scheduleInit();
                        ScreenCaptureManager.getInstance().setSourcesPaused(true);
                    }

                    boolean isInstantApp = DeviceClass.isInstantApp();

                    // NDK crash reporting is always switched off.
                    if (AgentCore.getBooleanFromMap(launchOptions, "NdkCrashReport", Boolean.FALSE) && launchOptions != null) {
                        launchOptions.put("NdkCrashReport", Boolean.FALSE);

                        String message = "`NdkCrashReport` option is forcibly set to false";

                        Log.w(logTag, message);
                        DebugLogger.warn(logTagInternal, message);
                    }

                    boolean enableNDKCrashReport = AgentCore.getBooleanFromMap(launchOptions, "NdkCrashReport", Boolean.FALSE);

                    if (!isInstantApp) {
                        NativeLibLoader.loadLibraries(app, enableNDKCrashReport);
                        core.setRecordingFlags(NativeLibLoader.nativeLoaded, NativeLibLoader.interceptLoaded);
                    }

                    core.init(app, launchOptions, appToken);

                    // Returning here leaves launched false, so public calls keep warning and a
                    // later launch runs this setup again.
                    if (core.isUploaded()) {
                        Log.w(logTag, "App token is invalid, belongs to an application of another type (iOS or Web) or Jalvibex was disabled on this device remotely");
                        core.markCurrentSessionUploaded();
                        return;
                    }

                    if (isInstantApp) {
                        // Video recording is not available in Instant Apps.
                        core.setRecordingFlags(false, false);
                        core.setNoVideoReason(NoVideoReason.InstantApp);
                        DebugLogger.log(logTagInternal, "launch(): NoVideoReason.InstantApp", true);
                    } else {
                        if (!NativeLibLoader.nativeLoaded) {
                            DebugLogger.warn(logTagInternal, "Disable video recording, because was not able to load native libraries.");
                            core.setNoVideoReason(NoVideoReason.UnsupportedDevice);
                        }

                        if (enableNDKCrashReport && !NativeLibLoader.interceptLoaded) {
                            String message = "Can't load \"jalvibex-ndk-intercept\" library resources. Is it added to the app's dependency list?";
                            Log.w(logTag, message);
                            DebugLogger.warn(logTagInternal, message);
                        }
                    }

                    // Runs after core.init because it reads, and may clear, AgentCore's resource
                    // store and identity.
                    restartState = engine.prepareRestartState();

                    core.getEventLog().addSystemTraceObserver(engine.traceEventsProvider);

                    // Take the build UUID from the app manifest if it's there.
                    String buildUuid = readBuildUuid(app, appToken);
                    DebugLogger.log(logTagInternal, "Got build UUID from wrapper: " + buildUuid, true);
                    setBuildUuid(appToken, buildUuid);

                    if (core.getSettings().isCrashReportingEnabled()) {
                        core.getTraceCollector().setListener(engine.crashListener);
                    }

                    if (core.getSettings().isAnrEnabled()) {
                        getInstance().sensorRecorder = new AnrMonitor();
                        getInstance().sensorRecorder.setIgnoreDebugger(core.getSettings().getIgnoreDebugger());
                        getInstance().sensorRecorder.stop();
                    }

                    // Passed below to NativeCrashHandler.sendNativeCrashes.
                    fatalCrashReported = AgentCore.getInstance().getSettings().isNdkCrashReportEnabled() && NativeLibLoader.interceptLoaded;

                    // A launch crash flagged by crashListener in the previous run is sent
                    // synchronously before the new session starts, then the flag is cleared.
                    if (AgentCore.getBooleanFromMap(launchOptions, "DetectAppLaunchCrash", Boolean.FALSE) && core.getResourceStore().isAppLaunchCrash()) {
                        DebugLogger.log(logTagInternal, "AppLaunchCrash detected. Synchronous sending", true);
                        SendBundleManager.getInstance().sendBundleSync(appToken);
                        core.getResourceStore().setAppLaunchCrash(false);
                    }

                    Long lastLaunchTag = core.getResourceStore().getBackgroundTimestamp();
                    SendBundleManager.getInstance().startSession(appToken, lastLaunchTag);
                    // Restores the persisted report-session flag; while it is true, starting is
                    // skipped below.
                    engine.sessionActive = core.getResourceStore().isSessionActive(false);

                    if (engine.shakeDetector == null) {
                        engine.shakeDetector = new ShakeDetector(engine.shakeListener);
                    }

                    engine.resetStartedFlag();
                    engine.registerCallbacks(app, activity);

                    // Launched from an ordinary activity while a stale session flag is set: the
                    // flag is cleared so recording can start.
                    if (activity != null && !core.getCrashMonitor().hasSensitiveActivity() && engine.sessionActive) {
                        engine.setSessionActive(false);
                    }

                    engine.registerListeners();

                    ScreenshotMonitor screenshotMonitor = ScreenshotMonitor.getInstance();
                    // Callbacks are cleared first so a later launch registers
                    // reportScreenshotTaken only once.
                    screenshotMonitor
                            .clearCallbacks()
                            .addCallback(() -> reportScreenshotTaken(engine))
                            .setEnabled(AgentCore.getInstance().getSettings().isScreenshotDetectionEnabled())
                            .registerActivity(activity);

                    // Set only after first-time setup completes; AppStateListener and the guarded
                    // public calls ignore everything before this point.
                    engine.launched = true;
                }

                restartState.nativeCrashesSent = NativeCrashHandler.sendNativeCrashes(fatalCrashReported, logTag);
                // Non-short-circuit OR of two booleans: a restart is needed if prepareRestartState
                // asked for one or if native crashes were just sent.
                restartState.needToRestart = (restartState.needToRestart | restartState.nativeCrashesSent);

                // Without a restart this is handled as a foreground transition, which can already
                // start or restart from a stored background timestamp.
                if (!restartState.needToRestart) {
                    engine.handleAppStateChanged(EventManager.VisibilityState.Foreground);
                }

                // No start while an SDK report session is active.
                if (!engine.sessionActive) {
                    engine.startOrRestartOnLaunch2(restartState, activity);
                }

                engine.restartEventLog(false);

                AgentCore.getInstance().getResourceStore().setStopped(false);
                AgentCore.getInstance().getResourceStore().setLaunchStopped(false);

                Log.i(logTag, "Jalvibex launched successfully");

                LifecycleEventDispatcher.getInstance().dispatchEvent(LifecycleEventTypes.Launched);

                // Either the crash flag persisted by crashListener or native crashes sent now. The
                // flag is cleared so the event fires once.
                boolean isRelaunchedAfterCrash = AgentCore.getInstance().getResourceStore().wasCrashed() || restartState.nativeCrashesSent;

                if (isRelaunchedAfterCrash) {
                    AgentCore.getInstance().getResourceStore().setCrashed(false);
                    LifecycleEventDispatcher.getInstance().dispatchEvent(LifecycleEventTypes.RelaunchedAfterCrash);
                }

                handleAppExit(launchOptions, isRelaunchedAfterCrash);

                AgentCore.getInstance().flushPending();
                DeviceInfoProvider.getInstance().refresh();
                // Reference point for crashListener's launch-crash window.
                engine.launchTime = new Date().getTime();
            }
        } catch (Exception | OutOfMemoryError e) {
            Log.w(logTag, "Jalvibex failed to launch");
            DebugLogger.error(logTagInternal, "Failed to launch.", e);
        }
    }

    public static void setSecureRectsInternal(List<Rect> rectList) {
        AgentCore.getInstance().getStateTracker().setExternalRects(rectList);
    }

    /**
     * The device identity is ensured first. true queues the bundle for sending; false hands it to
     * addCleanupRequest, the path taken when the send screen is cancelled.
     */
    private void uploadRequest(IssueReportingRequest request, boolean enqueueRequest) {
        if (DeviceIdentityInitializer.isIdentityMissing(AgentCore.getInstance().getResourceStore())) {
            DeviceIdentityInitializer.ensureIdentity(AgentCore.getInstance());
        }

        if (enqueueRequest) {
            SendBundleManager.getInstance().enqueueRequest(request);
        } else {
            SendBundleManager.getInstance().addCleanupRequest(request);
        }
    }

    void postReportTriggerInternal(ReportingTriggerType triggerType, String triggerOrigin, Activity activity, IssueReportingRequest issueRequest) {
        TaskExecutor.post(() -> startSendBundleActivity(triggerType, triggerOrigin, activity, issueRequest));
    }

    /**
     * Video is mandatory here; once it is attached, the request is opened and uploaded.
     */
    void postStartOrRequest(IssueReportingRequest request, boolean sendImmediately) {
        attachVideoAndRun(request, true, () -> openRequestNow(request, sendImmediately));
    }

    /**
     * With view hierarchy on and an activity known, the view tree is captured first and the rest
     * runs as its callback; otherwise the rest runs at once. The boolean travels through to
     * uploadWithScreenshot as includeScreenshot.
     */
    private void showReportOrQueue(IssueReportingRequest request, boolean includeScreenshot) {
        Runnable onCaptured = () -> postStartOrRequest(request, includeScreenshot);
        if (AgentCore.getInstance().getSettings().isViewHierarchyEnabled()) {
            Activity activity = activityRef == null ? null : activityRef.get();
            if (activity != null) {
                ViewTreeCapturer.getInstance().captureViewTree(activity, additionalDataCapture, onCaptured, 0L);
                return;
            }
        }
        onCaptured.run();
    }

    void openRequestNow(IssueReportingRequest request, boolean includeScreenshot) {
        request.open(() -> uploadWithScreenshot(includeScreenshot, request));
    }

    void uploadWithScreenshot(boolean includeScreenshot, IssueReportingRequest request) {
        if (includeScreenshot) {
            applyCachedScreenshot(request.SendBundleInfo);
        }
        uploadRequest(request, true);
    }

    /**
     * Queues an already built bundle; the flag copies AgentCore's cached screenshot into it first.
     */
    public static void finishSendBundle(SendBundleInfo SendBundleInfo, boolean needToCopyScreenshotFromCache) {
        DebugLogger.log("API_CALL", "uploadNativeCrash() method called", true);

        IssueReportingRequest request = new IssueReportingRequest(SendBundleInfo);
        if (needToCopyScreenshotFromCache) {
            applyCachedScreenshot(request.SendBundleInfo);
        }

        getInstance().uploadRequest(request, true);
    }

    /**
     * Called when the send screen closes. It ends the session, re-enables shake and stores the
     * edited info in pendingRequest, which must be set at this point. Send marks it a Bug and
     * queues it, or with a filter waits for afterReportListener. Cancel hands it to cleanup.
     */
    public static void onSendBundleActivityResult(boolean send, SendBundleInfo info) {
        getInstance().setSessionActive(false);
        getInstance().resetStartedFlag();
        getInstance().pendingRequest.SendBundleInfo = info;
        IssueReportingRequest request = getInstance().pendingRequest;
        if (send) {
            info.Type = IssueType.Bug;
            if (getInstance().reportFieldsFilter != null) {
                SendBundleInfo requestInfo = request.SendBundleInfo;
                ReportFields fields = new ReportFields(requestInfo.Summary, requestInfo.Description,
                        requestInfo.Labels, requestInfo.Severity);
                DebugLogger.log(logTagInternal, "onSendBundleActivityResult(): changeFieldsAfterReportCreated() is called", true);
                getInstance().reportFieldsFilter.changeFieldsAfterReportCreated(fields, getInstance().afterReportListener);
                return;
            }
            getInstance().uploadRequest(request, true);
            getInstance().pendingRequest = null;
        } else {
            getInstance().uploadRequest(request, false);
            getInstance().pendingRequest = null;
        }
    }

    /**
     * Accepts the screen when launched and not in ListenersResumed. It reuses or creates
     * pendingRequest, attaches mandatory video, opens it, and marks the session active. Otherwise
     * it hides the notification and returns false.
     */
    public static boolean onSendBundleActivityStarted(Context context, SendBundleInfo info) {
        if (getInstance().launched && getInstance().state != LifecycleState.ListenersResumed) {
            if (getInstance().pendingRequest == null) {
                getInstance().pendingRequest = new IssueReportingRequest(info);
            }
            IssueReportingRequest request = getInstance().pendingRequest;
            getInstance().attachVideoAndRun(request, true, () -> openRequestDirect(request));
            getInstance().setSessionActive(true);
            return true;
        }
        DebugLogger.info(logTagInternal, "Hide notification from onSendBundleActivityStarted() method");
        AgentCore.getInstance().getCustomData().cancelNotification(context);
        return false;
    }

    /**
     * The overlay monitor is created after the current activity started, so started and resumed
     * are replayed for it. Failures are only logged.
     */
    static void notifyOverlayActivity(Activity activity, TouchOverlayMonitor overlay) {
        if (activity == null){
            return;
        }

        try {
            overlay.onActivityStarted(activity);
            overlay.onActivityResumed(activity);
        }
        catch (Exception e) {
            DebugLogger.error(logTagInternal, "", e);
        }
    }

    /**
     * Screenshot detection triggers a report only when launched and no SDK session is already
     * active.
     */
    static void reportScreenshotTaken(JalvibexInternal internal) {
        if (internal.launched && !internal.sessionActive) {
            triggerReportNow(ReportingTriggerType.Screenshot);
        }
    }

    private void startWithoutActivity() {
        DebugLogger.log(logTagInternal, "Calling start() without activity", true);
        postStartWithActivity(getCurrentActivity());
    }

    /**
     * Every start goes through the task executor, so startWithActivityLocked always runs there.
     */
    private void postStartWithActivity(Activity activity) {
        DebugLogger.log(logTagInternal, "Calling start(activity) with activity " + activity, true);
        TaskExecutor.post(() -> startWithActivityLocked(activity));
    }

    /**
     * deleteBundles drops the current generation's bundles before restart2 increments the
     * generation.
     */
    private void startOrRestartOnLaunch2(RestartState restartState, Activity activity) {
        DebugLogger.info(logTagInternal, "Calling startOrRestartOnLaunch(activity) with activity " + activity);

        if (restartState.deleteBundles) {
            SendBundleManager.getInstance().deleteBundleAsync(AgentCore.getInstance().getRecorder().getGeneration());
        }

        if (restartState.needToRestart) {
            DebugLogger.log(logTagInternal, "Calling restart() inside startOrRestartOnLaunch() with NeedToRestart==true", true);
            restart2();
        } else {
            DebugLogger.log(logTagInternal, "Calling start(activity) inside startOrRestartOnLaunch() with activity " + activity + " with NeedToRestart==false", true);
            postStartWithActivity(activity);
        }
    }

    /**
     * Applies a pending ServiceMode first. In V2 mode, capture needs a non-null, non-transparent,
     * non-finishing activity, and classes in AgentCore.activityClasses never start capture in any
     * mode. An early return leaves the state at ListenersResumed, so the next activity callback
     * retries. Otherwise the state is set and screenCaptureListener will complete the start.
     */
    private void scheduleScreenCaptureResume(Activity activity) {
        DebugLogger.log(logTagInternal, "Calling startScreenCaptureResume(activity) with activity " + activity, true);

        if (serviceModeState != null) {
            AgentCore.getInstance().onServiceModeChanged(serviceModeState.serviceMode);
            serviceModeState = null;
        }

        InternalVideoMode videoMode = AgentCore.getInstance().getEffectiveVideoMode();
        boolean shouldCheckActivityVisibility = (videoMode == InternalVideoMode.V2);

        if (activity == null && shouldCheckActivityVisibility) return;
        if (activity != null && AgentCore.activityClasses.contains(activity.getClass())) return;
        if (shouldCheckActivityVisibility && ActivityThemeUtils.isTransparentActivity(activity)) return;
        if (activity != null && activity.isFinishing() && shouldCheckActivityVisibility) {
            DebugLogger.log(logTagInternal, "startScreenCaptureResume(activity): Activity " + activity + " is finishing. ScreenCapture.start() aborted", true);
            return;
        }

        setState(LifecycleState.ScreenCaptureResumeStarted);
        ScreenCaptureManager.getInstance().setListener(screenCaptureListener);

        // Don't start capturing while the user is being asked for the screen capture permission.
        boolean isRequestingPermission = activity instanceof ScreenCaptureRequestPermissionsActivity && ViewUtils.canBeUsed(activity);
        // Capture is applied only with an Application and not while the permission activity is
        // started anywhere; onActivityDestroyed retries once it closes.
        if (getApplication() != null && !activityTracker.isActivityStarted(ScreenCaptureRequestPermissionsActivity.class) && !isRequestingPermission) {
            ScreenCaptureManager.getInstance().applyVideoMode(videoMode);
        }
    }

    /**
     * Starts a new recording generation: the no-video reason is reset unless it is stable, video
     * info is cleared, the event log is rotated with cleaning and the generation is incremented.
     * Then a start is posted, and Started fires before that posted start runs.
     */
    private void restart2() {
        DebugLogger.info(logTagInternal, "restart");

        synchronized (stateLock) {
            AgentCore core = AgentCore.getInstance();

            if (!core.getNoVideoReason().isStable()) {
                core.setNoVideoReason(NoVideoReason.RecordingNotStarted);
                DebugLogger.log(logTagInternal, "restart(): NoVideoReason.RecordingNotStarted", true);
            }

            core.getCompositeVideoInfo().clear();
            restartEventLog(true);
            core.getRecorder().incrementGeneration();

            DebugLogger.log(logTagInternal, "Calling start() inside restart()", true);
            startWithoutActivity();

            LifecycleEventDispatcher.getInstance().dispatchEvent(LifecycleEventTypes.Started);
        }
    }

    /**
     * Pauses on the caller's thread with reason Other; unlike pauseWithReason it never hops
     * threads or waits.
     */
    public static void pauseInternal(boolean sync) {
        getInstance().pauseLocked(sync, PauseReason.Other, null);
    }

    /**
     * Runs pauseLocked directly on the main thread. From any other thread it posts it to the task
     * executor and blocks up to 3 s on a semaphore. After a timeout the pause and nextAction still
     * run later; only the caller stops waiting.
     */
    private void pauseWithReason(boolean sync, PauseReason reason, Runnable nextAction) {
        if (TaskExecutor.isMainThread()) {
            pauseLocked(sync, reason, nextAction);
        } else {
            Semaphore semaphore = new Semaphore(0);
            JalvibexInternal jalvibexInternal = this;
            TaskExecutor.post(() -> jalvibexInternal.pauseLockedAndRelease(sync, reason, nextAction, semaphore));

            try {
                // Wait at most 3 seconds for the pause to complete.
                semaphore.tryAcquire(3L, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) { }
        }
    }

    private void pauseLockedAndRelease(boolean sync, PauseReason reason, Runnable nextAction, Semaphore semaphore) {
        pauseLocked(sync, reason, nextAction);
        semaphore.release();
    }

    /**
     * Three cases under stateLock. During a start it only marks PauseRequested and reports Stopped
     * at once; the capture callback or a foreground event resolves the mark. While running it
     * pauses fully and reports Stopped afterwards. When already Paused or PauseRequested it just
     * runs nextAction.
     */
    private void pauseLocked(boolean sync, PauseReason reason, Runnable nextAction) {
        Runnable onPauseComplete = () -> notifyRecordingStoppedInternal(nextAction);

        synchronized (stateLock) {
            if (state == LifecycleState.ListenersResumed || state == LifecycleState.ScreenCaptureResumeStarted) {
                setState(LifecycleState.PauseRequested);
                onPauseComplete.run();
            } else if (state == LifecycleState.ScreenCaptureResumeFinished) {
                pauseImmediately(sync, reason, onPauseComplete);
            } else if (nextAction != null) {
                nextAction.run();
            }
        }
    }

    /**
     * Removes the notification, stops shake detection and screen capture, updates trace sources
     * and the ANR monitor, and sets Paused. For Reporting with view hierarchy on, nextAction runs
     * as the view-tree capture's callback instead of directly.
     */
    private void pauseImmediately(boolean sync, PauseReason reason, Runnable nextAction) {
        if (AppContextHolder.getApplication() != null) {
            AgentCore.getInstance().getCustomData().cancelNotification(AppContextHolder.getApplication());
        }

        shakeDetector.stop();
        stopScreenCapture(sync);

        for (EncoderLifecycle logCapture : traceSources) {
            logCapture.start();
        }

        if (sensorRecorder != null) {
            sensorRecorder.start();
        }

        setState(LifecycleState.Paused);
        if (reason == PauseReason.Reporting && AgentCore.getInstance().getSettings().isViewHierarchyEnabled()) {
            Activity activity = activityRef == null ? null : activityRef.get();
            if (activity != null) {
                ViewTreeCapturer.getInstance().captureViewTree(activity, additionalDataCapture, nextAction, 0L);
                return;
            }
        }

        if (nextAction != null) {
            nextAction.run();
        }
    }

    static void notifyRecordingStoppedInternal(Runnable nextAction) {
        DebugLogger.log(logTagInternal, "Recording stopped", true);
        LifecycleEventDispatcher.getInstance().dispatchEvent(LifecycleEventTypes.Stopped);

        if (nextAction != null) {
            nextAction.run();
        }
    }

    /**
     * Each piece has its own guard, so a piece already set up is skipped on a later launch rather
     * than registered or added to traceSources again.
     */
    private void registerCallbacks(Application app, Activity activity) {
        AgentCore core = AgentCore.getInstance();

        if (core.getDataProvider() == null) {
            SystemInfoCollector dataProvider = new SystemInfoCollector(app);
            core.setDataProvider(dataProvider);
            traceSources.add(dataProvider);
        }

        if (activityTracker.getExternalCallbacks() == null) {
            activityTracker.setExternalCallbacks(activityListener);
            activityTracker.trackCurrentActivity(activity);
            app.registerActivityLifecycleCallbacks(activityTracker);

            traceSources.add(activityTracker);
            core.setActivityStateProvider(activityTracker);
        }

        if (core.getListener() == null && core.getEffectiveVideoMode().hasVideo()) {
            TouchOverlayMonitor tracker = new TouchOverlayMonitor();
            AgentCore.getInstance().setListener(tracker);

            // The overlay monitor missed start and resume of the current activity; they are
            // replayed on the executor.
            activity = (activity == null) ? getCurrentActivity() : activity;
            if (activity != null) {
                Activity startedActivity = activity;
                TaskExecutor.post(() -> notifyOverlayActivity(startedActivity, tracker));
            }

            traceSources.add(tracker);
        }

        if (logCapture == null && core.getSettings().isLogcatEnabled()) {
            logCapture = LogcatCollector.getInstance();
            traceSources.add(logCapture);
        }

        if (!EventDispatcher.getInstance().isInitialized() && core.getSettings().isNetworkMonitoringEnabled()) {
            EventDispatcher.getInstance().initialize();
            traceSources.add(EventDispatcher.getInstance());
        }

        if (!traceSources.contains(core.getLifecycleTracker())) {
            traceSources.add(core.getLifecycleTracker());
        }
    }

    /**
     * Does nothing once capture has finished. Otherwise it checks disk space; low space marks
     * LowDiskMemory unless the reason is stable. Coming from Paused or PauseRequested, it updates
     * trace sources and the ANR monitor, sets ListenersResumed and runs the one-time initial
     * capture. It then attempts the capture step, which is all a repeated call during a start
     * retries.
     */
    void startWithActivityLocked(Activity activity) {
        synchronized (stateLock) {
            try {
                AgentCore core = AgentCore.getInstance();

                DeviceInfoProvider provider = DeviceInfoProvider.getInstance();

                core.getCompositeVideoInfo().setScreenDensity(provider.getScreenDensity());

                if (state != LifecycleState.ScreenCaptureResumeFinished) {
                    core.refreshDiskMemoryLevel(true);
                    if (core.getDiskMemoryLevel() != DiskMemoryLevel.Normal && !core.getNoVideoReason().isStable()) {
                        core.setNoVideoReason(NoVideoReason.LowDiskMemory);
                        DebugLogger.log(logTagInternal, "start(activity): NoVideoReason.LowDiskMemory", true);
                    }

                    if (state != LifecycleState.ListenersResumed && state != LifecycleState.ScreenCaptureResumeStarted) {
                        for (EncoderLifecycle logCapture : traceSources) {
                            logCapture.stop();
                        }

                        if (sensorRecorder != null) {
                            sensorRecorder.stop();
                        }

                        setState(LifecycleState.ListenersResumed);

                        if (!initialized) {
                            startInitialCapture();
                            initialized = true;
                        }
                    }

                    scheduleScreenCaptureResume(activity);
                }
            }
            catch (OutOfMemoryError | Exception e) {
                String message = "Failed to start";
                DebugLogger.error(logTagInternal, message, e);
            }
        }
    }

    /**
     * Prefers the tracker's current activity and falls back to activityRef; runs only when
     * launched and view hierarchy is enabled.
     */
    private void notifyScreenCapture() {
        if (getInstance().launched && AgentCore.getInstance().getSettings().isViewHierarchyEnabled()) {
            Activity activity = getInstance().activityTracker.getCurrentActivity();
            if (activity == null) {
                activity = activityRef == null ? null : activityRef.get();
            }
            if (activity != null) {
                ViewTreeCapturer.getInstance().captureViewHierarchy(activity, additionalDataCapture);
            }
        }
    }

    /**
     * With an active capture, the manager attaches video and handles okAction, receiving
     * isVideoMandatory unchanged. Without one, the request gets a copy of the current composite
     * video info and okAction runs right away on this thread.
     */
    private void attachVideoAndRun(IssueReportingRequest request, boolean isVideoMandatory, Runnable okAction) {
        if (ScreenCaptureManager.getInstance().hasActiveCapture()) {
            ScreenCaptureManager.getInstance().captureForIssue(request, isVideoMandatory, okAction);
        } else {
            request.setGenerationVideoInfo(new CompositeVideoInfo(AgentCore.getInstance().getCompositeVideoInfo()));

            if (okAction != null) {
                okAction.run();
            }
        }
    }

    /**
     * When the density changed, updateDensity records the new value before true is returned.
     */
    private boolean checkDensityChanged() {
        if (DeviceInfoProvider.getInstance().hasDensityChanged()) {
            DebugLogger.log(logTagInternal, "Restart on dp changed.", true);
            DeviceInfoProvider.getInstance().updateDensity();
            return true;
        }
        return false;
    }

    /**
     * Launch-time checks that force a restart: a stored density that differs from the current one
     * (bundles deleted too), an identity restored from backup or a changed SDK version (storage
     * and identity wiped), an inconsistent store (bundles deleted), a required restart, or a
     * previous crash. Example: stored 2.0 and current 3.0 sets needToRestart and deleteBundles.
     */
    private RestartState prepareRestartState() {
        RestartState restartState = new RestartState(false);
        AgentCore core = AgentCore.getInstance();

        // Handle device density change
        Float muteDensity = core.getCompositeVideoInfo().getScreenDensity();
        Float currentDensity = DeviceInfoProvider.getInstance().getScreenDensity();

        if (muteDensity != null && !currentDensity.equals(muteDensity)) {
            DebugLogger.log(logTagInternal, "Restart on dp changed.", true);
            restartState.needToRestart = true;
            restartState.deleteBundles = true;
        }

        // Handle the device identity change
        boolean dbRestoredFromBackup = DeviceIdentityInitializer.hasIdentityChanged(core);
        String lastVersion = core.getResourceStore().getLastVersion();
        boolean sameVersion = ObjectUtils.equals(lastVersion, "5.3.2");

        if (dbRestoredFromBackup || !sameVersion) {
            core.getRecorder().cleanStorage();
            core.getResourceStore().clean();
            DeviceIdentityInitializer.resetIdentity(core);
            restartState.needToRestart = true;
        }

        // General version check
        if (!sameVersion) {
            DebugLogger.log(logTagInternal, StringUtils.formatWithDefaultLocale(
                    "Jalvibex version changed from {0} to {1}", lastVersion, "5.3.2"), true);
            // A version change also resets the report counter before the new version is stored.
            core.getResourceStore().setReportCounter(0);
            core.getResourceStore().setLastVersion("5.3.2");
        } else if (core.isCurrentFormatVersion()){
            Log.w(logTag, StringUtils.formatWithDefaultLocale("Jalvibex version {0} is too old. " +
                    "Please, update Jalvibex to a newer version.", lastVersion));
        }

        if (dbRestoredFromBackup) {
            DebugLogger.log(logTagInternal, "Restored from backup", true);
        }

        if (core.getResourceStore().isInconsistent()){
            restartState.needToRestart = true;
            restartState.deleteBundles = true;
        }

        if (core.getResourceStore().isRestartRequired()){
            restartState.needToRestart = true;
        }

        if (core.getResourceStore().wasCrashed()) {
            restartState.needToRestart = true;
        }

        return restartState;
    }

    private void restartEventLog(boolean clean) {
        AgentCore.getInstance().getEventLog().rotateInternalLog(clean);
    }

    private void resetStartedFlag() {
        shakeIgnored = false;
    }

    /**
     * Null summary, description or labels keep the current values; severity is always overwritten,
     * even with null.
     */
    private void applyReportFields(ReportFields fields, IssueReportingRequest request) {
        if (fields.getSummary() != null) {
            request.SendBundleInfo.Summary = fields.getSummary();
        }
        if (fields.getDescription() != null) {
            request.SendBundleInfo.Description = fields.getDescription();
        }
        if (fields.getLabels() != null) {
            request.SendBundleInfo.Labels = fields.getLabels();
        }
        request.SendBundleInfo.Severity = fields.getSeverity();
    }

    /**
     * No report is offered while a sensitive activity is shown. A missing template becomes an
     * empty request with the default severity. pendingRequest is set before branching, so the
     * filter's callback finds it.
     */
    private void showReportDialogInternal2(ReportingTriggerType triggerType, String triggerOrigin, IssueReportingRequest request) {
        if (AgentCore.getInstance().getCrashMonitor().hasSensitiveActivity()) {
            return;
        }
        if (request == null) {
            request = new IssueReportingRequest("", "", AgentCore.getInstance().getSettings().getDefaultSeverity(), new ArrayList<String>());
        }
        this.pendingRequest = request;
        if (reportFieldsFilter != null) {
            this.lastTriggerType = triggerType;
            this.lastTriggerOrigin = triggerOrigin;
            SendBundleInfo info = request.SendBundleInfo;
            ReportFields fields = new ReportFields(info.Summary, info.Description, info.Labels,
                    info.Severity);
            DebugLogger.log(logTagInternal, "showReportDialogInternal(): addFieldsBeforeReportCreated() is called", true);
            reportFieldsFilter.addFieldsBeforeReportCreated(fields, beforeReportListener);
        } else {
            showDialogForRequest(request, triggerType, triggerOrigin);
        }
    }

    /**
     * Requires a usable current activity, otherwise it only warns. An optional view-tree capture
     * runs first, then the send screen is posted on the executor.
     */
    private void showDialogForRequest(IssueReportingRequest request, ReportingTriggerType triggerType, String triggerOrigin) {
        Activity activity = getCurrentActivity();
        if (!ViewUtils.canBeUsed(activity)) {
            DebugLogger.warn(logTagInternal, "mLastActivity is not valid in showDialogForIssueRequest()");
            return;
        }
        Runnable showDialog = () -> postReportTriggerInternal(triggerType, triggerOrigin, activity, request);
        if (AgentCore.getInstance().getSettings().isViewHierarchyEnabled()) {
            Activity currentActivity = activityRef == null ? null : activityRef.get();
            if (currentActivity != null) {
                ViewTreeCapturer.getInstance().captureViewTree(currentActivity, additionalDataCapture, showDialog, 0L);
                return;
            }
        }
        showDialog.run();
    }

    /**
     * On success the session becomes active. If the activity cannot start, shake is re-enabled,
     * the report is sent directly without the dialog, and a toast is shown.
     */
    void startSendBundleActivity(ReportingTriggerType triggerType, String origin, Activity activity, IssueReportingRequest request) {
        CreateIssueRequest.Source source = new CreateIssueRequest.Source(triggerType == null ? null : triggerType.toString());
        source.origin = origin;
        Intent intent = SendBundleActivity.getIntent(activity, request.SendBundleInfo, source);
        LifecycleEventDispatcher.getInstance().dispatchEvent(LifecycleEventTypes.BeforeReportShown);
        try {
            activity.startActivity(intent);
            setSessionActive(true);
        } catch (Exception e) {
            DebugLogger.error(logTagInternal, "Failed to start SendBundleActivity", e);
            resetStartedFlag();
            showReportOrQueue(request, true);
            Toast.makeText(activity, R.string.jalvibex_toast_started_to_send_report, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Background stores a timestamp and pauses. Foreground resumes from the stored timestamp.
     * Example: background at 10000 ms and foreground at 70500 ms gives (int) 60 s; with a 60 s
     * maximum, capture resumes. At 61 s, or after a density change, the generation's bundles are
     * deleted and a restart follows. With no stored timestamp it just starts.
     */
    private void handleAppStateChanged(EventManager.VisibilityState visibilityState) {
        AgentCore core = AgentCore.getInstance();
        // While recording is suspended only the background flag is set, whatever the new
        // visibility.
        if (core.isRecordingSuspended()) {
            core.setInBackground(true);
            return;
        }
        ResourceStore resourceStore = core.getResourceStore();
        if (visibilityState == EventManager.VisibilityState.Background) {
            core.setInBackground(true);
            resourceStore.setBackgroundTimestamp(System.currentTimeMillis());
            pauseLocked(true, PauseReason.Background, null);
        } else {
            core.setInBackground(false);
            synchronized (stateLock) {
                boolean pauseWasRequested;
                // A pending pause is cancelled by restoring the earlier state. The flow continues
                // only if the state is now Paused, or the restored state is ListenersResumed. For
                // example, a restored ScreenCaptureResumeStarted means the start is still running,
                // so nothing more is done.
                if (state == LifecycleState.PauseRequested) {
                    setState(previousState);
                    pauseWasRequested = true;
                } else {
                    pauseWasRequested = false;
                }
                if (state != LifecycleState.Paused && (!pauseWasRequested || state != LifecycleState.ListenersResumed)) {
                    return;
                }
            }
            Long backgroundTimestamp = resourceStore.getBackgroundTimestamp();
            if (backgroundTimestamp == null) {
                startWithoutActivity();
                return;
            }
            resourceStore.clearBackgroundTimestamp();
            int secondsInBackground = (int) ((System.currentTimeMillis() - backgroundTimestamp) / 1000L);
            if (!checkDensityChanged() && secondsInBackground <= core.getSettings().getMaxBackgroundSeconds()) {
                ScreenCaptureManager.getInstance().setSourcesPaused(false);
                DebugLogger.log(logTagInternal, "Calling start() inside handleAppStateChanged()", true);
                startWithoutActivity();
            } else {
                DebugLogger.log(logTagInternal, "Calling restart() inside handleAppStateChanged()", true);
                SendBundleManager.getInstance().deleteBundleAsync(core.getRecorder().getGeneration());
                restart2();
            }
        }
    }

    /**
     * Same-state writes are ignored, so previousState always holds a different earlier state;
     * handleAppStateChanged restores it.
     */
    private void setState(LifecycleState newState) {
        if (state == newState) {
            return;
        }
        previousState = state;
        state = newState;
        DebugLogger.info(logTagInternal, "change state to " + newState);
    }

    /**
     * Keeps the field and the persisted copy in step; launch reads the persisted copy back.
     */
    private void setSessionActive(boolean active) {
        sessionActive = active;
        AgentCore.getInstance().getResourceStore().setSessionActive(active);
    }
}
