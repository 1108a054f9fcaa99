// Stand-in for Kotlin's String.equals(other, ignoreCase = false) under an obfuscated name.
package f7;

import kotlin.text.StringsKt;

public final class k_2 {
    public static boolean L(String first, String second) { return StringsKt.equals(first, second, false); }
}
