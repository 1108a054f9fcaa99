/*
 * Generic hook that reports readiness and transforms a value of one type.
 */
package com.jalvibex.library;

public interface ValueProcessor<T> {
    boolean isReady();
    T transform(T value);
}
