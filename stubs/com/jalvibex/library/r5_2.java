// Stand-in for an obfuscated item type that only the unused a4_2 names.
package com.jalvibex.library;

public class r5_2 {
}
