package com.jalvibex.library;

/**
 * Holds a native library base name and the two file names derived from it.
 */
class a2_2 {
    final String b;
    final String c;
    final String a;

    public a2_2(String libName) {
        this.a = libName;

        // File names of the bundled and of the locally built native library.
        this.b = x0.a_2.m("lib", this.a, ".so");
        this.c = x0.a_2.m("lib", this.a, "local.so");
    }
}
