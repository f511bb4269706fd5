package com.zalnoren.util.timer;

/**
 * Service calling listeners back after a period.
 */
public interface Timer {
  /**
   * @param type 1 repeats the call every period, any other value calls once
   * @param period the period in milliseconds
   * @param event the value handed to the listener
   */
  void addNotifyListener(TimerListener listener, int priority, int type, long period, int event);

  void removeListener(TimerListener listener, int event);
}
