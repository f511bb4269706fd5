package formatter;

import com.zalnoren.util.log.Formatter;

/** A line format named by mbs.log.inline_formatter in the tests. */
public class BracketFormatter implements Formatter {
  public String format(int level, long time, long bundleId, String message, Throwable t) {
    return "[" + level + "|" + bundleId + "|" + message + "|" + (t == null ? "" : t.getMessage()) + "]";
  }
}
