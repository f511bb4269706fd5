package com.zalnoren.mbs.framework.event;

/**
 * A thread that takes events off a queue and hands each to processEvent(). A callback that overruns
 * (checkTime) gets the thread marked stopped, and newEventDispatcher() decides whether it goes on or
 * a replacement takes over the queue.
 */
public abstract class EventThread extends Thread {
  /** The pending events; also the lock for state, element, bad and time. */
  protected Queue queue;
  /** Bit 1: stopped. Bit 2: waiting on the queue. */
  protected int state;
  /** The event being processed. */
  protected Object element;
  /** The callback target being run, if any. */
  protected Object bad;
  /** When the running callback started, or 0. */
  protected long time;

  public EventThread(ThreadGroup group, String name, Queue queue) {
    super(group, name);
    this.queue = queue;
  }

  /**
   * A replacement for a thread whose callback overran; it takes over the old thread's queue.
   */
  public EventThread(EventThread old) {
    this(old.getThreadGroup(), old.getName(), old.queue);
  }

  public void run() {
    setPriority(getThreadPriority());
    while (true) {
      synchronized (queue) {
        while ((state & 1) == 0 && queue.size() == 0) {
          state |= 2;
          try {
            queue.wait();
          } catch (InterruptedException e) {
          }
          state &= ~2;
        }
        if ((state & 1) != 0) {
          return;
        }
        element = queue.get();
      }
      processEvent();
    }
  }

  /**
   * Queues an event; the caller holds the queue lock. A waiting thread is woken. A busy one whose
   * callback overran is marked stopped and newEventDispatcher() is called, when check is set.
   */
  public void addEvent(Object event, boolean check) {
    queue.put(event);
    if ((state & 2) != 0) {
      queue.notify();
    } else if (check && checkTime()) {
      state |= 1;
      newEventDispatcher();
    }
  }

  public abstract void processEvent();

  public abstract boolean checkTime();

  public abstract void newEventDispatcher();

  public abstract int getThreadPriority();
}
