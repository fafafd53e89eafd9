/*
 * Helpers for step reporting: a sleep that ignores interrupts, a space-only blank check, and
 * stringify and tautString, which turn a value into display text and cut it to a configured
 * length.
 */
package com.zennenia.flows.core;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

class SjfUtil {

  /**
   * Read once from sjf.step.content.print.max.length, default 60; zero or less turns truncation
   * off.
   */
  private static final int MAX_LEN = Integer.parseInt(System.getProperty("sjf.step.content.print.max.length", "60"));

  static void sleep(long timeToSleep) {
    long wakeUpTime = System.currentTimeMillis() + timeToSleep;
    // keeps sleeping until the wake-up time is reached, even when interrupted
    while (timeToSleep > 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(timeToSleep);
      } catch (InterruptedException ignored) {
      }
      // Recomputes the remaining time after each wake-up. For example, with a wake-up time of
      // 1000, an interrupt at 700 leaves 1000 - 700 - 1 = 299 ms.
      timeToSleep = wakeUpTime - System.currentTimeMillis() - 1;
    }
  }

  /**
   * Only the space character counts as blank, so a string of tabs returns true, an empty string
   * returns false, and null is not accepted.
   */
  static boolean isNotBlank(String s) {
    char[] chars = s.toCharArray();
    boolean res = false;
    for (char c : chars) {
      if (c != ' ') {
        res = true;
        break;
      }
    }
    return res;
  }

  static String stringify(Object val) {
    String res;
    try {
      if (val == null) {
        res = "null";
      } else if (val instanceof StepContent) {
        res = ((StepContent) val).stringValue();
      } else {
        // Invokes the first public method found carrying StringValue with no arguments and casts
        // its result to String; any failure falls back to toString.
        Method svMethod = Arrays.stream(val.getClass().getMethods())
            .filter(m -> m.isAnnotationPresent(StringValue.class))
            .findFirst().orElse(null);
        if (svMethod == null)
          res = val.toString();
        else res = (String) svMethod.invoke(val);
      }
    } catch (Exception ex) {
      System.err.println("Failed to stringify value '" + val + "'! Using default `toString` value. Error: " + ex.getMessage());
      res = val.toString();
    }
    return res;
  }

  static String tautString(String res) {
    // With the default of 60, a 75-character string becomes its first 60 characters plus "...".
    if (res != null && MAX_LEN > 0 && res.length() > MAX_LEN)
      res = res.substring(0, MAX_LEN) + "...";
    return res;
  }
}
