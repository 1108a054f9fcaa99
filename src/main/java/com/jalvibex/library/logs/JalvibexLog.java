package com.jalvibex.library.logs;

/**
 * A captured log line as a LogFilter sees it.
 */
public interface JalvibexLog {
}
