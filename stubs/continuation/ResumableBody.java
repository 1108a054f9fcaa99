// Stand-in for a suspend lambda that can create its own continuation (Kotlin BaseContinuationImpl.create).
package continuation;

import coroutines.CoroutineBase;

public interface ResumableBody {
    kotlin.coroutines.Continuation<Object> create(CoroutineBase completion);
}
