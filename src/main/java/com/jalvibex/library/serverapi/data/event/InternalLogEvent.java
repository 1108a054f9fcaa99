package com.jalvibex.library.serverapi.data.event;

/**
 * A line of the SDK's own log, uploaded with a report.
 */
public class InternalLogEvent extends LogEvent {
    public InternalLogEvent() {
        super(LogSource.Internal, System.currentTimeMillis());
    }

    public InternalLogEvent(InternalLogEvent source) {
        super(source.source, source.timestamp);
        level = source.level;
        message = source.message;
        bundleId = source.bundleId;
    }
}
