/*
 * Extends the encoder lifecycle contract with a map of trace events keyed by string.
 */
package com.jalvibex.library;

import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;

public interface LogCollector2 extends EncoderLifecycle {
    HashMap<String, TraceEvent> getTraceEvents();
}
