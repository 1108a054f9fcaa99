// Stand-in for Kotlin's ContinuationImpl: a continuation that caches its intercepted form.
package continuation;

import app.context.ContextBase;

public abstract class ContinuationProvider implements kotlin.coroutines.Continuation<Object> {
    public Object intercepted;
    public ContextBase context;
}
