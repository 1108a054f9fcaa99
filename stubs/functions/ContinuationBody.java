// Stand-in for Kotlin's suspend-lambda body type (Function1 of a continuation).
package functions;

public interface ContinuationBody extends kotlin.jvm.functions.Function1<Object, Object> { }
