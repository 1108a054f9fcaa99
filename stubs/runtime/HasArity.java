// Stand-in for Kotlin's FunctionBase (a function that tells its arity).
package runtime;

public interface HasArity extends kotlin.jvm.internal.FunctionBase { }
