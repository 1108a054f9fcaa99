/*
 * Thread that runs logcat in long format and turns its output into LogEvent objects for
 * LogcatCollector. run starts the process, filtered to the configured level and optionally
 * starting at startTime. readLog then groups lines into blank-line-separated records and passes
 * each record that has a header line to parseEntry. Reading ends when stopReading clears running
 * or when an exception occurs. The last event's timestamp is then reported to the collector so the
 * next reader can resume there, and the reader and process are released.
 */
package com.jalvibex.library;

import android.text.TextUtils;

import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class LogcatReader extends Thread {

  /**
   * Shared by parseEntry's parseNumber calls, each of which starts at the offset the previous call
   * left.
   */
  private final LogcatCursor cursor = new LogcatCursor();
  private volatile boolean running = true;
  private boolean rewriteLines = true;
  /**
   * Section banners that logcat prints between buffers, skipped so they do not join a record.
   */
  private String[] ignoredHeaders = {
    "--------- beginning of main",
    "--------- beginning of system",
    "--------- beginning of crash"
  };
  private String startTime;
  private Process process;
  private LogEvent lastEvent;
  private BufferedReader reader;

  public LogcatReader(final String logcatThreadName, final String startTime) {
    super(logcatThreadName);
    this.startTime = startTime;
  }

  private void startLogcat(final String startTime) {
    // Up to three exec attempts are made; after the third IOException the thread ends without
    // reading.
    int numTries = 0;
    while (true) {
      try {
        char logcatSymbol = JalvibexManager.getInstance().getSettings().getLogcatLevel().getLogcatSymbol();
        List<String> args = new ArrayList<>();
        args.add("logcat");
        args.add("-v");
        args.add("long");
        if (startTime != null) {
          args.add("-T");
          args.add(startTime);
        }
        // The *:<symbol> spec keeps every tag at the configured level and above.
        args.add("*:" + logcatSymbol);
        process = Runtime.getRuntime().exec(args.toArray(new String[args.size()]));
        break;
      } catch (IOException e) {
        DebugLogger.error("LogcatThread", "run(): IOException executing logcat process, attemp = " + numTries, e);
        if (++numTries >= 3) {
          return;
        }
      }
    }
    readLog();
  }

  private BufferedReader getReader() {
    if (reader == null)
      reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    return reader;
  }

  private void readLog() {
    final BufferedReader reader = getReader();
    final ArrayList<String> lines = new ArrayList<>();
    // The year is taken once, because the header fields parsed below contain no year.
    int currentYear = Calendar.getInstance().get(Calendar.YEAR);
    while (true) {
      try {
        // running is checked only between lines, so a stop waits for the blocked readLine to
        // return.
        if (!running) {
          break;
        }
        final String line = reader.readLine();
        if (Arrays.asList(ignoredHeaders).contains(line)) {
          continue;
        }
        if (line.isEmpty()) {
          if (lines.size() > 0) {
            if (StringParsing.indexOfBracketed(lines) == -1) {
              // no header line in the record yet, keep the empty line with it
              lines.add(0, line);
            } else {
              LogEvent event = parseEntry(lines, currentYear);
              if (event != null) {
                LogcatCollector.getInstance().dispatchEvent(event);
              }
              lines.clear();
            }
          }
        } else {
          lines.add(line);
        }
      } catch (Exception | OutOfMemoryError e) {
        DebugLogger.error("LogcatThread", "readLogcat(): IOException reading logcat stream", e);
        break;
      }
    }
    // Reporting this timestamp lets the next LogcatReader start logcat where this one stopped.
    if (lastEvent != null) {
      reportTimestamp(lastEvent.timestamp);
    }
    closeResources();
  }

  public void stopReading() {
    running = false;
  }

  public void run() {
    super.run();
    startLogcat(startTime);
  }

  private void reportTimestamp(final long timestamp) {
    LogcatCollector.getInstance().setMinTimestamp(timestamp);
  }

  private void closeResources() {
    if (reader != null) {
      try {
        reader.close();
      } catch (IOException e) {
        // nothing to do here
      }
      reader = null;
    }
    if (process != null) {
      process.destroy();
      process = null;
    }
  }

  @SuppressWarnings("AutoBoxing")
  private LogEvent parseEntry(final List<String> lines, final int currentYear) {
    LogEvent event;
    try {
      int metaIndex = StringParsing.indexOfBracketed(lines);
      // A record with no header reuses the previous event's timestamp; with no previous event it
      // is dropped.
      if (metaIndex == -1) {
        DebugLogger.warning("LogcatThread", "Log record has invalid format: [" + TextUtils.join(StringUtils.getLineSeparator(), lines) + "]");
        if (lastEvent == null) {
          return null;
        }
        event = new LogEvent(LogEvent.LogSource.StdOut, lastEvent.timestamp);
      } else {
        String metaLine = lines.get(metaIndex);
        // Six numbers are read in order, each from the offset the last one left: month, day, hour,
        // minute, second and millisecond.
        char[] metaChars = metaLine.toLowerCase(Locale.ENGLISH).toCharArray();
        StringParsing.parseNumber(metaChars, 0, cursor);
        Integer monthPart = cursor.value;
        StringParsing.parseNumber(metaChars, cursor.offset, cursor);
        Integer dayPart = cursor.value;
        StringParsing.parseNumber(metaChars, cursor.offset, cursor);
        Integer hourPart = cursor.value;
        StringParsing.parseNumber(metaChars, cursor.offset, cursor);
        Integer minutePart = cursor.value;
        StringParsing.parseNumber(metaChars, cursor.offset, cursor);
        Integer secondPart = cursor.value;
        StringParsing.parseNumber(metaChars, cursor.offset, cursor);
        Integer millisecondPart = cursor.value;
        // A record with any of these fields missing is dropped.
        if (monthPart == null || dayPart == null || hourPart == null || minutePart == null || secondPart == null || millisecondPart == null) {
          DebugLogger.warning("LogcatThread", "Log record has invalid format: [" + TextUtils.join(StringUtils.getLineSeparator(), lines) + "]");
          return null;
        }
        // The month is passed one lower, so month 3 goes in as 2.
        long ts = TimestampUtils.toEpochMillis(currentYear, monthPart - 1, dayPart, hourPart, minutePart, secondPart, millisecondPart);
        event = new LogEvent(LogEvent.LogSource.StdOut, ts);
        if (rewriteLines) {
          // Replaces the header with its text after the milliseconds so the date and time are not
          // repeated in the message; metaChars still holds the full header for the level parse
          // below.
          lines.set(metaIndex, StringParsing.substringFrom(metaLine, cursor.offset));
        }
        // Two more numbers are skipped, and the first non-space character after them is the level
        // symbol.
        StringParsing.parseNumber(metaChars, cursor.offset, cursor);
        StringParsing.parseNumber(metaChars, cursor.offset, cursor);
        event.level = JalvibexLogLevel.fromLogcatSymbol(StringParsing.skipSpaces(metaChars, cursor.offset)).getIntValue();
      }
      event.message = TextUtils.join(StringUtils.getLineSeparator(), lines);
      // Kept so that a following headerless record can borrow its timestamp.
      lastEvent = event;
    } catch (Exception e) {
      // A parse failure drops the record but passes its raw text to JalvibexInternal.log.
      DebugLogger.error("LogcatThread", "Failed to parse logcat message: " + lines, e);
      if (lines != null)
        JalvibexInternal.log(TextUtils.join(StringUtils.getLineSeparator(), lines));
      event = null;
    }
    return event;
  }
}
