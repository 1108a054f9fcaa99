package com.jalvibex.library;

import java.io.IOException;

/**
 * Accepts items; adding may fail with an I/O error.
 *
 * @param <T> Type of accepted item
 */
public interface ChunkSink<T> {
    boolean isFull();
    void add(T chunkData) throws IOException;
}
