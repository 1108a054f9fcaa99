// Stand-in for Kotlin's joinToString(separator); hands on to kotlin.collections.
package util;

import java.util.List;

public final class CollectionUtils {
    public static String join(String separator, List<?> items) { return p6.d_2.w0(separator, items); }
}
