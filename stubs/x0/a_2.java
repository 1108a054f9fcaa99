// Stand-in for an obfuscated string-concatenation helper that the decompiled SDK calls.
package x0;

public final class a_2 {
    private a_2() {
    }

    public static String m(String a, String b, String c) {
        return a + b + c;
    }
}
