// Stand-in for Kotlin's outlined string helpers: split (keeps empty parts), trim, dropLast(1); hands on to kotlin.text.
package f7;

import java.util.List;

import kotlin.text.StringsKt;

public final class StringUtils2 {
    public static List<String> split(String text, String[] delimiters) { return StringsKt.split(text, delimiters, false, 0); }

    public static CharSequence trim(String text) { return StringsKt.trim(text); }

    public static String removeTrailingSeparator(String text) { return StringsKt.dropLast(text, 1); }
}
