// Stand-in for Kotlin's joinToString and flatten-to-list helpers; hands on to kotlin.collections.
package p6;

import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class CollectionUtils {
    public static String join(String separator, List<?> items) { return d_2.w0(separator, items); }

    public static Collection<?> flatten(Iterable<?> items) { return CollectionsKt.toCollection(items, new java.util.ArrayList<>()); }
}
