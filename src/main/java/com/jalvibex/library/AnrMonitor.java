/*
 * Detects a stalled main thread by having the shared background scheduler run watchdogTask every
 * 2000 ms. Each run posts incrementTask through TaskExecutor, and the next run checks whether
 * currentTick moved. Five runs in a row with no progress, about ten seconds, start anrTask on a
 * new thread. stop() begins monitoring and start() cancels the schedule and resets the counters,
 * so the watchdog's own call to start() ends monitoring once a debugger is attached and
 * ignoreDebugger is false. raiseAnr() throws an AnrError carrying the main thread's current stack.
 */
package com.jalvibex.library;

import android.os.Debug;
import android.os.Looper;

import com.jalvibex.library.crashes.AnrError;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Watchdog that reports an ANR when the main thread stops running posted ticks.
 */
public final class AnrMonitor implements EncoderLifecycle {
  /**
   * Tick value seen by the previous watchdog run; resetState sets it to -1, so the first run,
   * comparing it against 0, counts as progress and posts a tick.
   */
  private int previousTick;
  private int currentTick;
  /**
   * Consecutive watchdog runs that saw no progress; it is reset to 0 as soon as a tick lands.
   */
  private int stallCount;

  private boolean ignoreDebugger;
  private ScheduledFuture<?> tickFuture = null;

  private final Runnable watchdogTask = new Runnable() {
    @Override
    public void run() {
      if (!isMonitoringEnabled()) {
        start();
        return;
      }

      boolean postedWatchdogTick = false;
      boolean raiseAnr = false;

      synchronized (this) {
        int prevTick = previousTick;
        int currTick = currentTick;
        if (prevTick == currTick) {
          // The UI Thread did not execute the tick UI Runnable.
          stallCount++;
        } else {
          stallCount = 0;
          // Tell the UI thread to execute a UI runnable
          postedWatchdogTick = true;
        }
        // Equality rather than >= makes a stall of, say, 7 runs report once, at the fifth, while
        // stallCount keeps growing.
        raiseAnr = stallCount == 5;
        previousTick = currentTick;
      }

      if (raiseAnr) {
        // report the stall as an ANR from a separate thread
        Thread anrTaskThread = new Thread(anrTask);
        anrTaskThread.setName("Anr error thread");
        anrTaskThread.start();
      }

      if (postedWatchdogTick) {
        TaskExecutor.post(incrementTask);
      }
    }
  };

  private final Runnable incrementTask = new Runnable() {
    @Override
    public void run() {
      // The modulo keeps the tick non-negative: at MAX_VALUE - 1, adding one gives MAX_VALUE,
      // which wraps to 0 instead of overflowing.
      currentTick = (currentTick + 1) % Integer.MAX_VALUE;
    }
  };

  private final Runnable anrTask = new ActionRunnable(1);

  private void resetState() {
    synchronized (this) {
      this.currentTick = 0;
      this.previousTick = -1;
      this.stallCount = 0;
    }
  }

  /**
   * Monitoring is skipped while a debugger is attached or awaited, since breakpoints stall the
   * main thread, unless setIgnoreDebugger(true) was called.
   */
  private boolean isMonitoringEnabled() {
    return ignoreDebugger || (!Debug.isDebuggerConnected() && !Debug.waitingForDebugger());
  }

  public static void raiseAnr() {
    throwAnrError();
  }

  private static void throwAnrError() {
    throw new AnrError(Looper.getMainLooper().getThread().getStackTrace());
  }

  @Override
  public void stop() {
    // Cancels any earlier schedule and zeroes the counters before scheduling with no initial
    // delay, so repeated calls leave a single running task.
    if (isMonitoringEnabled()) {
      start();
      tickFuture = getScheduler().scheduleAtFixedRate(watchdogTask, 0, 2000, TimeUnit.MILLISECONDS);
    }
  }

  private void cancelTicks() {
    if (tickFuture != null) {
      tickFuture.cancel(true);
      tickFuture = null;
      // purge drops the cancelled task from the shared executor's queue right away.
      getScheduler().purge();
    }
  }

  private ScheduledThreadPoolExecutor getScheduler() {
    return JalvibexManager.getInstance().getBackgroundExecutor();
  }

  public void setIgnoreDebugger(final boolean value) {
    ignoreDebugger = value;
  }

  @Override
  public void start() {
    cancelTicks();
    resetState();
  }
}
