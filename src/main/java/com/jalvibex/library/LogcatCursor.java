/*
 * Reusable out-parameter for StringParsing.parseNumber: a parsed value, whose null LogcatReader
 * treats as a failed parse, and the offset to continue from.
 */
package com.jalvibex.library;

public class LogcatCursor {
  public Integer value;
  public int offset;
}
