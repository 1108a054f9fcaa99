// Stand-in for the Kotlin-lambda to OnSuccessListener adapter: hands each result to the function.
package listeners;

import kotlin.jvm.functions.Function1;

public final class ListenerAdapter {
    public final Object function;
    public final int variant;

    public ListenerAdapter(Object function, int variant) {
        this.function = function;
        this.variant = variant;
    }

    public void onSuccess(Object result) { ((Function1<Object, ?>) function).invoke(result); }
}
