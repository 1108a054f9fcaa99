package com.jalvibex.library;

import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.util.ObjectUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.Future;

abstract class AbstractEventStore {
    protected final ByteBuffer headerBuffer;
    protected final Object lock;
    protected OutputStream outputStream;
    protected volatile String currentPath;
    protected volatile Long maxTimestamp;
    protected volatile Future closeFuture;

    protected volatile boolean dirty;
    protected volatile String lastKey;

    public AbstractEventStore() {
        this.lock = new Object();
        // Starts dirty so the first scheduleWrite always submits a write.
        this.dirty = true;
        // Four-byte scratch buffer. mark() records position 0, so reset() returns to the start.
        this.headerBuffer = ByteBuffer.allocate(4);
        this.headerBuffer.mark();
    }

    public void setMaxTimestamp(long maxTimestamp) {
        this.maxTimestamp = maxTimestamp;
    }
    public String getKey() {
        return this.currentPath;
    }
    public Long getMaxTimestamp() {
        return this.maxTimestamp;
    }
    public Future<?> scheduleWrite() {
        // fragment file is static if we have closed it and no new events were added (no chance to flush, file opened but empty)
        // in this case there is non need to flush it
        // be we need to flush, if we close it, add some events and haven't flushed it again
        if (!this.dirty && ObjectUtils.equals(this.currentPath, this.lastKey)) {
            // Returns null when there is nothing to flush, so callers must accept a null future.
            return null;
        }

        // The key is copied before submitting so the write targets the key current now, even if
        // key changes before the task runs.
        this.lastKey = this.currentPath;
        final String currentKey = this.currentPath;

        Future<?> future = JalvibexManager.getInstance().getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                writeToFile(currentKey);
            }
        });

        // dirty is cleared once the write is queued, not when it finishes.
        this.dirty = false;
        return future;
    }
    public boolean isWithinTimestamp(Event event) {
        // With no maximum set, every event passes. The bound is inclusive.
        return this.maxTimestamp == null || event.timestamp <= this.maxTimestamp;
    }
    public abstract void writeToFile(String key);
    public void close() {
        if (this.outputStream == null) {
            return;
        }

        // A close failure is ignored, and the outputStream is dropped either way.
        try {
            this.outputStream.close();
        } catch (IOException e) {
        }

        this.outputStream = null;
    }
    public void awaitClose(String tag) {
        if (this.closeFuture == null) {
            return;
        }
        try {
            // A failure of the close task is logged and not rethrown.
            this.closeFuture.get();
        } catch (Exception e) {
            Logger.logError(tag, "mCloseFileFuture failed", e);
        }
    }
    public abstract boolean openFile(String key, Long expectedDuration, boolean clean, boolean secure);
}
