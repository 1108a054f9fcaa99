package com.jalvibex.library.logs;

/**
 * Set by the app (JalvibexInternal.setLogFilter): sees each captured log line and hands on to the
 * listener those that are to be recorded.
 */
public interface LogFilter {
    void filter(JalvibexLog log, LogListener listener);
}
