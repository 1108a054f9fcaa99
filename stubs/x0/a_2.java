// Stand-in for Kotlin's outlined string concatenation: builder + a + b.
package x0;

public final class a_2 {
    public static String o(StringBuilder builder, String first, String second) { return builder.append(first).append(second).toString(); }
}
