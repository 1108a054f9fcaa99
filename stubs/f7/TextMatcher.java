// Stand-in for Kotlin's outlined string tests: endsWith(", ") and replace; hands on to kotlin.text.
package f7;

import kotlin.text.StringsKt;

public final class TextMatcher {
    public static boolean hasTrailingSeparator(String text) { return StringsKt.endsWith(text, ", ", false); }

    public static String replace(String text, String oldValue, String newValue) { return StringsKt.replace(text, oldValue, newValue, false); }
}
