package com.jalvibex.library;

/**
 * The name some callers use for DebugLogger.
 */
public class Logger extends DebugLogger {
}
