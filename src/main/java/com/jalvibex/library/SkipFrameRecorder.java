package com.jalvibex.library;

import com.jalvibex.library.data.SkipFrameEvent;

import java.io.IOException;
import java.util.List;

/**
 * Keeps the marks where frames were skipped, so touches in skipped spans can be dropped.
 */
class SkipFrameRecorder extends EventBatchStore<SkipFrameEvent> {
    private static final String tag = "k5";

    public SkipFrameRecorder() {
        super(tag);
    }

    /**
     * The marks of the given files from minTimestamp on.
     */
    public List<SkipFrameEvent> readSkipFrames(List<String> files, long minTimestamp) throws IOException {
        EventCollector<SkipFrameEvent> collector = new EventCollector<>();
        readEventsFromFiles(files, minTimestamp, collector);
        return collector.getEvents();
    }
}
