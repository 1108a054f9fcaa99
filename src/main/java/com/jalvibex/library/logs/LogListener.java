package com.jalvibex.library.logs;

/**
 * Receives the log lines that a LogFilter lets through.
 */
public interface LogListener {
    void onLog(JalvibexLog log);
}
