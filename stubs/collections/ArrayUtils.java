// Stand-in for Kotlin's Array.contains: hands on to kotlin.collections.
package collections;

public final class ArrayUtils {
    public static boolean contains(Object[] array, Object element) { return kotlin.collections.ArraysKt.contains(array, element); }
}
