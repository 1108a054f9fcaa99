/*
 * Carries the library's feature switches, limits and report-form defaults as one object that other
 * parts query through getters. A SettingsBuilder collects values through chained setters, and
 * build() hands them by position to the constructor, which copies each into a field. After
 * construction only the shake and notification flags can be rewritten. Several getters are second
 * names for the same field, so one builder setting can drive more than one reader. overrideEnabled
 * is the one three-state flag, and resolveEnabled lets it win over a value the caller supplies.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.events.JalvibexLogLevel;

/**
 * Holds one configuration snapshot. Most flags are final and fixed at construction; only
 * shakeToReport, screenshotToTrigger and notificationBarTrigger are volatile, so changes made on
 * one thread are seen by others without locking.
 */
public class JalvibexSettings
{
    /**
     * Copied unchanged from the builder, where it stays 0 if setSendRetryLimit is never called; no
     * range is enforced, so a negative value is kept as given.
     */
    private final int     sendRetryLimit;
    private final int     formBundleRetryLimit;
    /**
     * Volatile because setShakeToReport can flip this after construction, possibly from another
     * thread than the readers.
     */
    private volatile boolean shakeToReport;
    /**
     * Volatile like shakeToReport, but no setter here changes it after construction, so it only
     * ever holds the built value.
     */
    private volatile boolean screenshotToTrigger;
    private volatile boolean notificationBarTrigger;
    /**
     * Read by both isRememberUserDecisionForScreenCapture and shouldRememberVideoConsent, so those
     * two always agree.
     */
    private final boolean rememberUserDecisionForScreenCapture;
    private final boolean recordHttpBodyWithoutType;
    /**
     * May be null if the builder never calls setLogLevel; getLogLevel and getLogcatLevel both
     * return this same reference.
     */
    private final JalvibexLogLevel logLevel;
    private final boolean viewHierarchyEnabled;
    /**
     * Held as an int and left at 0 when the builder never sets it; no bound is checked here.
     */
    private final int     bodySizeLimit;
    private final int     maxBackgroundSeconds;
    private final int     maxDataSize;
    private final boolean         reportPrioritySelector;
    /**
     * Null unless setDefaultBugPriority is called; it is read back through getDefaultSeverity, not
     * through a getter named after bug priority.
     */
    private final IssueSeverity   defaultBugPriority;
    /**
     * Null unless setDefaultCrashPriority is called, since the builder applies no default.
     */
    private final IssueSeverity   defaultCrashPriority;
    private final boolean         reportSummaryRequired;
    private final boolean         reportDescriptionRequired;
    /**
     * Boxed so it can hold three states: null means no override, while true or false replaces the
     * caller's value in resolveEnabled.
     */
    private final Boolean         overrideEnabled;
    private final boolean         crashReportingEnabled;
    private final boolean         anrEnabled;
    private final boolean         captureDeviceAndNetworkNames;
    private final boolean         wifiOnlyUpload;
    /**
     * Exposed through getIgnoreDebugger rather than through an is-prefixed getter like the other
     * flags.
     */
    private final boolean         anrIgnoreDebugger;

    private final boolean captureLogs;
    /**
     * Read by isNetworkMonitoringEnabled, isNetworkMonitorEnabled and isNetworkCaptureEnabled,
     * which always agree because they share this one field.
     */
    private final boolean monitorNetwork;
    private final boolean ndkCrashReport;
    private final boolean reportEmailRequired;
    private final boolean reportLabelsEnabled;
    private final boolean reportLabelsRequired;
    private final boolean skipFramesOnScroll;

    /**
     * Takes all thirty values by position, so the argument order in SettingsBuilder.build must
     * match this list exactly; swapping two neighbouring booleans still compiles and silently
     * crosses the two settings.
     */
    public JalvibexSettings(int sendRetryLimit, int formBundleRetryLimit, boolean shakeToReport,
                          boolean screenshotToTrigger, boolean notificationBarTrigger,
                          boolean rememberUserDecisionForScreenCapture, boolean recordHttpBodyWithoutType,
                          JalvibexLogLevel logLevel, boolean viewHierarchyEnabled, int bodySizeLimit,
                          int maxBackgroundSeconds, int maxDataSize, boolean reportPrioritySelector,
                          IssueSeverity defaultBugPriority, IssueSeverity defaultCrashPriority,
                          boolean reportSummaryRequired, boolean reportDescriptionRequired,
                          Boolean overrideEnabled, boolean crashReportingEnabled, boolean anrEnabled,
                          boolean captureDeviceAndNetworkNames, boolean wifiOnlyUpload,
                          boolean anrIgnoreDebugger, boolean captureLogs, boolean monitorNetwork,
                          boolean ndkCrashReport, boolean reportEmailRequired, boolean reportLabelsEnabled,
                          boolean reportLabelsRequired, boolean skipFramesOnScroll
    )
    {
        this.sendRetryLimit = sendRetryLimit;
        this.formBundleRetryLimit = formBundleRetryLimit;
        this.shakeToReport = shakeToReport;
        this.screenshotToTrigger = screenshotToTrigger;
        this.notificationBarTrigger = notificationBarTrigger;
        this.rememberUserDecisionForScreenCapture = rememberUserDecisionForScreenCapture;
        this.recordHttpBodyWithoutType = recordHttpBodyWithoutType;
        this.logLevel = logLevel;
        this.viewHierarchyEnabled = viewHierarchyEnabled;
        this.bodySizeLimit = bodySizeLimit;
        this.maxBackgroundSeconds = maxBackgroundSeconds;
        this.maxDataSize = maxDataSize;
        this.reportPrioritySelector = reportPrioritySelector;
        this.defaultBugPriority = defaultBugPriority;
        this.defaultCrashPriority = defaultCrashPriority;
        this.reportSummaryRequired = reportSummaryRequired;
        this.reportDescriptionRequired = reportDescriptionRequired;
        // Stores the same Boolean reference, so a null from the builder reaches resolveEnabled as
        // null.
        this.overrideEnabled = overrideEnabled;
        this.crashReportingEnabled = crashReportingEnabled;
        this.anrEnabled = anrEnabled;
        this.captureDeviceAndNetworkNames = captureDeviceAndNetworkNames;
        this.wifiOnlyUpload = wifiOnlyUpload;
        this.anrIgnoreDebugger = anrIgnoreDebugger;
        this.captureLogs = captureLogs;
        this.monitorNetwork = monitorNetwork;
        this.ndkCrashReport = ndkCrashReport;
        this.reportEmailRequired = reportEmailRequired;
        this.reportLabelsEnabled = reportLabelsEnabled;
        this.reportLabelsRequired = reportLabelsRequired;
        this.skipFramesOnScroll = skipFramesOnScroll;
    }

    public boolean isCrashReportingEnabled()
    {
        return crashReportingEnabled;
    }

    /**
     * Returns the value given to setReportPrioritySelector, or false when the builder never set
     * it.
     */
    public boolean isReportPrioritySelectorEnabled() {
        return reportPrioritySelector;
    }

    /**
     * Returns the override value if one is set, otherwise the given value.
     */
    public boolean resolveEnabled(boolean clientValue)
    {
        // Unboxes the override when present. For example, override false with clientValue true
        // gives false, while override null with clientValue true gives true.
        if (overrideEnabled != null) return overrideEnabled;
        return clientValue;
    }

    /**
     * Writes the volatile field, so later reads of isNotificationEnabled on any thread see the new
     * value.
     */
    public void setNotificationBarTrigger(boolean notificationBarTrigger) {
        this.notificationBarTrigger = notificationBarTrigger;
    }

    public IssueSeverity getDefaultCrashPriority() {
        return defaultCrashPriority;
    }
    /**
     * Returns the bug priority field; the getter's name differs from the builder's
     * setDefaultBugPriority.
     */
    public IssueSeverity getDefaultSeverity() { return defaultBugPriority; }
    public int getFormBundleRetryLimit() { return formBundleRetryLimit; }
    public int getBodySizeLimit() {return bodySizeLimit;}
    public JalvibexLogLevel getLogLevel() {return logLevel;}

    public boolean getIgnoreDebugger() { return anrIgnoreDebugger; }
    public boolean isCaptureDeviceAndNetworkNames() { return captureDeviceAndNetworkNames; }
    public boolean isReportDescriptionRequired() { return reportDescriptionRequired; }
    public boolean isRememberUserDecisionForScreenCapture() { return rememberUserDecisionForScreenCapture; }
    public boolean isWifiOnlyUpload() { return wifiOnlyUpload; }
    public boolean isViewHierarchyEnabled() { return viewHierarchyEnabled; }
    public boolean isRecordHttpBodyWithoutType() { return recordHttpBodyWithoutType; }
    /**
     * Volatile read, so a value written through setNotificationBarTrigger on another thread is
     * seen here.
     */
    public boolean isNotificationEnabled() { return notificationBarTrigger; }
    public boolean isAnrEnabled() { return anrEnabled; }
    public boolean isNdkCrashReportEnabled() { return ndkCrashReport; }
    public boolean isReportEmailRequired() { return reportEmailRequired; }
    public boolean isReportLabelsEnabled() { return reportLabelsEnabled; }
    public boolean isReportLabelsRequired() { return reportLabelsRequired; }
    public boolean isNetworkMonitoringEnabled() { return monitorNetwork; }
    public boolean isScreenshotDetectionEnabled() { return screenshotToTrigger; }
    /**
     * Volatile read that reflects the latest setShakeToReport call, not only the built value.
     */
    public boolean isShakeToReportEnabled() { return shakeToReport; }
    public boolean isReportSummaryRequired() { return reportSummaryRequired; }
    public boolean isLogcatEnabled() { return captureLogs; }
    public boolean isSkipFramesOnScroll() { return skipFramesOnScroll; }
    public int getMaxBackgroundSeconds() { return maxBackgroundSeconds; }

    public int getSendRetryLimit() { return sendRetryLimit; }

    // Names under which the network, logcat and screen capture parts read these settings.
    public JalvibexLogLevel getLogcatLevel() { return logLevel; }
    public boolean isNetworkMonitorEnabled() { return monitorNetwork; }
    public boolean isNetworkCaptureEnabled() { return monitorNetwork; }
    /**
     * Both this and isUnknownContentTypeAllowed return recordHttpBodyWithoutType, so one switch
     * governs both checks as well as isRecordHttpBodyWithoutType.
     */
    public boolean isAllContentTypesAllowed() { return recordHttpBodyWithoutType; }
    public boolean isUnknownContentTypeAllowed() { return recordHttpBodyWithoutType; }
    /**
     * Returns the same field as isNdkCrashReportEnabled.
     */
    public boolean isNdkCrashReportingEnabled() { return ndkCrashReport; }
    /**
     * Returns the device and network name switch under another name;
     * isCaptureDeviceAndNetworkNames reads the same field.
     */
    public boolean isUnsecuredDataAllowed() { return captureDeviceAndNetworkNames; }
    /**
     * Same field as isRememberUserDecisionForScreenCapture, so both names change together.
     */
    public boolean shouldRememberVideoConsent() { return rememberUserDecisionForScreenCapture; }

    /**
     * Only shakeToReport and notificationBarTrigger can change after build; every other setting
     * stays as built.
     */
    public void setShakeToReport(boolean shakeToReport)
    {
        // A plain volatile write with no lock; a reader racing with this call sees either the old
        // or the new value.
        this.shakeToReport = shakeToReport;
    }

    /**
     * Mutable collector for a JalvibexSettings. Each setter returns this so calls chain, and
     * fields never set keep Java defaults (false, 0, null), which build passes on as they are. For
     * example, new SettingsBuilder().setShakeToReport(true).build() yields shake on, every other
     * flag off, all limits 0, both priorities null and no override.
     */
    public static class SettingsBuilder
    {
        /**
         * The first six fields are public, so callers can assign them directly instead of through
         * the matching setters; build reads them the same way in both cases.
         */
        public int     sendRetryLimit;
        public int     formBundleRetryLimit;
        public boolean shakeToReport;
        public boolean screenshotToTrigger;
        public boolean notificationBarTrigger;
        public boolean rememberUserDecisionForScreenCapture;
        private boolean recordHttpBodyWithoutType;
        private JalvibexLogLevel logLevel;
        private boolean viewHierarchyEnabled;
        private int     bodySizeLimit;
        private int     maxBackgroundSeconds;
        private int     maxDataSize;
        private boolean         reportPrioritySelector;
        private IssueSeverity   defaultBugPriority;
        private IssueSeverity   defaultCrashPriority;
        private boolean         reportSummaryRequired;
        private boolean         reportDescriptionRequired;
        private Boolean         overrideEnabled;
        private boolean         skipFramesOnScroll;
        private boolean         crashReportingEnabled;
        private boolean         anrEnabled;
        private boolean         captureDeviceAndNetworkNames;
        private boolean         wifiOnlyUpload;
        private boolean         anrIgnoreDebugger;

        private boolean         captureLogs;
        private boolean         monitorNetwork;
        private boolean         ndkCrashReport;
        private boolean         reportEmailRequired;
        private boolean         reportLabelsEnabled;
        private boolean         reportLabelsRequired;

        public SettingsBuilder setAnrIgnoreDebugger(boolean anrIgnoreDebugger)
        {
            this.anrIgnoreDebugger = anrIgnoreDebugger;
            return this;
        }

        public SettingsBuilder setCaptureDeviceAndNetworkNames(boolean captureDeviceAndNetworkNames)
        {
            this.captureDeviceAndNetworkNames = captureDeviceAndNetworkNames;
            return this;
        }

        public SettingsBuilder setReportDescriptionRequired(boolean reportDescriptionRequired)
        {
            this.reportDescriptionRequired = reportDescriptionRequired;
            return this;
        }

        public SettingsBuilder setRememberUserDecisionForScreenCapture(boolean rememberUserDecisionForScreenCapture)
        {
            this.rememberUserDecisionForScreenCapture = rememberUserDecisionForScreenCapture;
            return this;
        }

        public SettingsBuilder setWifiOnlyUpload(boolean wifiOnlyUpload)
        {
            this.wifiOnlyUpload = wifiOnlyUpload;
            return this;
        }

        public SettingsBuilder setViewHierarchyEnabled(boolean viewHierarchyEnabled)
        {
            this.viewHierarchyEnabled = viewHierarchyEnabled;
            return this;
        }

        public SettingsBuilder setRecordHttpBodyWithoutType(boolean recordHttpBodyWithoutType)
        {
            this.recordHttpBodyWithoutType = recordHttpBodyWithoutType;
            return this;
        }

        public SettingsBuilder setNotificationBarTrigger(boolean notificationBarTrigger)
        {
            this.notificationBarTrigger = notificationBarTrigger;
            return this;
        }

        public SettingsBuilder setAnrEnabled(boolean anrEnabled)
        {
            this.anrEnabled = anrEnabled;
            return this;
        }

        public SettingsBuilder setCaptureLogs(boolean captureLogs)
        {
            this.captureLogs = captureLogs;
            return this;
        }

        public SettingsBuilder setNdkCrashReport(boolean ndkCrashReport)
        {
            this.ndkCrashReport = ndkCrashReport;
            return this;
        }

        public SettingsBuilder setReportEmailRequired(boolean reportEmailRequired)
        {
            this.reportEmailRequired = reportEmailRequired;
            return this;
        }

        public SettingsBuilder setReportLabelsEnabled(boolean reportLabelsEnabled)
        {
            this.reportLabelsEnabled = reportLabelsEnabled;
            return this;
        }

        public SettingsBuilder setReportLabelsRequired(boolean reportLabelsRequired)
        {
            this.reportLabelsRequired = reportLabelsRequired;
            return this;
        }

        public SettingsBuilder setMonitorNetwork(boolean monitorNetwork)
        {
            this.monitorNetwork = monitorNetwork;
            return this;
        }

        public SettingsBuilder setScreenshotToTrigger(boolean screenshotToTrigger)
        {
            this.screenshotToTrigger = screenshotToTrigger;
            return this;
        }

        public SettingsBuilder setShakeToReport(boolean shakeToReport)
        {
            this.shakeToReport = shakeToReport;
            return this;
        }

        public SettingsBuilder setReportSummaryRequired(boolean reportSummaryRequired)
        {
            this.reportSummaryRequired = reportSummaryRequired;
            return this;
        }

        public SettingsBuilder setSkipFramesOnScroll(boolean skipFramesOnScroll)
        {
            this.skipFramesOnScroll = skipFramesOnScroll;
            return this;
        }

        /**
         * Sets crashReportingEnabled, which is read back with isCrashReportingEnabled despite the
         * shorter setter name.
         */
        public SettingsBuilder setCrashReport(boolean crashReportingEnabled)
        {
            this.crashReportingEnabled = crashReportingEnabled;
            return this;
        }

        public SettingsBuilder setReportPrioritySelector(boolean reportPrioritySelector)
        {
            this.reportPrioritySelector = reportPrioritySelector;
            return this;
        }

        /**
         * Accepts null, which clears an override set earlier on this builder before build is
         * called.
         */
        public SettingsBuilder setOverrideEnabled(Boolean overrideEnabled)
        {
            this.overrideEnabled = overrideEnabled;
            return this;
        }

        public SettingsBuilder setDefaultBugPriority(IssueSeverity defaultBugPriority)
        {
            this.defaultBugPriority = defaultBugPriority;
            return this;
        }

        public SettingsBuilder setFormBundleRetryLimit(int formBundleRetryLimit)
        {
            this.formBundleRetryLimit = formBundleRetryLimit;
            return this;
        }

        public SettingsBuilder setMaxDataSize(int maxDataSize)
        {
            this.maxDataSize = maxDataSize;
            return this;
        }

        public SettingsBuilder setBodySizeLimit(int bodySizeLimit) {
            this.bodySizeLimit = bodySizeLimit;
            return this;
        }

        public SettingsBuilder setDefaultCrashPriority(IssueSeverity defaultCrashPriority)
        {
            this.defaultCrashPriority = defaultCrashPriority;
            return this;
        }

        public SettingsBuilder setSendRetryLimit(int sendRetryLimit)
        {
            this.sendRetryLimit = sendRetryLimit;
            return this;
        }

        public SettingsBuilder setLogLevel(JalvibexLogLevel logLevel)
        {
            this.logLevel = logLevel;
            return this;
        }

        public SettingsBuilder setMaxBackgroundSeconds(int maxBackgroundSeconds)
        {
            this.maxBackgroundSeconds = maxBackgroundSeconds;
            return this;
        }

        /**
         * Copies the builder's current values into a new object, so the builder can be changed and
         * built again without altering settings already returned; each call yields a separate
         * instance.
         */
        public JalvibexSettings build()
        {
            // Argument order mirrors the constructor's parameter list; when adding a setting, keep
            // the two lists in step.
            return new JalvibexSettings(sendRetryLimit, formBundleRetryLimit, shakeToReport,
                    screenshotToTrigger, notificationBarTrigger, rememberUserDecisionForScreenCapture,
                    recordHttpBodyWithoutType, logLevel, viewHierarchyEnabled, bodySizeLimit,
                    maxBackgroundSeconds, maxDataSize, reportPrioritySelector, defaultBugPriority,
                    defaultCrashPriority, reportSummaryRequired, reportDescriptionRequired, overrideEnabled,
                    crashReportingEnabled, anrEnabled, captureDeviceAndNetworkNames, wifiOnlyUpload,
                    anrIgnoreDebugger, captureLogs, monitorNetwork, ndkCrashReport, reportEmailRequired,
                    reportLabelsEnabled, reportLabelsRequired, skipFramesOnScroll);
        }
    }
}
