package com.zalnoren.util.common;

public class ThreadUtils {

  /** Creates the thread without starting it. */
  public static Thread createThread(ThreadGroup group, Runnable target, String name) {
    return new Thread(group, target, name);
  }
}
