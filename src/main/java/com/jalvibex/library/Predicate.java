/*
 * Single-method test on a value of type T that returns true when the value matches.
 */
package com.jalvibex.library;

public interface Predicate<T> {
    boolean test(T t);
}
