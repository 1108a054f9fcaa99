package com.jalvibex.library.data;

import com.jalvibex.library.ExceptionLoggingOptions;
import com.jalvibex.library.JsonSerializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * A crash or a logged exception: what was thrown, where, and the signatures the server uses to
 * group it (also the keys of the crash blacklist). Written into the bundle as crash.json.
 */
public class CrashInfo implements Serializable, JsonSerializable {

    /**
     * The thrown exception: its class name, its message and its printed stack trace.
     */
    public static class ExceptionInfo implements Serializable {
        public String name;
        public String reason;
        public String stackTrace;

        public ExceptionInfo() {
        }

        public ExceptionInfo(String name, String reason, String stackTrace) {
            this.name = name;
            this.reason = reason;
            this.stackTrace = stackTrace;
        }

        JSONObject toJsonObject() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("reason", reason);
            json.put("stack_trace", stackTrace);
            return json;
        }

        static ExceptionInfo fromJsonObject(JSONObject json) {
            if (json == null) {
                return null;
            }
            return new ExceptionInfo(json.optString("name", null), json.optString("reason", null),
                    json.optString("stack_trace", null));
        }
    }

    public ExceptionInfo exception;
    public ArrayList<String> signatures = new ArrayList<>();
    public long timestamp;
    public String uuid;
    public String threadName;
    public boolean isNdkCrash;
    public boolean processAsHandled;
    public boolean inForeground = true;

    public CrashInfo() {
    }

    /**
     * A throwable seen on the thread; processAsHandled is false for a crash that ends the app.
     */
    public CrashInfo(Thread thread, Throwable throwable, boolean processAsHandled, ExceptionLoggingOptions options) {
        this.threadName = thread != null ? thread.getName() : null;
        this.processAsHandled = processAsHandled;
        this.timestamp = System.currentTimeMillis();
        int skipFrames = options != null ? options.Rules.getSkipFrames() : 0;
        this.exception = new ExceptionInfo(throwable.getClass().getName(), throwable.getMessage(),
                printStackTrace(throwable));
        if (options != null && options.getExceptionDomain() != null) {
            this.exception.name = options.getExceptionDomain() + ": " + this.exception.name;
        }
        // One signature per exception of the cause chain: its class and its first kept frame.
        for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
            StackTraceElement[] frames = t.getStackTrace();
            int index = Math.min(Math.max(skipFrames, 0), frames.length);
            String frame = index < frames.length ? frames[index].toString() : "";
            signatures.add(t.getClass().getName() + "@" + frame);
            skipFrames = 0;
        }
    }

    /**
     * A logged (handled) exception; whether its report has video is kept by the report itself.
     */
    public static CrashInfo create(Throwable throwable, boolean includeVideo, ExceptionLoggingOptions options) {
        return new CrashInfo(Thread.currentThread(), throwable, true, options);
    }

    public static CrashInfo create(ExceptionInfo exceptionInfo, boolean includeVideo, boolean inForeground) {
        CrashInfo info = new CrashInfo();
        info.exception = exceptionInfo;
        info.inForeground = inForeground;
        info.processAsHandled = true;
        info.timestamp = System.currentTimeMillis();
        info.threadName = Thread.currentThread().getName();
        String firstLine = "";
        if (exceptionInfo.stackTrace != null) {
            String[] lines = exceptionInfo.stackTrace.split("\n");
            firstLine = lines.length > 1 ? lines[1].trim() : lines[0].trim();
        }
        info.signatures.add(exceptionInfo.name + "@" + firstLine);
        return info;
    }

    /**
     * Text of a throwable for the SDK's own log: the details given, then the stack trace.
     */
    public static String getForInternalLog(Throwable throwable, String details) {
        String trace = printStackTrace(throwable);
        return details == null || details.isEmpty() ? trace : details + "\n" + trace;
    }

    private static String printStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("exception", exception != null ? exception.toJsonObject() : null);
            json.put("signatures", new JSONArray(signatures));
            json.put("timestamp", timestamp);
            json.put("uuid", uuid);
            json.put("thread", threadName);
            json.put("is_ndk_crash", isNdkCrash);
            json.put("handled", processAsHandled);
            json.put("in_foreground", inForeground);
        } catch (JSONException ignored) {
        }
        return json;
    }

    public static CrashInfo fromJsonObject(JSONObject json) {
        if (json == null) {
            return null;
        }
        CrashInfo info = new CrashInfo();
        info.exception = ExceptionInfo.fromJsonObject(json.optJSONObject("exception"));
        JSONArray array = json.optJSONArray("signatures");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                info.signatures.add(array.optString(i));
            }
        }
        info.timestamp = json.optLong("timestamp");
        info.uuid = json.optString("uuid", null);
        info.threadName = json.optString("thread", null);
        info.isNdkCrash = json.optBoolean("is_ndk_crash");
        info.processAsHandled = json.optBoolean("handled");
        info.inForeground = json.optBoolean("in_foreground", true);
        return info;
    }
}
