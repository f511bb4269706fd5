/*
 * Turns an entry that carries an exception into a short log line naming an id, while the full
 * trace goes to strace.txt under that id. Ids come from one counter shared by every call. getFiles
 * adds strace.txt to the files a FileLogger reports.
 */
package com.zalnoren.util.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * A FileLogger that writes each exception's stack trace to strace.txt beside the log, under a
 * running id that the log line names.
 */
public class FileLoggerExt extends FileLogger {
  private int lastExceptionId;
  private File strace;

  public FileLoggerExt(File dir, int backups) {
    super(dir, backups);
    strace = new File(dir, "strace.txt");
  }

  public void log(int level, long time, long bundleId, String message, Throwable t) {
    // Entries without an exception, and DEBUG entries while debug is off, skip the trace file and
    // use no id; Logger.log then writes or drops them.
    if (t == null || (level == 4 && !debugOn)) {
      super.log(level, time, bundleId, message, t);
      return;
    }
    int id;
    synchronized (this) {
      // The id is taken and the trace written under one lock, so traces appear in strace.txt in id
      // order; the first exception gets 1.
      id = ++lastExceptionId;
      try {
        dir.mkdirs();
        PrintStream trace = new PrintStream(new FileOutputStream(strace, true), false, "UTF-8");
        trace.println("Exception ID: " + id);
        t.printStackTrace(trace);
        trace.println();
        trace.close();
      } catch (IOException e) {
        System.err.println("[FileLoggerExt] Could not write strace.txt: " + e);
      }
    }
    // The formatter gets no throwable, so the trace is not written twice; message "x" with id 3
    // becomes "x [Exception ID: 3]", even if strace.txt could not be written.
    super.log(level, time, bundleId, message + " [Exception ID: " + id + "]", null);
  }

  /** The files of a FileLogger, then strace.txt when written yet. */
  public synchronized File[] getFiles() {
    File[] files = super.getFiles();
    if (!strace.exists()) {
      return files;
    }
    File[] result = new File[files.length + 1];
    System.arraycopy(files, 0, result, 0, files.length);
    result[files.length] = strace;
    return result;
  }

  public synchronized int getLastExceptionId() {
    return lastExceptionId;
  }

  /**
   * The next exception gets id + 1.
   */
  public synchronized void setLastExceptionId(int id) {
    lastExceptionId = id;
  }
}
