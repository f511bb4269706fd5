package com.zalnoren.util.log;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Holds another throwable's message and printed stack trace, so an entry keeps them without
 * keeping the throwable.
 */
public class ThrowableWrapper extends Throwable {
  /** The printed stack trace of the wrapped throwable. */
  public char[] stackTrace;

  public ThrowableWrapper(Throwable t) {
    super(t.getMessage());
    StringWriter trace = new StringWriter();
    t.printStackTrace(new PrintWriter(trace, true));
    stackTrace = trace.toString().toCharArray();
  }

  public void printStackTrace(PrintStream s) {
    s.print(stackTrace);
    s.flush();
  }

  public void printStackTrace(PrintWriter s) {
    s.print(stackTrace);
    s.flush();
  }
}
