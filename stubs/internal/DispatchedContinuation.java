// Stand-in for kotlinx.coroutines' DispatchedContinuation: resumes the continuation through its dispatcher.
package internal;

import continuation.ContinuationProvider;
import coroutines.Dispatcher;

public final class DispatchedContinuation implements kotlin.coroutines.Continuation<Object> {
    public final Dispatcher dispatcher;
    public final ContinuationProvider continuation;

    public DispatchedContinuation(Dispatcher dispatcher, ContinuationProvider continuation) {
        this.dispatcher = dispatcher;
        this.continuation = continuation;
    }

    @Override
    public kotlin.coroutines.CoroutineContext getContext() { return continuation.getContext(); }

    @Override
    public void resumeWith(Object result) { dispatcher.dispatch(() -> continuation.resumeWith(result)); }
}
