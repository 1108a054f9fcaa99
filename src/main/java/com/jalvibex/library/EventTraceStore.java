/*
 * Records named trace values as timestamped events and keeps the latest value of each name. While
 * a recording file is open, it also stores each changed value for writing to that file. addEvent
 * and openFile both go through recordEvent, which fixes a trace's type on first sight, turns
 * complex values into strings, and appends only values that differ from the latest. writeToFile
 * drains the pending traces into length-prefixed serialized blocks, and flush hands them over to a
 * background close when the file changes. exportTraces later reads those blocks back, merges them
 * per name, cleans the events and writes them out as JSON. Mutable maps are shared under the
 * inherited lock.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.serverapi.data.event.Trace;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.FileUtils;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;

class EventTraceStore extends AbstractEventStore {
    private static final String TAG = "f5";
    /**
     * Only these names are passed to the listener or can set the changed flag.
     */
    private static final Set<String> listenedTraces = new HashSet(Arrays.asList(new String[]{"network", "app_state"}));
    /**
     * Names pruned at export when they are left with a single event.
     */
    private static final Set<String> scaledDensityTraces = new HashSet(Arrays.asList(new String[]{"scaled_density"}));
    private volatile EventListener listener = null;
    /**
     * Snapshot taken by flush. getTraces prefers it, so the next write drains the closed session's
     * traces before the live map.
     */
    private HashMap<String, Trace> savedTraces;
    private TraceEventsProvider source;
    /**
     * Last event of each name. It outlives file changes and seeds a new file when no source is
     * set.
     */
    private final ConcurrentHashMap<String, TraceEvent> latestEvents = new ConcurrentHashMap();
    private final HashMap<String, Trace> traces = new HashMap();
    /**
     * Reused for every addEvent call; it is written under lock and read after the lock is
     * released.
     */
    private final ValueHolder<Boolean> changed = new ValueHolder();
    private final Comparator<Event> timestampComparator = new Comparator<Event>() {
        @Override
        public int compare(Event traceEvent1, Event traceEvent2) {
            return ComparisonUtils.compare(traceEvent1.timestamp, traceEvent2.timestamp);
        }
    };

    private HashMap<String, Trace> getTraces() {
        return this.savedTraces == null ? this.traces : this.savedTraces;
    }

    private boolean hasSource() {
        return this.source != null;
    }

    public void setSource(TraceEventsProvider source) {
        this.source = source;
    }

    public void notifyListener(String key, TraceEvent traceEvent) {
        if (listenedTraces.contains(key) && this.listener != null) {
            this.listener.onEvent(key, traceEvent.value);
        }
    }

    /**
     * Returns null both for an unknown name and for a stored null value.
     */
    public Object latestValue(String traceName) {
        if (this.latestEvents.containsKey(traceName)) {
            return ((TraceEvent) this.latestEvents.get(traceName)).value;
        }
        return null;
    }

    public void flush() {
        // Does nothing when no file is open. Pending traces are copied out and the live map is
        // cleared, so new events start empty for the next file. The close runs on the executor,
        // and setting currentPath to null makes addEvent stop storing events.
        synchronized (this.lock) {
            if (this.currentPath != null) {
                if (this.traces.size() > 0) {
                    this.savedTraces = new HashMap(this.traces);
                    this.traces.clear();
                }
                this.closeFuture = AgentCore.getInstance().getExecutor().submit(new Runnable() {
                    @Override
                    public void run() {
                        EventTraceStore.this.close();
                    }
                });
                this.currentPath = null;
            }
        }
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    // Drops traces that only ever got a single value.
    private void pruneScaledDensity(HashMap<String, Trace> traces) {
        for (String name : scaledDensityTraces) {
            if (traces.containsKey(name)) {
                List<TraceEvent> events = ((Trace) traces.get(name)).events;
                // Only names listed in scaledDensityTraces are checked; any other trace with one
                // event is kept.
                if (events != null && events.size() == 1) {
                    traces.remove(name);
                }
            }
        }
    }

    public void addTrace(Trace trace) {
        // Replaces any trace already held under the same name.
        this.traces.put(trace.name, trace);
    }

    /**
     * Starts a new recording when forced or when none is open, and returns false otherwise. The
     * previous traces are flushed first so they go to the old file. At critical disk level the
     * path is set but nothing is seeded. Otherwise the new file is seeded with the current value
     * of every trace, taken from the source when set and from latestEvents if not, and restamped
     * to initialTimestamp when one is given.
     */
    @Override
    public boolean openFile(String eventId, Long initialTimestamp, boolean sessionStarted, boolean force) {
        this.maxTimestamp = null;
        synchronized (this.lock) {
            if (force || StringUtils.isNullOrEmpty(this.currentPath)) {
                flush();
                this.currentPath = eventId;
                if (AgentCore.getInstance().getDiskMemoryLevel() == DiskMemoryLevel.Critical) {
                    return true;
                }
                if (this.source != null) {
                    HashMap<String, TraceEvent> events = this.source.getTraceEvents();
                    // An empty source map returns at once, without scheduling a write.
                    if (events.size() == 0) {
                        return true;
                    }
                    for (Map.Entry<String, TraceEvent> data : events.entrySet()) {
                        if (initialTimestamp != null) {
                            ((TraceEvent) data.getValue()).timestamp = initialTimestamp.longValue();
                        }
                        // Change checking is off, so every seeded value is stored even if it
                        // equals the latest one.
                        recordEvent((String) data.getKey(), (TraceEvent) data.getValue(), false, false, true, null);
                    }
                    scheduleWrite();
                } else {
                    for (Map.Entry<String, TraceEvent> data : this.latestEvents.entrySet()) {
                        if (initialTimestamp != null) {
                            ((TraceEvent) data.getValue()).timestamp = initialTimestamp.longValue();
                        }
                        recordEvent((String) data.getKey(), (TraceEvent) data.getValue(), false, false, true, null);
                    }
                    scheduleWrite();
                }
            } else {
                return false;
            }
        }
        return true;
    }

    // Events before appLaunchTime are dropped, except the last of them, which is moved to appLaunchTime.
    private void adjustTimestamps(List<? extends Event> events, long appLaunchTime) {
        // The list is sorted in place. For example, with launch 100 and events at 40, 70 and 120,
        // toRemove ends at 1: the event at 70 is moved to 100, and the event at 40 is removed,
        // leaving 100 and 120. With a source and events 120 and 150, the first is moved back to
        // 100.
        if (!CollectionUtils.isListEmpty(events)) {
            Collections.sort(events, this.timestampComparator);
            int toRemove = -1;
            int i = 0;
            while (i < events.size() && ((Event) events.get(i)).timestamp < appLaunchTime) {
                toRemove = i;
                i++;
            }
            if (toRemove >= 0) {
                ((Event) events.get(toRemove)).timestamp = appLaunchTime;
                // Stepping back one keeps the event that was just moved to launch time.
                toRemove--;
            } else if (hasSource()) {
                ((Event) events.get(0)).timestamp = appLaunchTime;
            }
            if (toRemove >= 0) {
                int j = 0;
                while (j <= toRemove) {
                    // Removing index 0 over and over deletes the toRemove+1 earliest events.
                    events.remove(0);
                    j++;
                }
            }
        }
    }

    @Override
    public void writeToFile(String fileName) {
        try {
            if (this.outputStream == null) {
                File file = new File(fileName);
                if (!FileUtils.prepareFile(file, true)) {
                    return;
                }
                this.outputStream = new BufferedOutputStream(new FileOutputStream(file));
            }
            HashMap<String, Trace> traces;
            synchronized (this.lock) {
                traces = getTraces();
                HashMap<String, Trace> toSerialize = new HashMap(traces);
                traces.clear();
                // Once savedTraces is drained, the next write takes the live traces map.
                this.savedTraces = null;
                this.dirty = true;
                traces = toSerialize;
            }
            byte[] serializedObject = SerializationUtils.serialize(traces);
            ((Buffer) this.headerBuffer).reset();
            this.headerBuffer.putInt(serializedObject.length);
            this.outputStream.write(this.headerBuffer.array());
            this.outputStream.write(serializedObject);
            this.outputStream.flush();
        } catch (Exception e) {
            DebugLogger.logError(TAG, "Couldn't write events to file [" + fileName + "]", e);
        } catch (OutOfMemoryError e2) {
            DebugLogger.logError(TAG, "Couldn't write events to file [" + fileName + "]", e2);
        }
    }

    /**
     * A null name is rejected before taking the lock.
     */
    public boolean addEvent(String traceName, TraceEvent traceEvent) {
        if (traceName == null) {
            return false;
        }
        boolean result = false;
        synchronized (this.lock) {
            // Events are still compared and kept as latest when not recording; only file storage
            // depends on recording. The flag starts false, since recordEvent leaves it untouched
            // for an unchanged value.
            this.changed.value = false;
            // Events are saved to the file only when one is open and the inherited
            // isWithinTimestamp accepts the event's time.
            result = recordEvent(traceName, traceEvent, true, true, this.currentPath != null && isWithinTimestamp(traceEvent), this.changed);
            if (this.currentPath == null) {
                result = false;
            }
            if (result) {
                scheduleWrite();
            }
        }
        // The listener is called outside the lock, through a local copy, and valueForListener is
        // preferred over value when set.
        if (this.changed.value.booleanValue() && this.listener != null) {
            EventListener listener = this.listener;
            listener.onEvent(traceName, traceEvent.valueForListener != null ? traceEvent.valueForListener : traceEvent.value);
        }
        return result;
    }

    /**
     * Returns true when the event became the latest value of its name. The type is decided by the
     * first event only: Boolean gives Bool, a value whose toString parses as a number gives
     * Number, and anything else, including null, gives String. Later events only decide whether
     * the value is turned into a string.
     */
    private boolean recordEvent(String traceName, TraceEvent traceEvent, boolean checkForChanges, boolean updateChangedFlag, boolean saveToFile, ValueHolder<Boolean> changedFlag) {
        boolean stringify = false;
        Trace singleTrace;
        String jsonValue;
        if (this.traces.containsKey(traceName)) {
            singleTrace = (Trace) this.traces.get(traceName);
            // For a known trace, values are kept as they are when they are null, String, Boolean
            // or text that parses as a number; everything else becomes a string.
            if (traceEvent.value == null || (traceEvent.value instanceof String) || (traceEvent.value instanceof Boolean) || NumberUtils.isNumber(traceEvent.value.toString())) {
                stringify = false;
            } else {
                stringify = true;
            }
        } else {
            singleTrace = new Trace().withName(traceName);
            if (traceEvent.value == null) {
                singleTrace.type = Trace.Type.String.toString();
                stringify = false;
            } else if (traceEvent.value instanceof Boolean) {
                singleTrace.type = Trace.Type.Bool.toString();
                stringify = false;
            } else if (NumberUtils.isNumber(traceEvent.value.toString())) {
                singleTrace.type = Trace.Type.Number.toString();
                stringify = false;
            } else {
                singleTrace.type = Trace.Type.String.toString();
                if (traceEvent.value instanceof String) {
                    stringify = false;
                } else {
                    stringify = true;
                }
            }
            this.traces.put(traceName, singleTrace);
        }
        if (stringify) {
            // The caller's event is overwritten in place. A JsonSerializable whose toJsonObject is
            // null ends up with a null value.
            if (traceEvent.value instanceof JsonSerializable) {
                JSONObject obj = ((JsonSerializable) traceEvent.value).toJsonObject();
                if (obj == null) {
                    jsonValue = null;
                } else {
                    jsonValue = obj.toString();
                }
                traceEvent.value = jsonValue;
            } else {
                traceEvent.value = JsonUtils.toDebugString(traceEvent.value, false);
            }
        }
        boolean changed = false;
        if (this.latestEvents.containsKey(traceName)) {
            // The comparison runs after the string conversion, so two objects that give the same
            // JSON text count as unchanged.
            changed = !ObjectUtils.equals(((TraceEvent) this.latestEvents.get(traceName)).value, traceEvent.value);
        } else {
            changed = true;
        }
        // When checkForChanges is false, as during openFile seeding, the event is stored whether
        // or not it changed.
        if (!checkForChanges || changed) {
            if (changedFlag != null) {
                boolean z;
                // The flag becomes true only when updating is requested, the value changed and the
                // name is a listened one; in every other case it is set to false.
                if (!updateChangedFlag || !changed) {
                    z = false;
                } else if (listenedTraces.contains(traceName)) {
                    z = true;
                } else {
                    z = false;
                }
                changedFlag.value = z;
            }
            if (saveToFile) {
                if (singleTrace.events == null) {
                    singleTrace.events = new ArrayList();
                }
                singleTrace.events.add(traceEvent);
            }
            // latestEvents is updated even when the event is not saved to the file.
            this.latestEvents.put(traceName, traceEvent);
            return true;
        }
        return false;
    }

    public void exportTraces(List<String> filenames, long appLaunchTime, String outputFileName) throws IOException {
        String begin = StringUtils.formatWithDefaultLocale("'{'\"{0}\":[", "traces");
        String end = StringUtils.formatWithDefaultLocale("],\"version\":{0}'}'", Integer.valueOf(1));
        FileUtils.prepareOutputFile(outputFileName);
        // If merging throws, the writer is still flushed and closed, errors while closing are
        // ignored, and the original exception propagates.
        BufferedWriter out = new BufferedWriter(new FileWriter(outputFileName));
        try {
            out.append(begin);
            Trace[] traces = mergeTraceFiles(filenames, appLaunchTime);
            JsonTraceWriter<Trace> serializedWriter = new JsonTraceWriter(out);
            // JsonTraceWriter puts commas between traces, so begin and end only need to wrap the
            // list.
            for (Trace trace : traces) {
                serializedWriter.add((Trace) trace);
            }
            out.append(end);
        } finally {
            try {
                out.flush();
                out.close();
            } catch (IOException e) {
            }
        }
    }

    public long findMaxTimestamp(List<String> filenames) throws IOException {
        // Returns 0 when no file exists or no events are found. Missing files are skipped, and a
        // file stops being read at a non-positive length or a short read.
        long max = 0;
        ByteBuffer sizeBuffer = ByteBuffer.allocate(4);
        byte[] bytes = null;
        for (int i = 0; i < filenames.size(); i++) {
            if (new File((String) filenames.get(i)).exists()) {
                BufferedInputStream in = new BufferedInputStream(new FileInputStream((String) filenames.get(i)));
                try {
                    while (in.read(sizeBuffer.array()) == 4) {
                        int partLength = sizeBuffer.asIntBuffer().get(0);
                        if (partLength <= 0) {
                            DebugLogger.logWarning(TAG, "Broken touches file: [" + ((String) filenames.get(i)) + "]. Part bytes count is " + partLength);
                            break;
                        }
                        if (bytes == null || bytes.length < partLength) {
                            // The buffer grows to 1.5 times the needed size and is reused: a
                            // 1000-byte block allocates 1500 bytes, and later blocks up to 1500
                            // bytes reuse it.
                            bytes = new byte[((partLength * 3) / 2)];
                        }
                        if (in.read(bytes, 0, partLength) < partLength) {
                            DebugLogger.logWarning(TAG, "Broken touches file: [" + ((String) filenames.get(i)) + "]");
                            break;
                        }
                        // The whole array is passed in; deserialization reads one object, so bytes
                        // left over from an earlier, longer block are not read.
                        HashMap<String, Trace> traces = (HashMap) SerializationUtils.deserialize(bytes);
                        for (Map.Entry<String, Trace> traceEntry : traces.entrySet()) {
                            if (((Trace) traceEntry.getValue()).events != null) {
                                for (TraceEvent event : ((Trace) traceEntry.getValue()).events) {
                                    if (event.timestamp > max) {
                                        max = event.timestamp;
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return max;
    }

    private Trace[] mergeTraceFiles(List<String> filenames, long appLaunchTime) throws IOException {
        // Files are read in list order and blocks in file order. The first block that holds a name
        // keeps its Trace object, type included, and later blocks only add their events to it.
        HashMap<String, Trace> mergedTraces = new HashMap();
        ByteBuffer sizeBuffer = ByteBuffer.allocate(4);
        byte[] bytes = null;
        for (int i = 0; i < filenames.size(); i++) {
            if (new File((String) filenames.get(i)).exists()) {
                BufferedInputStream in = new BufferedInputStream(new FileInputStream((String) filenames.get(i)));
                try {
                    while (in.read(sizeBuffer.array()) == 4) {
                        int partLength = sizeBuffer.asIntBuffer().get(0);
                        if (partLength <= 0) {
                            DebugLogger.logWarning(TAG, "Broken touches file: [" + ((String) filenames.get(i)) + "]. Part bytes count is " + partLength);
                            break;
                        }
                        if (bytes == null || bytes.length < partLength) {
                            bytes = new byte[((partLength * 3) / 2)];
                        }
                        if (in.read(bytes, 0, partLength) < partLength) {
                            DebugLogger.logWarning(TAG, "Broken touches file: [" + ((String) filenames.get(i)) + "]");
                            break;
                        }
                        HashMap<String, Trace> traces = (HashMap) SerializationUtils.deserialize(bytes);
                        for (Map.Entry<String, Trace> traceEntry : traces.entrySet()) {
                            if (!mergedTraces.containsKey(traceEntry.getKey())) {
                                mergedTraces.put((String) traceEntry.getKey(), (Trace) traceEntry.getValue());
                            } else if (((Trace) traceEntry.getValue()).events != null) {
                                Trace trace = (Trace) mergedTraces.get(traceEntry.getKey());
                                if (trace.events == null) {
                                    trace.events = new ArrayList(((Trace) traceEntry.getValue()).events.size());
                                }
                                trace.events.addAll(((Trace) traceEntry.getValue()).events);
                            }
                        }
                    }
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        // Sorting happens inside the timestamp adjustment, before duplicates are judged, and
        // pruning comes last. For example, a scaled_density trace with values 2 and 2 is reduced
        // to one event and then dropped.
        adjustAllTimestamps(mergedTraces, appLaunchTime);
        removeConsecutiveDuplicates(mergedTraces);
        pruneScaledDensity(mergedTraces);
        // Array order follows HashMap iteration, not the order of the files.
        Trace[] traceArray = new Trace[mergedTraces.values().size()];
        return (Trace[]) mergedTraces.values().toArray(traceArray);
    }

    private void removeConsecutiveDuplicates(HashMap<String, Trace> traces) {
        for (Trace trace : traces.values()) {
            if (trace.events != null && trace.events.size() >= 2) {
                Object lastValue = ((TraceEvent) trace.events.get(0)).value;
                int i = 1;
                // The first of each run of equal values is kept, and i is not advanced after a
                // removal. For example, values a, a, b, a become a, b, a.
                while (i < trace.events.size()) {
                    if (ObjectUtils.equals(((TraceEvent) trace.events.get(i)).value, lastValue)) {
                        trace.events.remove(i);
                    } else {
                        lastValue = ((TraceEvent) trace.events.get(i)).value;
                        i++;
                    }
                }
            }
        }
    }

    private void adjustAllTimestamps(HashMap<String, Trace> traces, long appLaunchTime) {
        for (Trace trace : traces.values()) {
            adjustTimestamps(trace.events, appLaunchTime);
        }
    }
}
