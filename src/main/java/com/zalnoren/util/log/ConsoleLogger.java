/*
 * Prints each formatted entry as one line on standard output; getInstance hands out one shared
 * instance, made on first request.
 */
package com.zalnoren.util.log;

/**
 * Writes log entries to standard output.
 */
public class ConsoleLogger extends Logger {
  private static ConsoleLogger instance;

  public static synchronized ConsoleLogger getInstance() {
    if (instance == null) {
      instance = new ConsoleLogger();
    }
    return instance;
  }

  protected void write(String text) {
    System.out.println(text);
  }

  /**
   * Holds nothing to release, so standard output stays open.
   */
  public void close() {
  }
}
