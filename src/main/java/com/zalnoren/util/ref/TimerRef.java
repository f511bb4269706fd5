package com.zalnoren.util.ref;

import com.zalnoren.util.timer.TimerListener;

/**
 * One-shot notifications that need no Timer service.
 */
public class TimerRef {

  /** Calls listener.timer(event) once, after delay ms, on a timer thread of its own. */
  public static void notifyAfter(final TimerListener listener, long delay, final int event) {
    final java.util.Timer timer = new java.util.Timer("TimerRef", true);
    timer.schedule(new java.util.TimerTask() {
      public void run() {
        try {
          listener.timer(event);
        } finally {
          timer.cancel();
        }
      }
    }, delay);
  }
}
