// Stand-in for Kotlin's Function marker interface.
package core;

public interface FunctionMarker<R> extends kotlin.Function<R> { }
