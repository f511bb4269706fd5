package com.zalnoren.util.timer;

public interface TimerListener {
  /** Called when a notification the listener asked for is due. */
  void timer(int event);
}
