// Stand-in for Kotlin's Intrinsics under an obfuscated name with (name, value) argument order: hands on to kotlin.jvm.internal.Intrinsics.
package y6;

import kotlin.jvm.internal.Intrinsics;

public final class e_2 {
    public static void e(String name, Object value) { Intrinsics.checkNotNullParameter(value, name); }

    public static void d(String expression, Object value) { Intrinsics.checkNotNullExpressionValue(value, expression); }

    public static boolean a(Object first, Object second) { return Intrinsics.areEqual(first, second); }

    public static void b(Object value) { Intrinsics.checkNotNull(value); }

    public static void g(String property) { Intrinsics.throwUninitializedPropertyAccessException(property); }
}
