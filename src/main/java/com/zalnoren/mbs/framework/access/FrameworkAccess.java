package com.zalnoren.mbs.framework.access;

import com.zalnoren.util.log.Logger;

/**
 * Service of a framework that keeps its own file logger, which the log bundle may share.
 */
public interface FrameworkAccess {
  Logger getFrameworkLogger();

  void saveFrameworkLoggerSettings();
}
