// Stand-in for Kotlin's Function1 as a value transformer.
package functions;

public interface Transformer<P, R> extends kotlin.jvm.functions.Function1<P, R> { }
