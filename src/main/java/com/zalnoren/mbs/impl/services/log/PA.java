package com.zalnoren.mbs.impl.services.log;

import java.io.File;
import java.security.PrivilegedExceptionAction;
import java.util.Dictionary;

/**
 * LogStack's privileged work, for one user at a time: lock(), set p and type, then run it through
 * AccessController. Type 1 sets the configuration properties p; type 2 opens the log file p.
 */
class PA implements PrivilegedExceptionAction {
  Object p;
  int type;
  private boolean locked;

  synchronized void lock() {
    while (locked) {
      try {
        wait();
      } catch (InterruptedException e) {
      }
    }
    locked = true;
  }

  public Object run() throws Exception {
    try {
      if (type == 1) {
        LogActivator.logStack.setConfigProps((Dictionary) p, false);
        return null;
      }
      return LogActivator.logStack.logStore.getInputStream((File) p, true);
    } finally {
      synchronized (this) {
        p = null;
        locked = false;
        notifyAll();
      }
    }
  }
}
