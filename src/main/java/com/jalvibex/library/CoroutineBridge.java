package com.jalvibex.library;

import java.util.concurrent.CompletableFuture;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;

/**
 * Calls a Kotlin suspend function from Java and blocks until its result is there.
 */
final class CoroutineBridge {
    private static final String TAG = "z2";

    private CoroutineBridge() {
    }

    /**
     * The call gets a continuation and returns either its result or COROUTINE_SUSPENDED, in which
     * case the result arrives through the continuation. A failure or an interrupt gives null.
     */
    public static Object await(Function1<Continuation<Object>, Object> call) {
        CompletableFuture<Object> future = new CompletableFuture<>();
        try {
            Object result = call.invoke(new KtorNetworkLogger.FutureContinuation<Object>(future));
            if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                result = future.get();
            }

            ResultKt.throwOnFailure(result);
            return result;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            DebugLogger.error(TAG, "Suspend call failed", t);
        }

        return null;
    }
}
