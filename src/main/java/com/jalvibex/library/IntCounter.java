package com.jalvibex.library;

/**
 * A mutable int shared between a loop and the callbacks it starts.
 */
public class IntCounter {
    public int value;
}
