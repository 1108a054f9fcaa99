/*
 * Writes every byte to a primary stream and copies it to added target streams until a copy would
 * pass the byte limit. From then on the copies stop for good, while the primary keeps receiving
 * all data. isLimitReached tells a caller whether the targets hold an incomplete copy.
 */
package com.jalvibex.library;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

class LimitedTeeOutputStream extends OutputStream {
    private final OutputStream primary;
    private final List<OutputStream> targets = new ArrayList<>();
    /**
     * Integer.MAX_VALUE by default; setLimit changes it and returns this for chaining.
     */
    private int limit = Integer.MAX_VALUE;
    /**
     * Bytes copied to the targets so far; a rejected write is not counted.
     */
    private int writtenCount;
    private boolean limitReached;

    public LimitedTeeOutputStream(OutputStream primary) {
        this.primary = primary;
    }

    public LimitedTeeOutputStream setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    @Override
    public void close() throws IOException {
        primary.close();
        for (OutputStream target : targets) {
            target.close();
        }
    }

    @Override
    public void flush() throws IOException {
        primary.flush();
        for (OutputStream target : targets) {
            target.flush();
        }
    }

    @Override
    public void write(int i) throws IOException {
        // The primary always gets the data first, whatever the limit state.
        primary.write(i);
        if (limitReached) {
            return;
        }

        // Single bytes can fill the count exactly up to the limit: with limit 3, bytes one to
        // three are copied and the fourth sets the flag.
        if (writtenCount >= limit) {
            limitReached = true;
            return;
        }

        for (OutputStream target : targets) {
            target.write(i);
        }
        writtenCount += 1;
    }

    /**
     * A target added after writes have begun misses the earlier bytes.
     */
    public void addTarget(OutputStream targetStream) {
        this.targets.add(targetStream);
    }

    public boolean isLimitReached() {
        return limitReached;
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        primary.write(bytes);
        if (limitReached) {
            return;
        }

        // An array goes to the targets whole or not at all: with limit 100 and 90 copied, a
        // 20-byte write sets the flag, and none of it reaches the targets.
        if (writtenCount + bytes.length > limit) {
            limitReached = true;
            return;
        }

        for (OutputStream target : targets) {
            target.write(bytes);
        }
        writtenCount += bytes.length;
    }

    @Override
    public void write(byte[] bytes, int offset, int count) throws IOException {
        primary.write(bytes, offset, count);
        if (limitReached) {
            return;
        }

        // Same all-or-nothing rule, applied only to the count bytes of the slice.
        if (writtenCount + count > limit) {
            limitReached = true;
            return;
        }

        for (OutputStream target : targets) {
            target.write(bytes, offset, count);
        }
        writtenCount += count;
    }
}
