package com.zalnoren.util.log;

import com.zalnoren.util.text.DateFormat;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A destination of log entries.
 */
public abstract class Logger {
  /** Entries go to the console only, no files; set by the System property mbs.log.simple=true. */
  public static final boolean LOG_SIMPLE = "true".equals(System.getProperty("mbs.log.simple"));

  private static final String[] LEVELS = {"", "ERROR", "WARNING", "INFO", "DEBUG"};

  /**
   * The default line: time, level, bundle id and message, then the stack trace when there is an
   * exception.
   */
  static final Formatter DEFAULT_FORMATTER = new Formatter() {
    public String format(int level, long time, long bundleId, String message, Throwable t) {
      String line = DateFormat.format(time) + " " + (level > 0 && level < LEVELS.length ? LEVELS[level] : "LEVEL " + level)
                    + " #" + bundleId + " " + message;
      if (t == null) {
        return line;
      }
      StringWriter trace = new StringWriter();
      t.printStackTrace(new PrintWriter(trace, true));
      return line + System.getProperty("line.separator") + trace.toString().trim();
    }
  };

  protected boolean debugOn = true;
  protected Formatter formatter = DEFAULT_FORMATTER;

  /** DEBUG entries are dropped while debug is off. */
  public void log(int level, long time, long bundleId, String message, Throwable t) {
    if (level == 4 && !debugOn) {
      return;
    }
    write(formatter.format(level, time, bundleId, message, t));
  }

  /** Writes one formatted entry. */
  protected abstract void write(String text);

  public void setDebugOn(boolean debugOn) {
    this.debugOn = debugOn;
  }

  public void setFormatter(Formatter formatter) {
    this.formatter = formatter;
  }

  public abstract void close();
}
