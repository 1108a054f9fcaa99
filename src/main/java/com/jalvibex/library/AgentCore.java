/*
 * Holds the agent's configuration and session state in one process-wide instance from getInstance.
 * init copies the caller's options, then builds report settings and video configuration from them
 * through typed getters. Those getters lock options and fall back to a default on a missing or
 * mistyped key. The session name and attributes are buffered in memory until a ResourceStore
 * exists, and flushPending then writes them through. Video capability is worked out on demand from
 * options, the recording flag, disk level and device traits, and buildEnvironment snapshots
 * device, app and SDK data. Methods that read settings or resourceStore expect init to have run.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Debug;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.data.JalvibexEnvironmentTestSettings;
import com.jalvibex.library.data.JalvibexState;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.data.VideoMode;
import com.jalvibex.library.data.VideoQuality;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.screencapture.ScreenCaptureManager;
import com.jalvibex.library.screencapture.ScreenCaptureRequestPermissionsActivity;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serverapi.data.Environment;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.serverapi.data.network.NetworkStatus;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor is private, so instances come only from getInstance, which creates one on first
 * use and returns it thereafter.
 */
@SuppressWarnings("SpellCheckingInspection")
public class AgentCore {
    private static AgentCore instance;
    private static final String TAG = "s";
    /**
     * Raw options from init, replaced as a whole on each call. Every typed getter and the wrapper
     * lookups lock on this map, so those reads never see a half-copied map while init is filling
     * it.
     */
    private final HashMap<String, Object> options = new HashMap<>();

    /**
     * Created on the first init only. Later init calls reuse it, while lifecycleTracker is
     * initialized with it again each time.
     */
    private volatile CaptureStorage recorder;
    private final WebViewInjector contextProvider = new WebViewInjector();
    private final FeedbackManager lifecycleTracker = new FeedbackManager();
    /**
     * Shared with stateTracker, which is built from this same object.
     */
    public final JalvibexState state = new JalvibexState();
    /**
     * init sets this true at once in service mode; otherwise it is left to callers of setReady.
     */
    private volatile boolean ready = false;
    /**
     * True when the build uuid passed to init is in the stored list of uploaded sessions, or after
     * markCurrentSessionUploaded.
     */
    private volatile boolean uploaded;
    /**
     * Both executors have one core thread, so tasks given to one of them run one at a time.
     */
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    private final ScheduledThreadPoolExecutor backgroundExecutor = new ScheduledThreadPoolExecutor(1);
    /**
     * Build uuid from init. It is the key recorded in, and checked against, the uploaded-session
     * list.
     */
    private volatile String uuid;
    private volatile String sessionUuid = null;
    private volatile SystemInfoCollector dataProvider;
    private volatile boolean inBackground;

    /**
     * Unmodifiable list, filled once in the static block below.
     */
    public static final List<Class<? extends Activity>> activityClasses;
    private final CrashReporter traceCollector = new CrashReporter();
    private volatile JalvibexSettings settings;

    /**
     * recording and triggerFlag are set together by setRecordingFlags. While recording is false,
     * getEffectiveVideoMode always reports None.
     */
    private volatile boolean recording;
    private volatile boolean triggerFlag;

    private volatile String networkStatusName;

    private final NotificationHelper customData = new NotificationHelper();

    private final EventManager eventLog = new EventManager();


    /**
     * When it carries a DiskMemoryLevel, refreshDiskMemoryLevel uses that in place of the measured
     * level.
     */
    private volatile JalvibexEnvironmentTestSettings testSettings;
    /**
     * Null until the first refresh; addEnvironmentTraces triggers one lazily.
     */
    private volatile DiskMemoryLevel diskMemoryLevel;

    /**
     * When set, buildEnvironment reports these as the SDK options in place of a copy of options.
     */
    private volatile LaunchOptions launchOptions;

    /**
     * Public and mutable. getEffectiveVideoMode drops V3 when the OS SDK level is below it, e.g.
     * 23 < 24.
     */
    public static int minV3SdkLevel = 24;
    private final SecureViewManager stateTracker = new SecureViewManager(this.state);

    static {
        // Activity classes from the library's own packages, wrapped so the list cannot be changed
        // after class load.
        activityClasses = Collections.unmodifiableList(Arrays.asList(
                SendBundleActivity.class,
                EditScreenshotActivity.class,
                ScreenCaptureRequestPermissionsActivity.class,
                FeedbackActivity.class
        ));
    }

    private AgentCore() {
    }

    public SecureViewManager getStateTracker() {
        return this.stateTracker;
    }


    public ActivityStateProvider getCrashMonitor() {
        return this.monitor;
    }

    public void setActivityStateProvider(ActivityStateProvider monitor) {
        this.monitor = monitor;
    }

    public CoreComponent getCoreComponent() {
        return this.coreComponent;
    }

    public void setCoreComponent(CoreComponent coreComponent) {
        this.coreComponent = coreComponent;
    }

    public ScheduledThreadPoolExecutor getExecutor() {
        return this.executor;
    }

    public ScheduledThreadPoolExecutor getBackgroundExecutor() {
        return this.backgroundExecutor;
    }

    /**
     * Lazily creates the single instance. The method itself is synchronized, so concurrent first
     * calls cannot create two.
     */
    public static synchronized AgentCore getInstance() {
        if (instance == null) {
            synchronized (AgentCore.class) {
                if (instance == null) {
                    instance = new AgentCore();
                }
            }
        }
        return instance;
    }


    /**
     * Null until the first init. getCurrentName, setCurrentName, setAttribute and getAttribute
     * treat null as the signal to buffer values in memory instead.
     */
    private volatile ResourceStore resourceStore;

    private volatile long timestamp;

    public interface StateListener {
    }

    public CaptureStorage getRecorder() {
        return this.recorder;
    }

    public TouchOverlayMonitor getListener() {
        return this.listener;
    }

    public void setListener(TouchOverlayMonitor listener) {
        this.listener = listener;
    }

    public EventListener getAttributeListener() {
        return this.attributeListener;
    }

    public VideoConfig getVideoRecorder() {
        return videoRecorder;
    }

    public WebViewInjector getContextProvider() {
        return contextProvider;
    }

    public ResourceStore getResourceStore() {
        return resourceStore;
    }

    /**
     * The holder is made on the first call and never replaced. The wrapper type found then, even
     * null, is returned for the life of the instance, whatever later init calls set.
     */
    public String getSessionKey() {
        if (cachedSessionKey == null)
            this.cachedSessionKey = new ValueHolder<>(getWrapperType());
        return cachedSessionKey.value;
    }

    /**
     * Why video is unavailable. It is set by initializeNoVideoReason during init and adjusted by
     * onServiceModeChanged.
     */
    private volatile NoVideoReason noVideoReason;
    private volatile VideoConfig videoRecorder;
    private volatile boolean serviceMode;
    private final JalvibexAppearance appearance = new JalvibexAppearance();
    private volatile ActivityStateProvider monitor;
    private CoreComponent coreComponent;
    private volatile TouchOverlayMonitor listener;
    private volatile boolean paused;
    private volatile PersistentCompositeVideoInfo compositeVideoInfo;
    /**
     * Attributes set while resourceStore is null, which flushPending replays into the store. A
     * null value removes the key, so this map never holds null values.
     */
    private final HashMap<String, Object> pendingAttributes = new HashMap<>();

    /**
     * Returns the default when the map is null, the key is absent or the value is not a Boolean;
     * e.g. the string "true" gives the default.
     */
    public static Boolean getBooleanFromMap(Map<String, Object> map, String name, Boolean defaultBooleanSetting) {
        if (map == null)
            return defaultBooleanSetting;

        if (!map.containsKey(name))
            return defaultBooleanSetting;
        else {
            if (map.get(name) instanceof Boolean)
                return ((Boolean) map.get(name));
        }

        return defaultBooleanSetting;
    }

    /**
     * Only "network" events are handled. Their value is cast to String and stored as
     * networkStatusName, which getNetworkStatus later resolves.
     */
    private final EventListener attributeListener = new EventListener() {
        @Override
        public void onEvent(String name, Object value) {
            if ("network".equals(name))
                setNetworkStatusName(AgentCore.this, (String) value);
        }
    };

    /**
     * Session name set while resourceStore is null; flushPending moves it into the store.
     */
    private String pendingName = null;

    /**
     * In service mode the shake, notification-bar and screenshot triggers are all off, whatever
     * the options say. Otherwise shake and notification-bar default on and screenshot defaults
     * off.
     */
    private boolean shouldShakeToReport(boolean serviceMode) {
        return !serviceMode && getBooleanOption("ShakeToReport", true);
    }

    private boolean shouldNotifyBarTrigger(boolean serviceMode) {
        return !serviceMode && getBooleanOption("NotificationBarTrigger", true);
    }

    private boolean shouldTriggerOnScreenshot(boolean serviceMode) {
        return !serviceMode && getBooleanOption("ScreenshotToTrigger", false);
    }

    /**
     * Reads options.wrapper_info.type under the options lock. It returns null when wrapper_info is
     * missing or not a Map, or when its type is not a String.
     */
    private String getWrapperType() {
        synchronized (options) {
            if (!options.containsKey("wrapper_info") ||
                    !(options.get("wrapper_info") instanceof Map))
                return null;

            Map wrapperInfo = (Map) options.get("wrapper_info");
            if (wrapperInfo.get("type") instanceof String)
                return (String) (wrapperInfo.get("type"));
        }
        return null;
    }

    /**
     * Only the lookup is locked. The returned Map is the stored object itself, not a copy.
     */
    private Map getWrapperInfo() {
        Object wrapperInfo;
        synchronized (options) {
            wrapperInfo = options.get("wrapper_info");
        }
        if (wrapperInfo instanceof Map) {
            return ((Map) wrapperInfo);
        }

        return null;
    }

    /**
     * Picks the first cause that applies, in this order: video disabled, no usable video mode,
     * service mode, otherwise not yet recording. unsupportedDeviceForVideo2 goes through
     * getEffectiveVideoMode, which returns None while the recording flag is clear. So whether
     * setRecordingFlags ran before init changes which reason is stored.
     */
    private void initializeNoVideoReason() {
        if (!isVideoEnabled2()) {
            DebugLogger.log(TAG, "initializeNoVideoReason: !isVideoEnabled()", true);
            setNoVideoReason(NoVideoReason.SdkDisabled);
        } else if (unsupportedDeviceForVideo2()) {
            DebugLogger.log(TAG, "initializeNoVideoReason: unsupportedDeviceForVideo()", true);
            setNoVideoReason(NoVideoReason.UnsupportedDevice);
        } else if (serviceMode) {
            DebugLogger.log(TAG, "initializeNoVideoReason: mServiceMode", true);
            setNoVideoReason(NoVideoReason.LaunchedFromService);
        } else {
            DebugLogger.log(TAG, "initializeNoVideoReason: RecordingNotStarted", true);
            // We'll be able to record video later, update for now
            setNoVideoReason(NoVideoReason.RecordingNotStarted);
        }
    }

    /**
     * Builds videoRecorder from options. It then derives the no-video reason from it and gives it
     * the frame size and paddings from DeviceInfoProvider.
     */
    private void configureVideo() {
        int videoDuration = getIntOption("MaxRecordingTime", 60);
        // A missing, mistyped or non-positive MaxRecordingTime becomes 60 before the clamp to
        // bounds 1 and 600; e.g. -5 gives 60.
        int maxRecordingTime = ComparisonUtils.clamp((videoDuration > 0 ? videoDuration : 60), 1, 600);

        // Both are read as nullable, so an absent ExtendedVideoMode stays null while VideoEnabled
        // falls back to true.
        Boolean extendedVideoMode = getNullableBooleanOption("ExtendedVideoMode", null);
        Boolean videoEnabled = getNullableBooleanOption("VideoEnabled", true);

        VideoMode videoModeOption = getVideoModeOption("VideoMode", null);
        InternalVideoMode videoMode = InternalVideoMode.getByVideoMode(videoModeOption);
        // VideoEnabled=false forces None, whatever VideoMode says. ExtendedVideoMode=true selects
        // V2 only when no VideoMode could be resolved, which happens when VideoMode is missing or
        // invalid, since it is read with no default.
        if (videoEnabled != null && !videoEnabled) {
            videoMode = InternalVideoMode.None;
        } else if (videoModeOption == null && extendedVideoMode != null && extendedVideoMode) {
            videoMode = InternalVideoMode.V2;
        }

        // Reached when no override applied and the mode lookup gave null; V1 is then the default.
        if (videoMode == null) {
            videoMode = InternalVideoMode.V1;
        }

        // Accepts a VideoQuality or its ordinal as an Integer; anything else gives Default.
        VideoQuality videoQuality = getVideoQualityOption("VideoQuality", VideoQuality.Default);

        // The output mode comes from FallbackVideoMode, default None. getEffectiveVideoMode
        // switches to it only when a V3 input mode is ruled out by SDK level or device.
        this.videoRecorder = new VideoConfig.VideoConfigBuilder().setFormat("jalvibexVideo")
                .setFrameRate(30)
                .setFrameRateSpec(getFrameRateOption("FrameRate", FrameRate.High))
                .setBitRate(10)
                .setWidth(10)
                .setHeight(maxRecordingTime)
                .setKeyFrameInterval(1000)
                .setCodec(VideoConfig.VideoCodec.H264)
                .setSource(VideoSource.Mixed)
                .setInputMode(videoMode)
                .setQuality(videoQuality)
                .setOutputMode(InternalVideoMode.getByVideoMode(getVideoModeOption("FallbackVideoMode", VideoMode.None)))
                .setScale(getFloatOption("VideoScale", 1.0f))
                .build();


        // Must follow the assignment above, because isVideoEnabled2 and getEffectiveVideoMode both
        // read videoRecorder.
        initializeNoVideoReason();

        // Quality is passed to DeviceInfoProvider before the frame size and paddings are read back
        // from it.
        DeviceInfoProvider.getInstance().setVideoQuality(videoQuality);
        IntSize frameSize = DeviceInfoProvider.getInstance().getFrameSize();
        this.videoRecorder.setSizeAndPadding(frameSize, DeviceInfoProvider.getInstance().getHorizontalPadding(), DeviceInfoProvider.getInstance().getVerticalPadding());
    }

    /**
     * Report settings come from options, with fixed retry and background limits. The three trigger
     * flags depend on serviceMode, so init sets serviceMode before calling this.
     */
    private void initReportSettings() {
        this.settings = new JalvibexSettings.SettingsBuilder()
                .setSendRetryLimit(100)
                .setFormBundleRetryLimit(10)
                .setMaxBackgroundSeconds(60)
                .setShakeToReport(shouldShakeToReport(this.serviceMode))
                .setScreenshotToTrigger(shouldTriggerOnScreenshot(this.serviceMode))
                .setNotificationBarTrigger(shouldNotifyBarTrigger(this.serviceMode))
                .setCrashReport(getBooleanOption("CrashReport", true))
                .setNdkCrashReport(getBooleanOption("NdkCrashReport", false))
                .setLogLevel(getLogLevelOption("LogLevel", JalvibexLogLevel.Verbose))
                .setMonitorNetwork(getBooleanOption("MonitorNetwork", true))
                .setBodySizeLimit(getIntOption("bodySizeLimit", NetworkFilter.BUFFER_SIZE))
                .setMaxDataSize(getIntegerOption("MaxDataSize", 50))
                .setWifiOnlyUpload(getNullableBooleanOption("WifiOnlyUpload", false))
                .setReportPrioritySelector(getNullableBooleanOption("JalvibexReportPrioritySelector", false))
                .setDefaultBugPriority(getSeverityOption("JalvibexDefaultBugPriority", IssueSeverity.High))
                .setDefaultCrashPriority(getSeverityOption("JalvibexDefaultCrashPriority", IssueSeverity.Blocker))
                .setCaptureLogs(getNullableBooleanOption("CaptureLogs", true))
                .setOverrideEnabled(getNullableBooleanOption("ScreenshotEnabled", null))
                .setViewHierarchyEnabled(getNullableBooleanOption("ViewHierarchyEnabled", true))
                .setRecordHttpBodyWithoutType(getBooleanOption("RecordHttpBodyWithoutType", false))
                .setCaptureDeviceAndNetworkNames(getBooleanOption("CaptureDeviceAndNetworkNames", true))
                .setAnrEnabled(getBooleanOption("HandleAnr", false))
                .setAnrIgnoreDebugger(getBooleanOption("AnrIgnoreDebugger", false))
                .setRememberUserDecisionForScreenCapture(getNullableBooleanOption("RememberUserDecisionForScreenCapture", false))
                .setReportSummaryRequired(getNullableBooleanOption("ReportSummaryRequired", false))
                .setReportDescriptionRequired(getNullableBooleanOption("ReportDescriptionRequired", false))
                .setReportEmailRequired(getNullableBooleanOption("ReportEmailRequired", false))
                .setReportLabelsEnabled(getNullableBooleanOption("ReportLabelsEnabled", false))
                .setReportLabelsRequired(getNullableBooleanOption("ReportLabelsRequired", false))
                .setSkipFramesOnScroll(getNullableBooleanOption("SkipFramesOnScroll", false))
                .build();
    }

    /**
     * Call order matters. Options come first, since every later step reads them, and serviceMode
     * precedes initReportSettings. resourceStore must precede the uploaded check, recorder and
     * compositeVideoInfo, and recorder must precede lifecycleTracker. Repeat calls keep the
     * existing resourceStore and recorder but rebuild settings, video config and
     * compositeVideoInfo.
     */
    public void init(Application application, HashMap<String, Object> opts, String uuid) {
        synchronized (this.options) {
            // Options from an earlier init are dropped, so keys absent from opts return to their
            // defaults. A null opts leaves the map empty.
            this.options.clear();
            if (opts != null)
                this.options.putAll(opts);
        }

        this.uuid = uuid;

        // A missing or mistyped ServiceMode counts as false. With a non-null default the lookup
        // cannot return null, so unboxing here is sound.
        this.serviceMode = getNullableBooleanOption("ServiceMode", false);

        // In service mode the instance is marked ready immediately, before the rest of init runs.
        if (this.serviceMode)
            setReady(true);

        VideoMode videoMode = getVideoModeOption("VideoMode", null);
        // Only V4 takes its frame size from JalvibexUnityAdapter. Every other mode clears any size
        // left from an earlier init so DeviceInfoProvider works it out itself.
        if (videoMode == VideoMode.V4) {
            DeviceInfoProvider.getInstance().setFrameSize(new IntSize(JalvibexUnityAdapter.getFrameWidth(), JalvibexUnityAdapter.getFrameHeight()));
        } else {
            DeviceInfoProvider.getInstance().setFrameSize(null);
        }

        initReportSettings();

        // if we already have resource store that means init was already called
        if (this.resourceStore == null) {
            this.resourceStore = ResourceStore.create(application);
        }

        // Compares this build uuid against the store's uploaded-session list, so it needs
        // resourceStore from the step above.
        this.uploaded = isUploadedSession(uuid);

        if (this.recorder == null)
            this.recorder = new CaptureStorage(application, this.resourceStore);

        // Recreated over the current store on every init, unlike recorder.
        this.compositeVideoInfo = new PersistentCompositeVideoInfo(this.resourceStore);
        this.lifecycleTracker.initialize(this.recorder);
        configureVideo();

        DebugLogger.debugLogging = getNullableBooleanOption("debug", false);
    }

    /**
     * A null list counts as not uploaded.
     */
    private boolean isUploadedSession(String uuid) {

        List<String> uuids = this.resourceStore.getUploadedSessions();
        return (uuids != null) && (uuids.contains(uuid));

    }

    /**
     * Does nothing until init has provided a store and uuid. The uuid is appended only if absent,
     * so repeated calls store no duplicates, and the whole list is written back each time.
     */
    public void markCurrentSessionUploaded() {
        if (this.resourceStore != null && this.uuid != null) {
            List<String> uuids = this.resourceStore.getUploadedSessions();
            if (uuids == null)
                uuids = new ArrayList<>();

            if (!uuids.contains(this.uuid))
                uuids.add(this.uuid);

            this.resourceStore.setUploadedSessions(uuids);
            this.uploaded = true;
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean r) {
        ready = r;
    }

    /**
     * Returns null when capture isn't allowed. Otherwise it prefers the latest live frame, then
     * the stored screenshot for itemName, then the initial screenshot. An OutOfMemoryError while
     * loading gives null instead of propagating.
     */
    public Bitmap getScreenshot(String itemName) {
        if (!canRecordVideo())
            return null;

        Bitmap last = getLastFrame();
        if (last != null)
            return last;

        Bitmap result;

        try {
            result = this.getRecorder().loadScreenshot(itemName);
            if (result == null)
                result = this.getRecorder().loadInitialScreenshot();
        } catch (OutOfMemoryError e) {
            return null;
        }

        // A warning is logged only when both stored screenshots are missing.
        if (result == null)
            DebugLogger.warn(TAG, "Screenshot file does not exist and HaveScreenshot preference is true");

        return result;
    }

    /**
     * True when the store is open, the disk level is normal, and either the store is in
     * single-frame mode or canSendVideo allows video. A closed store therefore gives false.
     * Requires resourceStore to be set.
     */
    private boolean canRecordVideo() {
        return this.getResourceStore().isOpen() &&
                DiskMemoryLevel.isNormal(this.getDiskMemoryLevel()) &&
                ((this.getResourceStore().isSingleFrame() ? CaptureMode.SingleFrame : CaptureMode.Video) != CaptureMode.Video || this.canSendVideo());
    }

    /**
     * Before configureVideo builds videoRecorder, only the VideoEnabled option counts. Afterwards
     * the configured input mode must also have video.
     */
    private boolean isVideoEnabled2() {
        boolean videoEnabled = getBooleanOption("VideoEnabled", true);

        if (this.videoRecorder == null)
            return videoEnabled;

        return videoEnabled && videoRecorder.getInputMode().hasVideo();
    }

    /**
     * Treats any path that ends at None as unsupported, including not recording, low disk, and
     * modes ruled out by SDK level or device.
     */
    private boolean unsupportedDeviceForVideo2() {
        return getEffectiveVideoMode() == InternalVideoMode.None;
    }

    /**
     * Clears stored session data and buffered attributes. pendingName is kept, unlike in
     * clearPendingAttributes.
     */
    public void clearSession() {
        this.getResourceStore().clear();
        this.pendingAttributes.clear();
    }

    /**
     * Both objects are set only by init, so true means init ran at least once.
     */
    public boolean isInitialized() {
        return this.recorder != null && this.resourceStore != null;
    }

    // 99098 is the format version the current resource store is expected to report
    public boolean isCurrentFormatVersion() {
        ResourceStore store = this.resourceStore;
        if (store == null)
            return false;

        return this.resourceStore.getFormatVersion() == 99098;
    }

    public void emitCaptureState() {
        this.sendCaptureEvent(null);
    }

    /**
     * Ignored when the mode doesn't change. Turning service mode on replaces a reason that
     * isStable rejects with LaunchedFromService, and turning it off resets LaunchedFromService to
     * RecordingNotStarted. The shake and notification triggers are then recomputed, so settings
     * must exist, which means init must have run.
     */
    public void onServiceModeChanged(boolean enabled) {
        if (serviceMode == enabled)
            return;

        if (enabled && !(this.getNoVideoReason().isStable())) {
            setNoVideoReason(NoVideoReason.LaunchedFromService);
            DebugLogger.log(TAG, "onLaunchedFromServiceChanged(): NoVideoReason.LaunchedFromService", true);
        } else if (!enabled && this.getNoVideoReason() == NoVideoReason.LaunchedFromService) {
            setNoVideoReason(NoVideoReason.RecordingNotStarted);
            DebugLogger.log(TAG, "onLaunchedFromServiceChanged(): NoVideoReason.RecordingNotStarted", true);
        }
        serviceMode = enabled;
        settings.setNotificationBarTrigger(shouldNotifyBarTrigger(serviceMode));
        settings.setShakeToReport(shouldShakeToReport(serviceMode));


    }

    /**
     * Reads monitor without a null check, so setActivityStateProvider must have run first.
     * isCapturePaused is the variant that tolerates a missing monitor and also counts an active
     * screen capture.
     */
    public boolean isPausedOrMonitorPaused() {
        return this.paused || this.monitor.isSensitiveScreenVisible();
    }

    public boolean isPausedByUser() {
        return this.paused;
    }

    public boolean isServiceMode() {
        return serviceMode;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    /**
     * A capture trace is logged on every call, even when p equals the current state. Paused or
     * Resumed is dispatched only when the value actually changes.
     */
    public void setPaused(boolean p) {
        boolean pauseChanged = this.paused != p;
        this.paused = p;

        this.emitCaptureState();

        if (pauseChanged)
            LifecycleEventDispatcher
                    .getInstance()
                    .dispatchEvent((p ? LifecycleEventTypes.Paused : LifecycleEventTypes.Resumed));
    }

    public void setStateListener(StateListener listener) {
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * recording gates getEffectiveVideoMode; triggerFlag is only stored here for isTriggerFlagSet.
     */
    public void setRecordingFlags(boolean fromMain, boolean withTriggerButton) {
        recording = fromMain;
        triggerFlag = withTriggerButton;
    }

    public boolean isTriggerFlagSet() {
        return triggerFlag;
    }

    /**
     * Hands whether video is enabled to settings.resolveEnabled. settings were built with the
     * ScreenshotEnabled option, possibly null, as their override value. Needs init to have built
     * settings.
     */
    public boolean canSendVideo() {
        return settings.resolveEnabled(this.isVideoEnabled2());
    }

    /**
     * Returns false while no monitor is set. Otherwise, being paused by the user, a sensitive
     * screen, or an ongoing ScreenCaptureManager capture each count as paused.
     */
    public boolean isCapturePaused() {
        return this.monitor == null ? false : this.paused || this.monitor.isSensitiveScreenVisible() || ScreenCaptureManager.getInstance().isCapturing();
    }

    public String getBuildUuid() {
        return uuid;
    }

    public JalvibexAppearance getAppearance() {
        return appearance;
    }

    public void setTestSettings(JalvibexEnvironmentTestSettings testSettings) {
        this.testSettings = testSettings;
    }

    public void setLaunchOptions(LaunchOptions launchOptions) {
        this.launchOptions = launchOptions;
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    public void setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
    }

    /**
     * Read from options on each call. buildEnvironment leaves this key out of the options it
     * reports.
     */
    public String getCustomBuildUuid() {
        return getStringOption("CustomBuildUuid", null);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public CrashReporter getTraceCollector() {
        return traceCollector;
    }

    public EventManager getEventLog() {
        return eventLog;
    }

    public JalvibexSettings getSettings() {
        return settings;
    }

    public PersistentCompositeVideoInfo getCompositeVideoInfo() {
        return compositeVideoInfo;
    }

    public DiskMemoryLevel getDiskMemoryLevel() {
        return diskMemoryLevel;
    }

    /**
     * Reads settings, so it is only valid after init.
     */
    public boolean isSkipFramesOnScroll() {
        return this.settings.isSkipFramesOnScroll();
    }

    /**
     * Measures the disk level and stores it, logging a disk_memory_level trace, plus a warning for
     * Low or Critical, whenever it changes. A failed measurement keeps the previous level, and a
     * test-settings level replaces the measured one.
     */
    public void refreshDiskMemoryLevel(boolean forceFull) {
        DiskMemoryLevel diskMemoryLevel;

        try {
            diskMemoryLevel = DeviceInfoProvider.getInstance().getDiskMemoryLevel();
        } catch (Exception ignored) {
            diskMemoryLevel = this.diskMemoryLevel;
        }

        if (testSettings != null && testSettings.DiskMemoryLevel != null)
            diskMemoryLevel = testSettings.DiskMemoryLevel;

        // The new level is accepted when forced, when the stored level counts as normal, or when
        // the new level is not Normal. With a stored level that isNormal rejects, a measured
        // Normal is therefore ignored unless forceFull is true.
        if (forceFull || DiskMemoryLevel.isNormal(this.diskMemoryLevel) || diskMemoryLevel != DiskMemoryLevel.Normal) {
            // The trace and warnings fire only on an actual change, so a repeated level logs
            // nothing.
            if (this.diskMemoryLevel != diskMemoryLevel) {
                TraceEvent trace = new TraceEvent(System.currentTimeMillis());
                trace.value = diskMemoryLevel.toString();
                this.getEventLog().addSystemTrace("disk_memory_level", trace);

                if (diskMemoryLevel == DiskMemoryLevel.Low) {
                    Log.w(JalvibexInternal.logTag, "Running low on disk memory, disabling video and logs.");
                } else if (diskMemoryLevel == DiskMemoryLevel.Critical) {
                    Log.w(JalvibexInternal.logTag, "We completely run out of disk space.");
                }
            }

            this.diskMemoryLevel = diskMemoryLevel;
        }
    }

    /**
     * On first use it refreshes without forcing so the map can get a level. If the level is still
     * null afterwards, no entry is added.
     */
    public void addEnvironmentTraces(HashMap<String, TraceEvent> environmentTraces) {
        if (this.diskMemoryLevel == null)
            this.refreshDiskMemoryLevel(false);

        if (this.diskMemoryLevel != null) {
            TraceEvent diskMemoryLevelTrace = new TraceEvent(System.currentTimeMillis());
            diskMemoryLevelTrace.value = this.diskMemoryLevel.toString();
            environmentTraces.put("disk_memory_level", diskMemoryLevelTrace);
        }
    }

    /**
     * Falls back to the buffered name until init creates the store.
     */
    public String getCurrentName() {
        ResourceStore store = this.getResourceStore();
        if (store == null)
            return pendingName;

        return store.getName();
    }

    /**
     * Buffers the name while there is no store; flushPending later passes it through here to the
     * store.
     */
    public void setCurrentName(String newName) {
        ResourceStore store = this.getResourceStore();
        if (store == null) {
            this.pendingName = newName;
        } else {
            store.setName(newName);
        }

    }

    /**
     * Null or empty names are ignored, and a null value removes the key. Without a store the
     * change is buffered in pendingAttributes. With a store, the value is converted to JSON,
     * checked against the size limits and saved.
     */
    public void setAttribute(String name, Object value) {
        if (StringUtils.isNullOrEmpty(name)) {
            return;
        }
        ResourceStore store = this.getResourceStore();
        if (store == null) {
            if (value == null)
                this.pendingAttributes.remove(name);
            else
                this.pendingAttributes.put(name, value);
            return;
        }

        // A missing attributes object starts empty, so the first attribute creates it.
        JSONObject attributes = store.getAttributes();
        if (attributes == null)
            attributes = new JSONObject();

        try {
            if (value == null) {
                attributes.remove(name);
            } else {
                Object jsonValue = JsonUtils.toJsonValue(value);
                attributes.put(name, jsonValue);

                // Returning here skips saveAttributes, so an oversized value is not persisted by
                // this call.
                if (!this.isAttributeSizeValid(attributes, name, jsonValue)) {
                    return;
                }
            }
        } catch (JSONException e) {
            DebugLogger.log(TAG, "Failed to update attributes json", e);
        }
        store.saveAttributes(attributes);
    }

    /**
     * Before init, reads the buffered value; afterwards, the stored JSON value. A missing name or
     * a JSON read error gives null.
     */
    public Object getAttribute(String name) {
        if (StringUtils.isNullOrEmpty(name)) {
            return null;
        }

        ResourceStore store = this.getResourceStore();
        if (store == null) {
            return this.pendingAttributes.get(name);
        }

        JSONObject attributes = store.getAttributes();
        if (attributes == null)
            attributes = new JSONObject();

        if (!attributes.has(name))
            return null;

        try {
            return attributes.get(name);
        } catch (JSONException ignored) {
        }
        return null;
    }

    /**
     * Call once a store exists. It replays the buffered name and attributes through setCurrentName
     * and setAttribute, then empties the buffer.
     */
    public void flushPending() {
        if (!StringUtils.isNullOrEmpty(this.pendingName)) {
            this.setCurrentName(this.pendingName);
            this.pendingName = null;
        }

        // Replayed attributes go through the same size checks as direct calls, so oversized ones
        // are not saved.
        for (Map.Entry<String, Object> entry : this.pendingAttributes.entrySet()) {
            this.setAttribute(entry.getKey(), entry.getValue());
        }
        this.pendingAttributes.clear();
    }

    /**
     * Drops buffered values without writing them anywhere.
     */
    public void clearPendingAttributes() {
        this.pendingName = null;
        this.pendingAttributes.clear();
    }

    /**
     * Records a capture trace at the given time, or now when null, with Paused or Active taken
     * from isCapturePaused.
     */
    public void sendCaptureEvent(Long timestamp) {
        if (timestamp == null)
            timestamp = System.currentTimeMillis();


        TraceEvent trace = new TraceEvent(timestamp).withValue(this.isCapturePaused() ? EventManager.PauseState.Paused.toString() : EventManager.PauseState.Active.toString());
        this.eventLog.addSystemTrace("capture", trace);

    }

    public FeedbackManager getLifecycleTracker() {
        return this.lifecycleTracker;
    }

    public SystemInfoCollector getDataProvider() {
        return this.dataProvider;
    }

    public void setDataProvider(SystemInfoCollector dataProvider) {
        this.dataProvider = dataProvider;
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    /**
     * In service mode nothing is recorded, so app state changes do not pause or resume capture.
     */
    public boolean isRecordingSuspended() {
        return this.serviceMode;
    }

    public NoVideoReason getNoVideoReason() {
        return noVideoReason;
    }

    public void setNoVideoReason(NoVideoReason reason) {
        noVideoReason = reason;
    }

    /**
     * Builds a report snapshot from DeviceInfoProvider, the Build constants, the context's app
     * info, and this instance's settings, store and options. Needs init to have run, since
     * settings and resourceStore are read without null checks.
     */
    public Environment buildEnvironment(final Context context) {
        JalvibexSettings networkConfig = AgentCore
                .getInstance()
                .getSettings();

        DisplayMetrics metrics = context
                .getResources()
                .getDisplayMetrics();

        final String deviceLocale =
                Locale.getDefault().toString();

        DeviceInfoProvider deviceInfo = DeviceInfoProvider.getInstance();

        final Environment env = new Environment();
        env.platform = new Environment.Platform();
        env.platform.type = "android";
        env.platform.version = String.valueOf(Build.VERSION.SDK_INT);
        env.platform.release_name = Build.VERSION.RELEASE;
        // PREVIEW_SDK_INT is non-zero only on preview builds. There the version becomes e.g.
        // "Preview 1", and the release name takes the display or codename string where the SDK
        // level provides one.
        if (Build.VERSION.PREVIEW_SDK_INT != 0) {
            // a preview OS
            env.platform.version = "Preview " + Build.VERSION.PREVIEW_SDK_INT;
            // RELEASE_OR_PREVIEW_DISPLAY exists from Android 13 and RELEASE_OR_CODENAME from
            // Android 11; below 11 the plain RELEASE stays.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (!TextUtils.isEmpty(Build.VERSION.RELEASE_OR_PREVIEW_DISPLAY)) {
                    env.platform.release_name = Build.VERSION.RELEASE_OR_PREVIEW_DISPLAY;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (!TextUtils.isEmpty(Build.VERSION.RELEASE_OR_CODENAME)) {
                    env.platform.release_name = Build.VERSION.RELEASE_OR_CODENAME;
                }
            }
        }
        env.platform.disk_free = DeviceInfoProvider.getInstance().getDiskFree();
        env.platform.disk_total = DeviceInfoProvider.getInstance().getDiskTotal();
        // Wear devices skip the SD card figures here, and the battery, charging and network type
        // below.
        if (!DeviceClass.isWearDevice()) {
            env.platform.sd_card_free = DeviceInfoProvider.getInstance().getSdCardFree();
            env.platform.sd_card_total = DeviceInfoProvider.getInstance().getSdCardTotal();
        }

        env.platform.supported_abis = DeviceInfoProvider.getSupportedAbis();

        env.platform.mem = new Environment.Memory();
        int memTotal = DeviceInfoProvider.getInstance().getMemTotal();
        // A total of 0 leaves both system memory fields unset, so free memory is reported only
        // alongside a total.
        if (memTotal != 0) {
            env.platform.mem.system_total = memTotal;
            env.platform.mem.system_free = DeviceInfoProvider.getInstance().getMemFree();
        }
        env.platform.mem.app_total = DeviceInfoProvider.getInstance().getAppMemTotal();
        env.platform.locale = deviceLocale;

        env.platform.locale_extended_info = new Environment.LocaleExtendedInfo();
        env.platform.locale_extended_info.chosen_locales = DeviceInfoProvider.getChosenLocales();
        env.platform.locale_extended_info.display_locale = Locale.getDefault(Locale.Category.DISPLAY).toString();
        env.platform.locale_extended_info.format_locale = Locale.getDefault(Locale.Category.FORMAT).toString();

        env.platform.jailbreak = deviceInfo.isJailbroken();

        env.app = new Environment.App();
        env.app.package_id = context.getApplicationContext().getPackageName();
        env.app.version = DeviceInfoProvider.getInstance().getAppVersion();
        env.app.build = String.valueOf(DeviceInfoProvider.getInstance().getAppBuildNumber());
        env.app.androidSdk = new Environment.AndroidSdk();
        env.app.androidSdk.target_sdk_version = context.getApplicationInfo().targetSdkVersion;
        env.app.androidSdk.min_sdk_version = context.getApplicationInfo().minSdkVersion;
        env.app.installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        // FLAG_DEBUGGABLE is a bit in ApplicationInfo.flags, so it is tested with a mask.
        env.app.debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        env.app.debugger_attached = Debug.isDebuggerConnected();
        env.app.debug = AppBuildConfigHelper.isDebug(context);
        env.app.build_type = AppBuildConfigHelper.getBuildType(context);
        env.app.build_flavor = AppBuildConfigHelper.getFlavor(context);
        env.app.locale = deviceLocale;
        env.app.instant = DeviceClass.isInstantApp();
        env.app.mdm_config = DeviceInfoProvider.getMdmConfig();

        env.hardware = new Environment.Hardware();
        env.hardware.model = Build.MODEL;
        env.hardware.manufacturer = Build.MANUFACTURER;
        if (!DeviceClass.isWearDevice()) {
            env.hardware.battery = DeviceInfoProvider.getInstance().getBatteryLevel();
            env.hardware.charging = DeviceInfoProvider.getInstance().isCharging();
            env.hardware.network = DeviceInfoProvider.getInstance().getNetworkType();
        }
        env.hardware.carrier = DeviceInfoProvider.getInstance().getCarrierName();
        // When CaptureDeviceAndNetworkNames is off, the carrier and network names pass through
        // NetworkRedactor, and the device name below becomes "<redacted>".
        if (!networkConfig.isCaptureDeviceAndNetworkNames()) {
            env.hardware.carrier = NetworkRedactor.redact(env.hardware.carrier);
            env.hardware.network = NetworkRedactor.redact(env.hardware.network);
        }
        env.hardware.android_id = DeviceInfoProvider.getAndroidId();
        env.hardware.device_id = getResourceStore().getDeviceId();
        env.hardware.device_id2 = this.getResourceStore().getDeviceId2();
        env.hardware.device_id3 = getResourceStore().getDeviceId3();
        env.hardware.screen = new Environment.Screen();
        env.hardware.screen.width = DeviceInfoProvider.getInstance().getDisplaySize().x;
        env.hardware.screen.height = DeviceInfoProvider.getInstance().getDisplaySize().y;
        env.hardware.screen.scale = DeviceInfoProvider.getInstance().getScreenScale();
        env.hardware.screen.density = DeviceInfoProvider.getInstance().getScreenDensity();
        env.hardware.screen.density_dpi = DeviceInfoProvider.getInstance().getScreenDensityDpi();
        env.hardware.screen.xdpi = metrics.xdpi;
        env.hardware.screen.ydpi = metrics.ydpi;
        env.hardware.screen.density_dpi_name = DeviceInfoProvider.getDensityDpiName(metrics);
        env.hardware.screen.scaled_density = metrics.scaledDensity;

        if (networkConfig.isCaptureDeviceAndNetworkNames()) {
            env.hardware.name = DeviceInfoProvider.getInstance().getDeviceName();
        } else {
            env.hardware.name = "<redacted>";
        }
        env.hardware.gpu = DeviceInfoProvider.getInstance().getGpuName();

        env.sdk = new Environment.Sdk();
        env.sdk.version = "5.3.2";
        env.sdk.build = "71aec119";

        // Launch options take precedence. Otherwise a copy of options is reported with
        // CustomBuildUuid removed, made under the lock so a concurrent init cannot alter it
        // midway.
        if (launchOptions != null) {
            env.sdk.options = launchOptions;
        } else {
            synchronized (this.options) {
                HashMap<String, Object> opts = new HashMap<>(this.options);
                opts.remove("CustomBuildUuid");
                env.sdk.options = opts;
            }
        }

        return env;
    }

    /**
     * Derives a type 3 (MD5-based) name UUID from key, app version and build number joined by '|',
     * e.g. "k|1.2|34". The same inputs always give the same session uuid. getBytes uses the
     * platform default charset.
     */
    public void generateSessionUuid(String key) {

        String input = key + "|" + DeviceInfoProvider.getInstance().getAppVersion() + "|" + DeviceInfoProvider.getInstance().getAppBuildNumber();

        UUID uuid = UUID.nameUUIDFromBytes(input.getBytes());

        this.sessionUuid = uuid.toString();
    }

    public NetworkStatus getNetworkStatus() {
        return NetworkStatus.get(this.networkStatusName);

    }

    /**
     * Static so the listener can set the field through its outer instance; it returns value
     * unchanged.
     */
    public static String setNetworkStatusName(AgentCore agentCore, String value) {
        agentCore.networkStatusName = value;
        return value;
    }

    /**
     * Resolves the video mode usable right now. It is None when not recording, without a video
     * config, or when the disk level isn't normal, and a configured None stays None. V3 falls to
     * None below minV3SdkLevel, or on a low-end device below Android 8.0 unless forceVideoModeV3
     * is set.
     */
    public InternalVideoMode getEffectiveVideoMode() {
        if (!this.recording) {
            return InternalVideoMode.None;
        }

        if (videoRecorder == null
                || !DiskMemoryLevel.isNormal(diskMemoryLevel))
            return InternalVideoMode.None;

        boolean forceVideoModeV3 = getNullableBooleanOption("forceVideoModeV3", false);
        boolean isLowEnd = DeviceInfoProvider.isLowEndDevice();
        // True below Android 8.0 (O); it only matters together with a low-end device and V3.
        boolean noVideoOnLowEndAndroidOne = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O;
        InternalVideoMode videoMode = videoRecorder.getInputMode();

        if (videoMode == InternalVideoMode.None)
            return InternalVideoMode.None;

        if (videoMode == InternalVideoMode.V3 && android.os.Build.VERSION.SDK_INT < minV3SdkLevel) {
            videoMode = InternalVideoMode.None;
        }

        if (videoMode == InternalVideoMode.V3 && isLowEnd && noVideoOnLowEndAndroidOne && !forceVideoModeV3) {
            videoMode = InternalVideoMode.None;
        }

        // Because a configured None returned early above, only a V3 ruled out here reaches the
        // fallback output mode, and only when that mode is non-null.
        if (videoMode == InternalVideoMode.None && videoRecorder.getOutputMode() != null) {
            videoMode = videoRecorder.getOutputMode();
        }

        return videoMode;
    }

    /**
     * Non-String values, e.g. an Integer, give the default.
     */
    public String getStringOption(String key, String defaultValue) {
        synchronized (this.options) {
            if (this.options.containsKey(key)) {
                if (this.options.get(key) instanceof String) {
                    return (String) this.options.get(key);
                } else
                    return defaultValue;
            } else
                return defaultValue;
        }
    }

    /**
     * Null-safe wrapper over getNullableBooleanOption.
     */
    public boolean getBooleanOption(String key, boolean defaultValue) {
        Boolean b = getNullableBooleanOption(key, defaultValue);
        return b != null ? b : defaultValue;
    }

    public Boolean getNullableBooleanOption(String key, Boolean defaultValue) {
        synchronized (this.options) {
            return getBooleanFromMap(this.options, key, defaultValue);
        }
    }

    /**
     * Only Integer values count; a Long, or a Double such as 30.0, gives the default.
     */
    public int getIntOption(String key, int defaultValue) {
        Integer i = getIntegerOption(key, defaultValue);
        return i != null ? i : defaultValue;
    }

    public Integer getIntegerOption(String key, Integer defaultValue) {
        synchronized (this.options) {
            if (this.options.containsKey(key)) {
                if (this.options.get(key) instanceof Integer)
                    return (Integer) (this.options.get(key));
                else
                    return defaultValue;
            } else
                return defaultValue;
        }
    }

    /**
     * Accepts Float or Double, narrowing Double to float. An Integer such as 1 gives the default,
     * not 1.0f.
     */
    public float getFloatOption(String key, float defaultValue) {
        synchronized (this.options) {
            if (this.options.containsKey(key)) {
                if (this.options.get(key) instanceof Float)
                    return (Float) (this.options.get(key));
                else if (this.options.get(key) instanceof Double)
                    return ((Double) (this.options.get(key))).floatValue();
                else
                    return defaultValue;
            } else
                return defaultValue;
        }
    }

    /**
     * Accepts a FrameRate, or an Integer that FrameRate.fromIntValue maps. An unmapped Integer or
     * any other type gives the default.
     */
    public FrameRate getFrameRateOption(String key, FrameRate defaultValue) {
        synchronized (this.options) {
            if (this.options.containsKey(key)) {
                Object value = this.options.get(key);
                if (value instanceof FrameRate)
                    return (FrameRate) (value);
                else if (value instanceof Integer) {
                    FrameRate fr = FrameRate.fromIntValue((Integer) value);
                    if (fr != null)
                        return fr;
                }

                return defaultValue;
            } else
                return defaultValue;
        }
    }

    /**
     * An Integer is used as an ordinal: 0 picks the first declared quality. -1, or a value equal
     * to the number of constants, gives the default.
     */
    public VideoQuality getVideoQualityOption(String key, VideoQuality defaultResultOption) {
        synchronized (options) {
            if (!options.containsKey(key))
                return defaultResultOption;

            Object value = options.get(key);
            if (value instanceof VideoQuality)
                return (VideoQuality) value;
            if (value instanceof Integer) {
                int valueInt = (Integer) value;
                if (valueInt >= 0 && valueInt < VideoQuality.values().length) {
                    return VideoQuality.values()[valueInt];
                }
            }

            return defaultResultOption;
        }
    }

    /**
     * Same ordinal rule as getVideoQualityOption, applied to VideoMode.
     */
    public VideoMode getVideoModeOption(String key, VideoMode defaultValue) {
        synchronized (options) {
            if (!options.containsKey(key))
                return defaultValue;

            Object value = options.get(key);
            if (value instanceof VideoMode)
                return (VideoMode) value;
            else if (value instanceof Integer) {
                int i = (int) value;
                if (i >= 0 && i < VideoMode.values().length)
                    return VideoMode.values()[i];
            }

            return defaultValue;
        }
    }

    /**
     * Works like getFrameRateOption, mapping Integers to log levels through
     * JalvibexLogLevel.fromIntValue.
     */
    public JalvibexLogLevel getLogLevelOption(String key, JalvibexLogLevel defaultValue) {
        synchronized (this.options) {
            if (this.options.containsKey(key)) {
                Object value = this.options.get(key);
                if (value instanceof JalvibexLogLevel)
                    return (JalvibexLogLevel) (value);
                else if (value instanceof Integer) {
                    JalvibexLogLevel fr = JalvibexLogLevel.fromIntValue((Integer) value);
                    if (fr != null)
                        return fr;
                }

                return defaultValue;
            } else
                return defaultValue;
        }
    }

    /**
     * Works like getFrameRateOption, mapping Integers to severities through
     * IssueSeverity.fromIntValue.
     */
    public IssueSeverity getSeverityOption(String key, IssueSeverity defaultValue) {
        synchronized (this.options) {
            if (this.options.containsKey(key)) {
                Object value = this.options.get(key);
                if (value instanceof IssueSeverity)
                    return (IssueSeverity) (value);
                else if (value instanceof Integer) {
                    IssueSeverity fr = IssueSeverity.fromIntValue((Integer) value);
                    if (fr != null)
                        return fr;
                }

                return defaultValue;
            } else
                return defaultValue;
        }
    }

    /**
     * Reports the body size limit from settings. Before init builds settings, it falls back to
     * NetworkFilter.BUFFER_SIZE, the same default initReportSettings uses.
     */
    public int getMaxDataSize() {
        return settings == null ? NetworkFilter.BUFFER_SIZE : settings.getBodySizeLimit();
    }

    public NotificationHelper getCustomData() {
        return customData;
    }

    /**
     * Returns the bitmap under key 0 of the latest captured set. It gives null when capture isn't
     * allowed, when no such key exists, or when memory runs out.
     */
    public Bitmap getLastFrame() {
        if (!canRecordVideo()) {
            return null;
        }

        try {
            HashMap<Integer, Bitmap> bitmaps = ScreenCaptureManager.getInstance().getLatestBitmaps();
            return bitmaps.get(0);
        } catch (java.lang.OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Shallow copy: nested values such as the wrapper_info map are shared with options.
     */
    public HashMap<String, Object> copyOptions() {
        return new HashMap<>(this.options);
    }

    /**
     * Case-insensitive match of the wrapper type. It returns false when no wrapper_info type is
     * set, and wrapperType must be non-null.
     */
    public boolean isWrapperType(String wrapperType) {
        Map wrapperInfo = getWrapperInfo();
        if (wrapperInfo != null && wrapperInfo.get("type") instanceof String) {
            return wrapperType.equalsIgnoreCase((String) (wrapperInfo.get("type")));
        }
        return false;
    }

    /**
     * Set once by getSessionKey and never reset.
     */
    private ValueHolder<String> cachedSessionKey;

    /**
     * Rejects a value whose estimated JSON length exceeds 1024, or a whole attribute object over
     * 25600, logging a warning for each case; the per-value check runs first. A value estimated at
     * 2000 fails the first check. Forty values estimated at 700 each pass it, but together put the
     * object at 28000 or more, over 25600.
     */
    private boolean isAttributeSizeValid(JSONObject attributes, String name, Object jsonValue) {
        if (JsonUtils.estimateJsonLength(jsonValue) > 1024) {
            this.getEventLog().logMessage(
                    String.format(Locale.US,
                            "Failed to set attribute \"%s\" because it exceeds the limit of %d bytes per attribute. " +
                                    "For large chunks of data, please consider using file attachments instead",
                            name, 1024),
                    JalvibexLogLevel.Warning);
            return false;
        } else if (JsonUtils.estimateJsonLength(attributes) > 25600) {
            this.getEventLog().logMessage(
                    String.format(Locale.US,
                            "Failed to add attribute because the total size of all attributes exceeds the limit of %d bytes. " +
                                    "For large chunks of data, please consider using file attachments instead", 25600),
                    JalvibexLogLevel.Warning);
            return false;
        }

        return true;
    }
}
