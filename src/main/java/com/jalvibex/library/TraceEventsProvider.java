package com.jalvibex.library;

import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;

/**
 * Interface for classes providing trace events.
 */
public interface TraceEventsProvider {

  /**
   * @return current trace events
   */
  HashMap<String, TraceEvent> getTraceEvents();
}
