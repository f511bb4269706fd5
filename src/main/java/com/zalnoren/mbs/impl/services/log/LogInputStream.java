package com.zalnoren.mbs.impl.services.log;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream over a log file handed out by LogStack.getLogFile; threads waiting on it are woken when
 * it is closed.
 */
class LogInputStream extends FilterInputStream {
  /** True until the stream is closed. */
  volatile boolean isOpened = true;
  /** The file read. */
  File file;

  LogInputStream(InputStream in) {
    super(in);
  }

  void setFile(File file) {
    this.file = file;
  }

  public void close() throws IOException {
    try {
      super.close();
    } finally {
      synchronized (this) {
        isOpened = false;
        notifyAll();
      }
    }
  }
}
