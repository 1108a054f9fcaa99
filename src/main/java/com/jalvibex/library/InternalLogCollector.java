/*
 * Stores internal log events per fragment through EventBatchStore, capping each fragment at 1000
 * events plus one truncation notice. Export runs through a MessageLengthLimiter of 1048576
 * characters, and an ErrorDetector handed to sendInternalLogs can report whether any exported
 * message mentions an exception or error.
 */
package com.jalvibex.library;

import com.jalvibex.library.serverapi.data.event.InternalLogEvent;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

class InternalLogCollector extends EventBatchStore<InternalLogEvent> {
    private static final String TAG = "q1";

    /**
     * Number of events accepted since the last openFile; reset there so the cap applies per
     * fragment.
     */
    private volatile int logCount;

    public InternalLogCollector() {
        super(TAG);
    }

    public void sendInternalLogs(List<String> fragments, long endTimeMs, String issueId, EventFilter<InternalLogEvent> logger) throws IOException {
        exportEventsWithHooks(fragments, endTimeMs, issueId, "logs", 1, new MessageLengthLimiter(1048576), logger);
    }

    @Override
    public boolean openFile(String key, Long maxTimestamp, boolean secure, boolean install) {
        this.logCount = 0;
        return super.openFile(key, maxTimestamp, secure, install);
    }

    @Override
    public boolean tryAddEvent(InternalLogEvent event, boolean immediate) {
        if (!isWithinTimestamp(event)) {
            return false;
        }

        // At count 1000 the incoming event is copied with a notice message; once that is accepted
        // the count becomes 1001 and every later event is rejected. If the notice is not accepted,
        // the next event becomes the notice again.
        if (this.logCount == 1000) {
            // the last accepted event is replaced by a truncation notice
            InternalLogEvent temporary = new InternalLogEvent(event);
            temporary.withMessage("Too many internal logs for the fragment.");
            event = temporary;
        } else if (this.logCount > 1000) {
            return false;
        }

        boolean result = super.tryAddEvent(event, immediate);
        if (result) {
            this.logCount += 1;
        }
        return result;
    }

    public static class ErrorDetector implements EventFilter<InternalLogEvent> {
        private boolean result;

        public boolean hasError() {
            return this.result;
        }

        @Override
        public void onResult(InternalLogEvent value) {
            if (value != null && value.message != null) {
                String message = value.message.toLowerCase(Locale.ENGLISH);
                // The flag is sticky through |=: once any message contains "exception" or "error"
                // in any case, it stays true.
                this.result |= (message.contains("exception") || message.contains("error"));
            }
        }
    }

    public static class MessageLengthLimiter implements ValueProcessor<InternalLogEvent> {
        private final int limit;
        private int totalLength;

        public MessageLengthLimiter(int limit) {
            this.limit = limit;
        }

        @Override
        public InternalLogEvent transform(InternalLogEvent value) {
            // The message that crosses the limit still passes, e.g. with limit 10 and lengths 6,
            // 6, 3 the first two pass (total 12) and the third is dropped; null events or messages
            // add nothing.
            if (this.totalLength >= this.limit) {
                return null;
            }
            if (value != null && value.message != null) {
                this.totalLength += value.message.length();
            }
            return value;
        }

        @Override
        public boolean isReady() {
            return this.totalLength >= this.limit;
        }
    }
}
