package com.jalvibex.library;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.events.JalvibexLogLevel;

/**
 * Holds one configuration snapshot. Most flags are final and fixed at construction; only
 * recording, capturing and debugMode are volatile, so changes made on one thread are seen by
 * others without locking.
 */
public class JalvibexSettings
{
    private final int     sessionLimit;
    private final int     logCapacity;
    /**
     * Volatile because setRecording can flip this after construction, possibly from another thread
     * than the readers.
     */
    private volatile boolean recording;
    /**
     * Volatile like recording, but no setter here changes it after construction, so it only ever
     * holds the built value.
     */
    private volatile boolean capturing;
    private volatile boolean debugMode;
    private final boolean screenCapture;
    private final boolean logEnabled;
    private final JalvibexLogLevel logLevel;
    private final boolean trackingEnabled;
    private final int     maxRetries;
    private final int     timeoutSeconds;
    private final int     sampleRate;
    private final boolean         shakeEnabled;
    private final IssueSeverity   minSeverity;
    private final IssueSeverity   reportSeverity;
    private final boolean         screenshotEnabled;
    private final boolean         videoEnabled;
    /**
     * Boxed on purpose: null means no override, so resolveEnabled falls back to the caller's
     * value, while true or false replaces it.
     */
    private final Boolean         overrideEnabled;
    private final boolean         crashReportingEnabled;
    private final boolean         anrEnabled;
    private final boolean         memoryMonitoring;
    private final boolean         locationEnabled;
    private final boolean         performanceEnabled;

    private final boolean consoleLogEnabled;
    private final boolean networkLogEnabled;
    private final boolean analyticsEnabled;
    private final boolean gestureEnabled;
    private final boolean fpsEnabled;
    private final boolean rootCheckEnabled;
    private final boolean sensitiveMasking;

    /**
     * Parameter order must match the call in SettingsBuilder.build exactly; many neighbours share
     * a type, so a swapped pair still compiles and silently misassigns flags.
     */
    public JalvibexSettings(int sessionLimit, int logCapacity, boolean recording, boolean capturing,
                          boolean debugMode, boolean screenCapture, boolean logEnabled, JalvibexLogLevel logLevel,
                          boolean trackingEnabled, int maxRetries, int timeoutSeconds, int sampleRate,
                          boolean shakeEnabled, IssueSeverity minServerity, IssueSeverity reportSeverity,
                          boolean screenshotEnabled, boolean videoEnabled, Boolean overrideEnabled,
                          boolean crashReportingEnabled, boolean anrEnabled, boolean memoryMonitoring,
                          boolean locationEnabled, boolean performanceEnabled,
                          boolean consoleLogEnabled, boolean networkLogEnabled,
                          boolean analyticsEnabled, boolean gestureEnabled,
                          boolean fpsEnabled, boolean rootCheckEnabled,
                          boolean sensitiveMasking
    )
    {
        this.sessionLimit = sessionLimit;
        this.logCapacity = logCapacity;
        this.recording = recording;
        this.capturing = capturing;
        this.debugMode = debugMode;
        this.screenCapture = screenCapture;
        this.logEnabled = logEnabled;
        this.logLevel = logLevel;
        this.trackingEnabled = trackingEnabled;
        this.maxRetries = maxRetries;
        this.timeoutSeconds = timeoutSeconds;
        this.sampleRate = sampleRate;
        this.shakeEnabled = shakeEnabled;
        // The parameter is spelled minServerity; it is stored as minSeverity.
        this.minSeverity = minServerity;
        this.reportSeverity = reportSeverity;
        this.screenshotEnabled = screenshotEnabled;
        this.videoEnabled = videoEnabled;
        // Stored as given, including null, which keeps the no-override state.
        this.overrideEnabled = overrideEnabled;
        this.crashReportingEnabled = crashReportingEnabled;
        this.anrEnabled = anrEnabled;
        this.memoryMonitoring = memoryMonitoring;
        this.locationEnabled = locationEnabled;
        this.performanceEnabled = performanceEnabled;
        this.consoleLogEnabled = consoleLogEnabled;
        this.networkLogEnabled = networkLogEnabled;
        this.analyticsEnabled = analyticsEnabled;
        this.gestureEnabled = gestureEnabled;
        this.fpsEnabled = fpsEnabled;
        this.rootCheckEnabled = rootCheckEnabled;
        this.sensitiveMasking = sensitiveMasking;
    }

    public boolean isCrashReportingEnabled()
    {
        return crashReportingEnabled;
    }

    public boolean isShakeEnabled() {
        return shakeEnabled;
    }

    /**
     * Returns the override value if one is set, otherwise the given value.
     */
    public boolean resolveEnabled(boolean clientValue)
    {
        // A non-null override always wins, even when it disagrees with clientValue; auto-unboxing
        // is safe here because null was ruled out first.
        if (overrideEnabled != null) return overrideEnabled;
        return clientValue;
    }

    /**
     * Writes the volatile field, so later reads of isDebugMode on any thread see the new value.
     */
    public void setDebugMode(boolean debugMode) {this.debugMode = debugMode; }

    public IssueSeverity getReportSeverity() {
        return reportSeverity;
    }
    public IssueSeverity getMinSeverity() { return minSeverity; }
    public int getLogCapacity() { return logCapacity; }
    public int getMaxRetries() {return maxRetries;}
    public JalvibexLogLevel getLogLevel() {return logLevel;}

    public boolean isPerformanceEnabled() { return performanceEnabled; }
    public boolean isMemoryMonitoring() { return memoryMonitoring; }
    public boolean isVideoEnabled() { return videoEnabled; }
    public boolean isScreenCapture() { return screenCapture; }
    public boolean isLocationEnabled() { return locationEnabled; }
    public boolean isTrackingEnabled() { return trackingEnabled; }
    public boolean isLogEnabled() { return logEnabled; }
    public boolean isDebugMode() { return debugMode; }
    public boolean isAnrEnabled() { return anrEnabled; }
    public boolean isAnalyticsEnabled() { return analyticsEnabled; }
    public boolean isGestureEnabled() { return gestureEnabled; }
    public boolean isFpsEnabled() { return fpsEnabled; }
    public boolean isRootCheckEnabled() { return rootCheckEnabled; }
    public boolean isNetworkLogEnabled() { return networkLogEnabled; }
    public boolean isCapturing() { return capturing; }
    public boolean isRecording() { return recording; }
    public boolean isScreenshotEnabled() { return screenshotEnabled; }
    public boolean isConsoleLogEnabled() { return consoleLogEnabled; }
    public boolean isSensitiveMasking() { return sensitiveMasking; }
    public int getTimeoutSeconds() { return timeoutSeconds; }

    public int getSessionLimit() { return sessionLimit; }

    // Names under which the network, logcat and screen capture parts read these settings.
    public JalvibexLogLevel getLogcatLevel() { return logLevel; }
    public boolean isNetworkMonitorEnabled() { return networkLogEnabled; }
    public boolean isNetworkCaptureEnabled() { return networkLogEnabled; }
    public boolean isAllContentTypesAllowed() { return logEnabled; }
    public boolean isUnknownContentTypeAllowed() { return logEnabled; }
    public boolean isNdkCrashReportingEnabled() { return analyticsEnabled; }
    public boolean isUnsecuredDataAllowed() { return memoryMonitoring; }
    public boolean shouldRememberVideoConsent() { return screenCapture; }

    /**
     * Only recording and debugMode can change after build; every other setting stays as built.
     */
    public void setRecording(boolean recording)
    {
        this.recording = recording;
    }

    /**
     * Mutable builder: every setter returns this for chaining. Fields left unset reach the
     * settings as Java defaults: false, 0, or null for logLevel, both severities and
     * overrideEnabled.
     */
    public static class SettingsBuilder
    {
        /**
         * These six fields are public, so callers can assign them directly and skip the setters;
         * the rest are private and reachable only through setters.
         */
        public int     sessionLimit;
        public int     logCapacity;
        public boolean recording;
        public boolean capturing;
        public boolean debugMode;
        public boolean screenCapture;
        private boolean logEnabled;
        private JalvibexLogLevel logLevel;
        private boolean trackingEnabled;
        private int     maxRetries;
        private int     timeoutSeconds;
        private int     sampleRate;
        private boolean         shakeEnabled;
        private IssueSeverity   minSeverity;
        private IssueSeverity   reportSeverity;
        private boolean         screenshotEnabled;
        private boolean         videoEnabled;
        /**
         * Left null unless setOverrideEnabled is called, which keeps resolveEnabled deferring to
         * the caller.
         */
        private Boolean         overrideEnabled;
        private boolean         sensitiveMasking;
        private boolean         crashReportingEnabled;
        private boolean         anrEnabled;
        private boolean         memoryMonitoring;
        private boolean         locationEnabled;
        private boolean         performanceEnabled;

        private boolean         consoleLogEnabled;
        private boolean         networkLogEnabled;
        private boolean         analyticsEnabled;
        private boolean         gestureEnabled;
        private boolean         fpsEnabled;
        private boolean         rootCheckEnabled;

        public SettingsBuilder setPerformanceEnabled(boolean performanceEnabled)
        {
            this.performanceEnabled = performanceEnabled;
            return this;
        }

        public SettingsBuilder setMemoryMonitoring(boolean memoryMonitoring)
        {
            this.memoryMonitoring = memoryMonitoring;
            return this;
        }

        public SettingsBuilder setVideoEnabled(boolean videoEnabled)
        {
            this.videoEnabled = videoEnabled;
            return this;
        }

        public SettingsBuilder setScreenCapture(boolean screenCapture)
        {
            this.screenCapture = screenCapture;
            return this;
        }

        public SettingsBuilder setLocationEnabled(boolean locationEnabled)
        {
            this.locationEnabled = locationEnabled;
            return this;
        }

        public SettingsBuilder setTrackingEnabled(boolean trackingEnabled)
        {
            this.trackingEnabled = trackingEnabled;
            return this;
        }

        public SettingsBuilder setLogEnabled(boolean logEnabled)
        {
            this.logEnabled = logEnabled;
            return this;
        }

        public SettingsBuilder setDebugMode(boolean debugMode)
        {
            this.debugMode = debugMode;
            return this;
        }

        public SettingsBuilder setAnrEnabled(boolean anrEnabled)
        {
            this.anrEnabled = anrEnabled;
            return this;
        }

        public SettingsBuilder setConsoleLogEnabled(boolean consoleLogEnabled)
        {
            this.consoleLogEnabled = consoleLogEnabled;
            return this;
        }

        public SettingsBuilder setAnalyticsEnabled(boolean analyticsEnabled)
        {
            this.analyticsEnabled = analyticsEnabled;
            return this;
        }

        public SettingsBuilder setGestureEnabled(boolean gestureEnabled)
        {
            this.gestureEnabled = gestureEnabled;
            return this;
        }

        public SettingsBuilder setFpsEnabled(boolean fpsEnabled)
        {
            this.fpsEnabled = fpsEnabled;
            return this;
        }

        public SettingsBuilder setRootCheckEnabled(boolean rootCheckEnabled)
        {
            this.rootCheckEnabled = rootCheckEnabled;
            return this;
        }

        public SettingsBuilder setNetworkLogEnabled(boolean networkLogEnabled)
        {
            this.networkLogEnabled = networkLogEnabled;
            return this;
        }

        public SettingsBuilder setCapturing(boolean capturing)
        {
            this.capturing = capturing;
            return this;
        }

        public SettingsBuilder setRecording(boolean recording)
        {
            this.recording = recording;
            return this;
        }

        public SettingsBuilder setScreenshotEnabled(boolean screenshotEnabled)
        {
            this.screenshotEnabled = screenshotEnabled;
            return this;
        }

        public SettingsBuilder setSensitiveMasking(boolean sensitiveMasking)
        {
            this.sensitiveMasking = sensitiveMasking;
            return this;
        }

        public SettingsBuilder setCrashReportingEnabled(boolean crashReportingEnabled)
        {
            this.crashReportingEnabled = crashReportingEnabled;
            return this;
        }

        public SettingsBuilder setShakeEnabled(boolean shakeEnabled)
        {
            this.shakeEnabled = shakeEnabled;
            return this;
        }

        /**
         * Passing null clears a previously set override.
         */
        public SettingsBuilder setOverrideEnabled(Boolean overrideEnabled)
        {
            this.overrideEnabled = overrideEnabled;
            return this;
        }

        public SettingsBuilder setMinSeverity(IssueSeverity minSeverity)
        {
            this.minSeverity = minSeverity;
            return this;
        }

        /**
         * Stored without checks; zero or negative values pass through to the settings unchanged.
         */
        public SettingsBuilder setLogCapacity(int logCapacity)
        {
            this.logCapacity = logCapacity;
            return this;
        }

        /**
         * Stored without a range check; the value reaches the settings but no getter exposes it.
         */
        public SettingsBuilder setSampleRate(int sampleRate)
        {
            this.sampleRate = sampleRate;
            return this;
        }

        public SettingsBuilder setMaxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }

        public SettingsBuilder setReportSeverity(IssueSeverity reportSeverity)
        {
            this.reportSeverity = reportSeverity;
            return this;
        }

        public SettingsBuilder setSessionLimit(int sessionLimit)
        {
            this.sessionLimit = sessionLimit;
            return this;
        }

        public SettingsBuilder setLogLevel(JalvibexLogLevel logLevel)
        {
            this.logLevel = logLevel;
            return this;
        }

        /**
         * No lower bound is enforced; zero or negative values are kept as given.
         */
        public SettingsBuilder setTimeoutSeconds(int timeoutSeconds)
        {
            this.timeoutSeconds = timeoutSeconds;
            return this;
        }

        /**
         * Creates a new settings object from the current field values each time. The builder stays
         * usable, and later setter calls do not affect objects already built.
         */
        public JalvibexSettings build()
        {
            return new JalvibexSettings(sessionLimit, logCapacity, recording, capturing, debugMode, screenCapture, logEnabled,
                    logLevel, trackingEnabled, maxRetries, timeoutSeconds, sampleRate, shakeEnabled,
                    minSeverity, reportSeverity, screenshotEnabled, videoEnabled, overrideEnabled, crashReportingEnabled,
                    anrEnabled, memoryMonitoring, locationEnabled, performanceEnabled,
                    consoleLogEnabled, networkLogEnabled, analyticsEnabled, gestureEnabled, fpsEnabled, rootCheckEnabled,
                    sensitiveMasking);
        }
    }
}
