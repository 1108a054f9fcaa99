// Stand-in for an obfuscated header type that only the unused a4_2 names.
package com.jalvibex.library;

public class b4_2 {
}
