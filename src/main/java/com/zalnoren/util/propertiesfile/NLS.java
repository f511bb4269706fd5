/*
 * Fills numbered marks in a pattern. Both public forms put their arguments into an array for one
 * loop, which replaces every occurrence of each mark in turn.
 */
package com.zalnoren.util.propertiesfile;

/**
 * Puts arguments in place of {0}, {1}... in a message pattern.
 */
public class NLS {

  public static String fmt(String pattern, Object arg) {
    return fmt(pattern, new Object[] {arg});
  }

  public static String fmt(String pattern, Object arg0, Object arg1) {
    return fmt(pattern, new Object[] {arg0, arg1});
  }

  private static String fmt(String pattern, Object[] args) {
    StringBuffer result = new StringBuffer(pattern);
    for (int i = 0; i < args.length; i++) {
      String mark = "{" + i + "}";
      String value = String.valueOf(args[i]);
      // The search resumes after the inserted value, so "{0}-{0}" with "a" gives "a-a". A value
      // that contains a later mark such as {1} is still replaced when that mark's turn comes.
      for (int at = result.toString().indexOf(mark); at >= 0;
           at = result.toString().indexOf(mark, at + value.length())) {
        result.replace(at, at + mark.length(), value);
      }
    }
    return result.toString();
  }
}
