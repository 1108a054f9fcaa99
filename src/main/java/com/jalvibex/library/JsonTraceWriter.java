/*
 * Writes each item, after process from ProcessingStage, as JSON text to the writer, with commas
 * between the items that were written. Items that process turns into null are skipped, and no
 * comma is added for them.
 */
package com.jalvibex.library;

import java.io.IOException;
import java.io.Writer;

public class JsonTraceWriter<T extends JsonSerializable> extends ProcessingStage<T> {
    private final Writer writer;
    private boolean wroteItem = false;

    public JsonTraceWriter(Writer writer) {
        this.writer = writer;
    }

    @Override
    public void add(T item) throws IOException {
        JsonSerializable processed = (JsonSerializable) process(item);
        if (processed != null) {
            if (this.wroteItem) {
                this.writer.append(',');
            }
            this.writer.append(JsonUtils.toJsonString(processed.toJsonObject()));
            this.wroteItem = true;
        }
    }
}
