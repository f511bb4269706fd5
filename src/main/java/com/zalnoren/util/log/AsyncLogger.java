package com.zalnoren.util.log;

import java.util.Vector;

/**
 * Keeps formatted entries in memory and writes them on a thread of its own, once entriesThreshold
 * entries wait or timeThreshold ms have passed.
 */
public abstract class AsyncLogger extends Logger implements Runnable {
  private Vector pending = new Vector();
  private int entriesThreshold = 1000;
  private int timeThreshold = 60000;
  private Thread writer;
  private boolean closed;

  protected synchronized void write(String text) {
    pending.addElement(text);
    if (writer == null && !closed) {
      writer = new Thread(this, "Log Writer");
      writer.setDaemon(true);
      writer.start();
    }
    if (pending.size() >= entriesThreshold) {
      notifyAll();
    }
  }

  public synchronized void run() {
    while (!closed) {
      try {
        wait(timeThreshold > 0 ? timeThreshold : 0);
      } catch (InterruptedException e) {
      }
      flush();
    }
  }

  /** Writes what waits, now. */
  public synchronized void flush() {
    if (pending.size() > 0) {
      String[] texts = new String[pending.size()];
      pending.copyInto(texts);
      pending.removeAllElements();
      writeEntries(texts);
    }
  }

  /** Writes the entries, oldest first. */
  protected abstract void writeEntries(String[] texts);

  public int getEntriesThreshold() {
    return entriesThreshold;
  }

  public synchronized void setEntriesThreshold(int entriesThreshold) {
    this.entriesThreshold = entriesThreshold;
    notifyAll();
  }

  public int getTimeThreshold() {
    return timeThreshold;
  }

  public synchronized void setTimeThreshold(int timeThreshold) {
    this.timeThreshold = timeThreshold;
    // the writer waits anew with this threshold
    notifyAll();
  }

  /** Writes the rest and ends the thread. */
  public synchronized void close() {
    closed = true;
    notifyAll();
    flush();
  }
}
