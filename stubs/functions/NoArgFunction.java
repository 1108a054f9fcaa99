// Stand-in for Kotlin's Function0: a function of no arguments, so Java callbacks and Kotlin function references pass as one type.
package functions;

public interface NoArgFunction<R> extends kotlin.jvm.functions.Function0<R> { }
