package com.zalnoren.util.ref;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * Logs a bundle's own messages through the LogService registered in the framework, and to the
 * console when asked to or when there is no LogService.
 */
public class Log {
  private BundleContext bc;
  private boolean debug;
  private boolean printOnConsole;

  public Log(BundleContext bc, boolean debug) {
    this.bc = bc;
    this.debug = debug;
  }

  public void setPrintOnConsole(boolean printOnConsole) {
    this.printOnConsole = printOnConsole;
  }

  public boolean getDebug() {
    return debug;
  }

  /** Logged only when debug is on. */
  public void debug(String message, Throwable t) {
    if (debug) {
      log(LogService.LOG_DEBUG, message, t);
    }
  }

  public void error(String message, Throwable t) {
    log(LogService.LOG_ERROR, message, t);
  }

  public void close() {
    bc = null;
  }

  private void log(int level, String message, Throwable t) {
    boolean logged = false;
    BundleContext context = bc;
    if (context != null) {
      try {
        ServiceReference ref = context.getServiceReference(LogService.class.getName());
        LogService logService = ref == null ? null : (LogService) context.getService(ref);
        if (logService != null) {
          try {
            logService.log(level, message, t);
            logged = true;
          } finally {
            context.ungetService(ref);
          }
        }
      } catch (IllegalStateException e) {
        // the context or the log is no longer valid
      }
    }
    if (printOnConsole || !logged) {
      System.out.println((level == LogService.LOG_ERROR ? "[ERROR] " : "[DEBUG] ") + message);
      if (t != null) {
        t.printStackTrace(System.out);
      }
    }
  }
}
