// Stand-in for Kotlin's createCoroutineUnintercepted continuation (empty context): runs the body once and hands its result to the completion.
package intrinsics;

import coroutines.CoroutineBase;
import functions.ContinuationBody;

public final class ContextContinuation implements kotlin.coroutines.Continuation<Object> {
    private final CoroutineBase completion;
    private final ContinuationBody body;

    public ContextContinuation(CoroutineBase completion, CoroutineBase self, ContinuationBody body) {
        this.completion = completion;
        this.body = body;
    }

    @Override
    public kotlin.coroutines.CoroutineContext getContext() { return kotlin.coroutines.EmptyCoroutineContext.INSTANCE; }

    @Override
    public void resumeWith(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
        Object value = body.invoke(completion);
        if (value != kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED()) completion.resumeWith(value);
    }
}
