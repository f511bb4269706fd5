package com.zalnoren.util.time;

public class Time {

  /** The current time in milliseconds. */
  public static long getTick() {
    return System.currentTimeMillis();
  }
}
