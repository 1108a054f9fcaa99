// Stand-in for an obfuscated StringBuilder outline helper that the decompiled SDK calls.
package outline;

public final class StringBuilders {
    private StringBuilders() {
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }
}
