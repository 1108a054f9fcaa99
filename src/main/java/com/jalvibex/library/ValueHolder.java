/*
 * Mutable single-value box, used as an out-parameter by callees.
 */
package com.jalvibex.library;

public class ValueHolder<T> {
    public T value;

    public ValueHolder(T value) {
        this.value = value;
    }

    public ValueHolder() {
    }
}
