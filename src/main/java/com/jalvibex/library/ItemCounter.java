/*
 * Mutable holder for an int count, starting at 0, that callers update through the public field.
 */
package com.jalvibex.library;

public class ItemCounter {
    public int count;
}
