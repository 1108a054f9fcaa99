/*
 * Throws ArithmeticException by dividing by a parsed zero before anything is logged.
 */
package com.jalvibex.library;

class CrashTrigger {
  public static void triggerCrash() {
    DebugLogger.info("CrashTestHelper", "" + (1 / Integer.parseInt("0")));
  }
}
