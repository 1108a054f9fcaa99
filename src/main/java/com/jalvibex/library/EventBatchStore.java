/*
 * Buffers events in memory and appends them to the open file as batches, each a 4-byte length
 * followed by a serialized ArrayList. It also reads such files back and exports them as JSON.
 * openFile sets the current path, addEvent and appendEvents queue events and schedule a write, and
 * scheduleFlush moves the pending list into a snapshot and submits close() before clearing the
 * path. Events that arrive with no open path, or that isWithinTimestamp rejects, can be kept in
 * deferredEvents and are added on the next openFile. List changes are made under the shared lock.
 */
package com.jalvibex.library;

import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.util.FileUtils;
import com.jalvibex.library.util.IoUtils;
import com.jalvibex.library.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Events store that writes events to a file in serialized batches.
 * @param <T> Event type to be kept in store
 */
abstract class EventBatchStore<T extends Event> extends AbstractEventStore {

  /**
   * Events accepted for the open file and not yet written.
   */
  private final ArrayList<T> events = new ArrayList<>();
  /**
   * Events held while no file was open or that fell outside the timestamp window; openFile drains
   * them.
   */
  private final ArrayList<T> deferredEvents = new ArrayList<>();
  private String logTag;

  /**
   * Batch taken by scheduleFlush for the file being closed; while it is set, getCurrentEvents
   * returns it instead of events, so the next writeToFile drains the snapshot first.
   */
  private ArrayList<T> snapshot;
  private Future writeTask;

  public EventBatchStore(final String logTag) {
    super();
    this.logTag = logTag;
  }

  private ArrayList<T> getCurrentEvents() {
    return (snapshot == null) ? events : snapshot;
  }

  @Override
  public boolean openFile(final String filePath, final Long mostRecentPartDuration, final boolean doDeleteFile, final boolean force) {
    maxTimestamp = null;
    synchronized (lock) {
      // Without force, a call made while a path is already open returns false and changes nothing.
      if (force || StringUtils.isNullOrEmpty(currentPath)) {
        scheduleFlush();
        currentPath = filePath;
        if (!deferredEvents.isEmpty()) {
          if (mostRecentPartDuration != null) {
            // When mostRecentPartDuration is given, every deferred event takes it as its
            // timestamp; with null they keep their own.
            for (T event : deferredEvents) {
              event.timestamp = mostRecentPartDuration;
            }
          }
          // remove duplicates
          HashSet<T> accumulate = new HashSet<>(deferredEvents);
          // Deduplication relies on the event type's equals and hashCode and loses the deferred
          // order; appendEvents passes deferIfNotOpen as false, so events rejected here are not
          // deferred again.
          appendEvents(new ArrayList<>(accumulate));
          deferredEvents.clear();
        }
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Callers hold lock; events rejected by isWithinTimestamp are kept for the next open when deferIfNotOpen is
   * set.
   */
  public boolean tryAddEvent(final T value, final boolean deferIfNotOpen) {
    if (!isWithinTimestamp(value)) {
      if (deferIfNotOpen) {
        deferredEvents.add(value);
      }
      return false;
    } else {
      events.add(value);
      return true;
    }
  }

  public void scheduleFlush() {
    synchronized (lock) {
      if (currentPath != null) {
        // With no pending events the snapshot is left as it was, and close is still submitted.
        if (events.size() > 0) {
          snapshot = new ArrayList<>(events);
          events.clear();
        }

        closeFuture = JalvibexManager.getInstance().getExecutor().submit(new Runnable() {
                                                   @Override
                                                   public void run() {
                                                     EventBatchStore.this.close();
                                                   }
                                                 });
        // With the path cleared, addEvent defers or refuses events until the next openFile.
        currentPath = null;
      }
    }
  }

  /**
   * Waits up to 5 seconds for the last scheduled write; a timeout or failure is only logged, and
   * writeTask is cleared either way, so a second call returns at once.
   */
  public void awaitWrite() {
    if (writeTask != null) {
      try {
        if (writeTask.isDone() == false) {
          writeTask.get(5, TimeUnit.SECONDS);
        }
      } catch (Exception e) {
        DebugLogger.error(logTag, "waitForSubmitCompletion failed", e);
      } finally {
        writeTask = null;
      }
    }
  }

  @Override
  public void writeToFile(final String filePath) {
    try {
      // The output stream is opened on the first write and then reused; if the file cannot be
      // prepared, the method returns before draining, so pending events stay in memory.
      if (outputStream == null) {
        File fileToPrepare = new File(filePath);

        if (!FileUtils.prepareFile(fileToPrepare, true)) {
          return;
        }

        outputStream = new BufferedOutputStream(new FileOutputStream(fileToPrepare));
      }
      ArrayList<T> toDump;
      // Copying and clearing under lock lets serialization run outside it while addEvent keeps
      // adding to the list.
      synchronized (lock) {
        ArrayList<T> eventsList = getCurrentEvents();
        toDump = new ArrayList<>(eventsList);
        eventsList.clear();
        snapshot = null;
        dirty = true;
      }
      byte[] bytes = SerializationUtils.serialize(toDump);
      headerBuffer.reset();
      // The byte length goes ahead of the serialized list, which is the framing
      // readEventsFromFiles parses.
      headerBuffer.putInt(bytes.length);
      outputStream.write(headerBuffer.array());
      outputStream.write(bytes);
      outputStream.flush();
    } catch (Exception | OutOfMemoryError e) {
      DebugLogger.error(logTag, "Couldn't write events to file [" + filePath + "]", e);
    }
  }

  public void appendEvents(final List<T> eventsList) {
    synchronized (lock) {
      if (currentPath != null) {
        boolean shouldAppend = false;
        for (T event : eventsList) {
          // Using |= rather than || makes every event get tried, not only those up to the first
          // one accepted.
          shouldAppend |= tryAddEvent(event, false);
        }
        // One write is scheduled per call, however many events were accepted.
        if (shouldAppend) {
          writeTask = scheduleWrite();
        }
      }
    }
  }

  public boolean addEvent(final T value, final boolean deferIfNotOpen) {
    synchronized (lock) {
      if (currentPath != null) {
        if (tryAddEvent(value, deferIfNotOpen)) {
          writeTask = scheduleWrite();
          return true;
        }
      } else if (deferIfNotOpen) {
        deferredEvents.add(value);
      }
      // Returns true when the event was added, otherwise deferIfNotOpen: open but rejected with
      // deferral gives true because tryAddEvent kept it, and closed without deferral gives false.
      return deferIfNotOpen;
    }
  }

  public void exportEventsWithHooks(final List<String> inputFiles, final long ts, final String outputFile, final String paramsName, final int traceFileFormatVersion, final ValueProcessor<T> valueCallback, final EventFilter<T> eventFilter) throws IOException {
    exportEventsWithHooksAndExtras(inputFiles, ts, outputFile, paramsName, traceFileFormatVersion, valueCallback, eventFilter, null);
  }

  public void exportEventsWithHooksAndExtras(final List<String> inputFiles, final long ts, final String outputFile, final String paramsName, final int traceFileFormatVersion, final ValueProcessor<T> valueCallback, final EventFilter<T> eventFilter, final List<T> extras) throws IOException {
    // The quoted braces come out as literal braces, so paramsName "events" and version 3 wrap the
    // output as {"events":[ ... ],"version":3}.
    String topLevelStart = StringUtils.formatWithDefaultLocale("'{'\"{0}\":[", paramsName);
    String topLevelEnd = StringUtils.formatWithDefaultLocale("],\"version\":{0}'}'", String.valueOf(traceFileFormatVersion));
    FileUtils.prepareOutputFile(outputFile);
    Writer outputWriter = new BufferedWriter(new FileWriter(outputFile));
    try {
      outputWriter.append(topLevelStart);

      JsonTraceWriter<T> jtw = new JsonTraceWriter<>(outputWriter);
      jtw.setPreProcessor(valueCallback);
      jtw.setPostProcessor(eventFilter);
      // Extras are written ahead of the events read from the files.
      if (extras != null) {
        for (T event : extras) {
          jtw.add(event);
        }
      }
      readEventsFromFiles(inputFiles, ts, jtw);

      outputWriter.append(topLevelEnd);
    } finally {
      // The writer is flushed and closed even when reading or writing throws.
      IoUtils.flushAndCloseSilently(outputWriter);
    }
  }

  public void exportEvents(final List<String> inputFiles, final long ts, final String outputFile, final String paramsName, final int traceFileFormatVersion) throws IOException {
    exportEventsWithHooks(inputFiles, ts, outputFile, paramsName, traceFileFormatVersion, null, null);
  }

  /**
   * Streams each event whose timestamp is at least minTimestamp from the files, in order, into
   * sink. sink.isFull is checked only before each file, so a file already being read is finished.
   */
  @SuppressWarnings("EmptyCatchBlock")
  public void readEventsFromFiles(final List<String> files, final long minTimestamp, final ChunkSink<T> sink) throws IOException {
    ByteBuffer intBuffer = ByteBuffer.allocate(4);
    byte[] buffer = null;

    for (int i = 0; i < files.size(); i++) {
      if (sink.isFull()) {
        return;
      }
      File sourceFile = new File(files.get(i));
      // Files that do not exist are skipped.
      if (!sourceFile.exists()) {
        continue;
      }
      BufferedInputStream stream = null;
      try {
        stream = new BufferedInputStream(new FileInputStream(files.get(i)));
        // A header read shorter than 4 bytes, as at end of file, ends this file.
        while (stream.read(intBuffer.array()) == 4) {
          int partBytesCount = intBuffer.asIntBuffer().get(0);
          // A zero or negative length marks the file as broken; the rest of it is skipped, but
          // later files are still read.
          if (partBytesCount <= 0) {
            DebugLogger.warning(logTag, "Broken events file: [" + files.get(i) + "]. Part bytes count is " + partBytesCount);
            break;
          }
          if (buffer == null || buffer.length < partBytesCount) {
            // The buffer grows to 1.5 times the needed size and is reused across batches and
            // files: a 1000-byte batch creates a 1500-byte buffer that later batches up to 1500
            // bytes reuse.
            buffer = new byte[3 * partBytesCount / 2];
          }
          // A short read means a truncated batch, which is dropped along with the rest of the
          // file.
          if (stream.read(buffer, 0, partBytesCount) < partBytesCount) {
            DebugLogger.warning(logTag, "Broken events file: [" + files.get(i) + "]");
            break;
          }
          // Bytes past partBytesCount can be left over from a larger earlier batch; deserialize
          // reads a single object from the start of the buffer.
          ArrayList<T> arrayList = SerializationUtils.deserialize(buffer);
          for (T event : arrayList) {
            if (event.timestamp >= minTimestamp) {
              sink.add(event);
            }
          }
        }
      } finally {
        // Failures while closing are swallowed.
        if (stream != null) {
          try {
            stream.close();
          } catch (IOException e) {
          }
        }
      }
    }
  }
}
