/*
 * Writes library messages to Logcat when the debugLogging switch is on, and queues internal log
 * events on the manager's event log. Info and debug messages go only to Logcat unless the upload
 * variant is called with true; warnings are always queued, and errors are queued unless the
 * exception is an UnknownHostException. Each queued event carries the bundle id from the composite
 * video info, or "unknown" when there is none, a level, and text built from the tag and message.
 * The short aliases at the end forward to these methods.
 */
package com.jalvibex.library;

import android.util.Log;

import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.serverapi.data.event.InternalLogEvent;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.util.StringUtils;

import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;

public class DebugLogger {
    /**
     * Controls Logcat output only; whether events are queued does not depend on it.
     */
    public static boolean debugLogging;
    private static final ConcurrentHashMap<String, String> messageCache = new ConcurrentHashMap<>();

    public static void logInfoWithUpload(String tag, String message, boolean shouldUpload) {
        logInfo(tag, message);

        if (shouldUpload) {
            CompositeVideoInfo ci = JalvibexManager.getInstance().getCompositeVideoInfo();
            // Falls back to "unknown" when the manager has no composite video info yet.
            String bundleId = ci != null ? ci.getBundleId() : "unknown";
            String messageToSend = StringUtils.formatWithDefaultLocale("{0}: {1}", tag, message);

            LogEvent event = new InternalLogEvent()
                    .withBundleId(bundleId)
                    .withSource(LogEvent.LogSource.Internal)
                    .withLevel(JalvibexLogLevel.Info.getIntValue())
                    .withMessage(messageToSend);

            // The builder chain is typed as LogEvent, so it is cast back to InternalLogEvent for
            // the event log.
            JalvibexManager.getInstance().getEventLog().addInternalLogEvent((InternalLogEvent) event);
        }
    }

    public static void logInfo(String tag, String message) {
        if (debugLogging) {
            Log.i(tag, message);
        }
    }

    public static void logWarning(String tag, String message) {
        if (debugLogging) {
            Log.w(tag, message);
        }

        // Runs whatever debugLogging is set to, so every warning is queued.
        CompositeVideoInfo ci = JalvibexManager.getInstance().getCompositeVideoInfo();
        String bundleId = ci != null ? ci.getBundleId() : "unknown";
        String messageToSend = StringUtils.formatWithDefaultLocale("{0}: {1}", tag, message);

        LogEvent event = new InternalLogEvent()
                .withBundleId(bundleId)
                .withSource(LogEvent.LogSource.Internal)
                .withLevel(JalvibexLogLevel.Warning.getIntValue())
                .withMessage(messageToSend);

        JalvibexManager.getInstance().getEventLog().addInternalLogEvent((InternalLogEvent) event);
    }

    public static void logDebug(String tag, String message) {
        if (debugLogging) {
            Log.d(tag, message);
        }
    }

    /**
     * Returns the queued event, or null when nothing was queued.
     */
    public static InternalLogEvent logError(String tag, String message, Throwable exception) {
        return logErrorWithDetails(tag, message, exception, null);
    }

    public static InternalLogEvent logErrorWithDetails(String tag, String message, Throwable exception, String details) {
        try {
            if (debugLogging) {
                if (exception == null) {
                    Log.e(tag, message);
                }
                else {
                    Log.e(tag, message, exception);
                }
            }

            if (exception instanceof UnknownHostException) { // Unknown-host errors are not sent.
                return null;
            }

            String messageToSend;

            if (exception == null) {
                messageToSend = StringUtils.formatWithDefaultLocale("{0}: {1}", tag, message);
            }
            else {
                // With an exception, the text also includes the CrashInfo summary of the throwable
                // together with the optional details.
                messageToSend = StringUtils.formatWithDefaultLocale("{0}: {1}. Throwable: {2}", tag, message,
                        CrashInfo.getForInternalLog(exception, details));
            }

            CompositeVideoInfo ci = JalvibexManager.getInstance().getCompositeVideoInfo();
            String bundleId = ci == null ? "unknown" : ci.getBundleId();

            LogEvent event = new InternalLogEvent()
                    .withBundleId(bundleId)
                    .withSource(LogEvent.LogSource.Internal)
                    .withLevel(JalvibexLogLevel.Error.getIntValue())
                    .withMessage(messageToSend);

            // The event is queued before it is returned, so a caller holding the returned object
            // sees the same event that is waiting in the log.
            JalvibexManager.getInstance().getEventLog().addInternalLogEvent((InternalLogEvent) event);

            return (InternalLogEvent) event;
        } catch (Exception | OutOfMemoryError e) {
            // do nothing as logging itself should not throw exceptions
        }

        // Reached only after a failure was caught above, so callers must accept null.
        return null;
    }

    // Other names the callers use for the methods above.
    public static void info(String tag, String message) { logInfo(tag, message); }
    public static void debug(String tag, String message) { logDebug(tag, message); }
    public static void log(String tag, String message) { logInfo(tag, message); }
    public static void log(String tag, String message, boolean shouldUpload) { logInfoWithUpload(tag, message, shouldUpload); }
    public static void report(String tag, String message, boolean shouldUpload) { logInfoWithUpload(tag, message, shouldUpload); }
    public static void warning(String tag, String message) { logWarning(tag, message); }
    public static void warn(String tag, String message) { logWarning(tag, message); }
    /**
     * shouldUpload is not read; the warning is queued exactly as logWarning does.
     */
    public static void warn(String tag, String message, boolean shouldUpload) { logWarning(tag, message); }
    public static InternalLogEvent error(String tag, String message, Throwable exception) { return logError(tag, message, exception); }
    public static InternalLogEvent log(String tag, String message, Throwable exception) { return logError(tag, message, exception); }
    public static InternalLogEvent logException(String tag, String message, Throwable exception) { return logError(tag, message, exception); }
    /**
     * shouldUpload is not read; the message is logged and queued as an error with no exception
     * attached.
     */
    public static InternalLogEvent logError(String tag, String message, boolean shouldUpload) { return logError(tag, message, (Throwable) null); }

}
