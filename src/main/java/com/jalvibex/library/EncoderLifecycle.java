/*
 * Two-method contract, start then stop, taking no arguments and returning nothing.
 */
package com.jalvibex.library;

public interface EncoderLifecycle {
    void start();

    void stop();
}
