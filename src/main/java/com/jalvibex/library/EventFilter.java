/*
 * Callback that receives values one at a time; InternalLogCollector.ErrorDetector implements it to
 * scan log messages.
 */
package com.jalvibex.library;

public interface EventFilter<T> {
    void onResult(T value);
}
