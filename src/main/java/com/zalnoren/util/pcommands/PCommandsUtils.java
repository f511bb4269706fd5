package com.zalnoren.util.pcommands;

import java.io.PrintStream;

/**
 * Helpers for printing console tables.
 */
public class PCommandsUtils {

  /**
   * Pads a column of the given width in which used characters were printed, with at least one
   * space.
   * @return how many characters the line now runs past the column's end, 0 when the text fitted
   */
  public static int printSpaces(PrintStream output, int width, int used) {
    int spaces = width - used;
    if (spaces < 1) {
      spaces = 1;
    }
    for (int i = 0; i < spaces; i++) {
      output.print(' ');
    }
    return used + spaces - width;
  }

  /**
   * Prints the text as the last column of a line, wrapping it into lines of width characters, and
   * ends the line. The first line is shortened by overflow, the amount the columns before ran over.
   */
  public static void fillColumn(PrintStream output, int width, String text, int overflow) {
    if (text == null) {
      text = "";
    }
    int end = Math.min(text.length(), Math.max(1, width - overflow));
    output.println(text.substring(0, end));
    for (int start = end; start < text.length(); start += width) {
      output.println(text.substring(start, Math.min(text.length(), start + width)));
    }
  }
}
