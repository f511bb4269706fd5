package com.zalnoren.util.log;

/**
 * Hands entries straight to a logger.
 */
public class FileLoggerDirect {
  private Logger logger;

  public FileLoggerDirect(Logger logger) {
    this.logger = logger;
  }

  public void log(int level, long time, long bundleId, String message, Throwable t) {
    logger.log(level, time, bundleId, message, t);
  }

  /** Makes the logger write what it holds. */
  public void flush() {
    if (logger instanceof AsyncLogger) {
      ((AsyncLogger) logger).flush();
    }
  }
}
