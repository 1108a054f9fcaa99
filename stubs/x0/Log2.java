// Stand-in for Kotlin's outlined string concatenation (another name for x0.a_2.o).
package x0;

public final class Log2 {
    public static String appendWithSeparator(StringBuilder builder, String first, String second) { return a_2.o(builder, first, second); }
}
