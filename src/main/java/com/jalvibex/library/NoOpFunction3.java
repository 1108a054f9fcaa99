/*
 * Kotlin Function3 that ignores its three arguments and always returns null.
 */
package com.jalvibex.library;

import kotlin.jvm.functions.Function3;

public final class NoOpFunction3 implements Function3 {

    @Override
    public Object invoke(Object p1, Object p2, Object p3) {
        return null;
    }
}
