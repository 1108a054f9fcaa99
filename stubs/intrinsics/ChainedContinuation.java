// Stand-in for Kotlin's createCoroutineUnintercepted continuation (with a context): runs the body once and hands its result to the completion.
package intrinsics;

import app.context.ContextBase;
import coroutines.CoroutineBase;
import functions.ContinuationBody;

public final class ChainedContinuation implements kotlin.coroutines.Continuation<Object> {
    public final ContextBase context;
    private final CoroutineBase completion;
    private final ContinuationBody body;

    public ChainedContinuation(CoroutineBase completion, ContextBase context, ContinuationBody body, CoroutineBase self) {
        this.completion = completion;
        this.context = context;
        this.body = body;
    }

    @Override
    public kotlin.coroutines.CoroutineContext getContext() { return completion.getContext(); }

    @Override
    public void resumeWith(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
        Object value = body.invoke(completion);
        if (value != kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED()) completion.resumeWith(value);
    }
}
