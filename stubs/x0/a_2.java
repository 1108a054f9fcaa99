// Stand-in for Kotlin's outlined string concatenation helpers.
package x0;

public final class a_2 {
    private a_2() {
    }

    public static String m(String a, String b, String c) {
        return a + b + c;
    }

    public static String o(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }
}
