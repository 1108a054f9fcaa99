/*
 * Event batch store for log events. It accepts every event whatever its timestamp, always reports
 * the Info log level, and exports through the base class's exportEvents with the kind "logs" and 1
 * as the last argument.
 */
package com.jalvibex.library;

import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.serverapi.data.event.LogEvent;

import java.io.IOException;
import java.util.List;

public class LogCollector extends EventBatchStore<LogEvent> {

    private final static String logTag = "i2";

    public LogCollector() {
        super(logTag);
    }

    @Override
    public boolean isWithinTimestamp(Event event) {
        return true;
    }

    public JalvibexLogLevel getLogLevel() {
        return JalvibexLogLevel.Info;
    }

    public void collectLogs(List<String> outputFilePaths, long rangeMs, String sessionToken) throws IOException {
        exportEvents(outputFilePaths, rangeMs, sessionToken, "logs", 1);
    }
}
