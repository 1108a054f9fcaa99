/*
 * Pluggable comparison that decides whether two values of T count as equal.
 */
package com.jalvibex.library;

public interface EqualityChecker<T> {
    boolean areEqual(T first, T second);
}
