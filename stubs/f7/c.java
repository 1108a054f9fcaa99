// Stand-in for Kotlin's CharSequence.contains under an obfuscated name.
package f7;

import kotlin.text.StringsKt;

public final class c {
    public static boolean O(String text, String part) { return StringsKt.contains(text, part, false); }
}
