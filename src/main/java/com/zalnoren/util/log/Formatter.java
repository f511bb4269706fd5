package com.zalnoren.util.log;

/**
 * Turns a log entry into the text written for it. An implementation named by the property
 * mbs.log.inline_formatter needs a public no-argument constructor.
 */
public interface Formatter {
  String format(int level, long time, long bundleId, String message, Throwable t);
}
