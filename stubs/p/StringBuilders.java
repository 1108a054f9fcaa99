// Stand-in for Kotlin's outlined StringBuilder starts.
package p;

public final class StringBuilders {
    public static StringBuilder fromString(String start) { return new StringBuilder(start); }

    public static StringBuilder fromStringWithSuffix(String start, String suffix) { return new StringBuilder(start).append(suffix); }
}
