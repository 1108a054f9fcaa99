// Stand-in for an obfuscated pair-of-ints type that only the unused a1_2 names.
package com.jalvibex.library;

public interface l3 {
    int a();

    int b();
}
