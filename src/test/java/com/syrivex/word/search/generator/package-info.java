/**
 * One graphics mode for every test that starts MainActivity: a JVM loads the JNI library
 * "generator" into one class loader only, and Robolectric gives each graphics mode its own
 * sandbox (class loader), so tests of a second mode would find createPuzzleW unlinked.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.syrivex.word.search.generator;

import org.robolectric.annotation.GraphicsMode;
