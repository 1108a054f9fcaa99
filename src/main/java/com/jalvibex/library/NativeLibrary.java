package com.jalvibex.library;

/**
 * Holds a native library base name and the two file names derived from it.
 */
class NativeLibrary {
    final String bundledFileName;
    final String localFileName;
    final String name;

    public NativeLibrary(String libName) {
        this.name = libName;

        // File names of the bundled and of the locally built native library.
        this.bundledFileName = x0.a_2.m("lib", this.name, ".so");
        this.localFileName = x0.a_2.m("lib", this.name, "local.so");
    }
}
