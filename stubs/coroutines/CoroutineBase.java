// Stand-in for Kotlin's BaseContinuationImpl: a continuation that carries its context.
package coroutines;

import app.context.ContextBase;

public abstract class CoroutineBase implements kotlin.coroutines.Continuation<Object> {
    public ContextBase context;
}
