// Stand-in for Kotlin's Reflection.factory, which the real class keeps private.
package runtime;

public final class ReflectionSupport {
    public static final Object factory = new Object();
}
