// Stand-in for Kotlin's collection helpers under an obfuscated name: joinToString(separator) and last(); hands on to kotlin.collections.
package p6;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class d_2 {
    public static String w0(String separator, List<?> items) { return CollectionsKt.joinToString(items, separator, "", "", -1, "...", null); }

    public static Object x0(List<?> items) { return CollectionsKt.last(items); }
}
