/*
 * Singleton that runs a LogcatReader thread and routes each parsed LogEvent into the manager's
 * event log, optionally through a LogFilter. running records whether a reader is active. Each
 * resume creates a fresh reader that starts from the later of the recorder's last update time and
 * minTimestamp; the previous reader sets minTimestamp from the last event it parsed when it exits.
 */
package com.jalvibex.library;

import com.jalvibex.library.logs.JalvibexLog;
import com.jalvibex.library.logs.LogFilter;
import com.jalvibex.library.logs.LogListener;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;

public class LogcatCollector implements LogCollector2 {

  private static LogcatCollector instance;
  private final Object lock = new Object();
  private LogcatReader logcatThread;
  private volatile boolean running;
  private long minTimestamp = 0;
  /**
   * Volatile because dispatchEvent reads it on the reader thread.
   */
  private volatile LogFilter filter;

  private final LogListener filterListener = new LogListener() {
    @Override
    public void onLog(final JalvibexLog event) {
      // Only LogEvent results of the filter reach the event log; other JalvibexLog types are
      // dropped.
      if (event instanceof LogEvent) {
        JalvibexManager.getInstance().getEventLog().addLogEvent((LogEvent) event);
      }
    }
  };

  private LogcatCollector() { }

  public static LogcatCollector getInstance() {
    if (instance == null) {
      synchronized (LogcatCollector.class) {
        if (instance == null) {
          instance = new LogcatCollector();
        }
      }
    }
    return instance;
  }

  // Called on pause (the sources' start() pauses and stop() resumes, see JalvibexInternal).
  @Override
  public void start() {
    synchronized (lock) {
      if (!running)
        return;
      running = false;
      // This only clears the reader's flag, and the reader exits after its next line arrives, not
      // at once.
      logcatThread.stopReading();
    }
  }

  @Override
  public void stop() {
    synchronized (lock) {
      if (running)
        return;
      running = true;
      final long wasStoppedInternalAt = JalvibexManager.getInstance().getRecorder().getLastUpdateTime();
      String startTime = null;
      // With both times zero, startTime stays null and logcat starts without -T; otherwise the
      // later time wins, so a last update of 5000 and a minTimestamp of 8000 give 8000.
      if (!(wasStoppedInternalAt == 0 && minTimestamp == 0)) {
        startTime = TimestampUtils.formatLocal(Math.max(wasStoppedInternalAt, minTimestamp));
      }
      logcatThread = null;
      logcatThread = new LogcatReader("Logcat collector thread", startTime);
      logcatThread.start();
    }
  }

  public void setMinTimestamp(final long timestamp) {
    minTimestamp = timestamp;
  }

  public void setFilter(final LogFilter toFilter) {
    filter = toFilter;
  }

  // Public for friend call in LogcatReader
  public void dispatchEvent(final LogEvent event) {
    // Reading the volatile once keeps one filter for the whole event, even if setFilter runs
    // meanwhile.
    LogFilter currentFilter = filter;
    if (currentFilter == null) {
      JalvibexManager.getInstance().getEventLog().addLogEvent(event);
    } else {
      currentFilter.filter(event, filterListener);
    }
  }

  @Override
  public HashMap<String, TraceEvent> getTraceEvents() {
    return null;
  }
}
