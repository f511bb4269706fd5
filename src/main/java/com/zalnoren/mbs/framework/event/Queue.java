package com.zalnoren.mbs.framework.event;

/**
 * Growable circular buffer. The live slots run from first to last, wrapping around the end of the
 * array; an empty queue has first 0, last -1 and count 0.
 */
public class Queue {
  protected Object[] queue;
  protected int first = 0;
  protected int last = -1;
  protected int count = 0;
  /** The array length given at construction, to which clear() shrinks a grown buffer. */
  protected int initial;

  public Queue(int initial) {
    this.initial = initial;
    queue = new Object[initial];
  }

  /**
   * Adds the element after the newest one. A full array is doubled, its contents copied oldest
   * first, so the order is kept.
   */
  public void put(Object element) {
    if (count == queue.length) {
      Object[] grown = new Object[queue.length * 2 + 1];
      if (count > 0) {
        if (first <= last) {
          System.arraycopy(queue, first, grown, 0, count);
        } else {
          System.arraycopy(queue, first, grown, 0, queue.length - first);
          System.arraycopy(queue, 0, grown, queue.length - first, last + 1);
        }
      }
      queue = grown;
      first = 0;
      last = count - 1;
    }
    if (++last == queue.length) {
      last = 0;
    }
    queue[last] = element;
    count++;
  }

  /**
   * Removes and returns the oldest element, or null when the queue is empty.
   */
  public Object get() {
    if (count == 0) {
      return null;
    }
    Object element = queue[first];
    queue[first] = null;
    if (++first == queue.length) {
      first = 0;
    }
    if (--count == 0) {
      first = 0;
      last = -1;
    }
    return element;
  }

  public int size() {
    return count;
  }

  public void clear() {
    for (int i = 0; i < queue.length; i++) {
      queue[i] = null;
    }
    first = 0;
    last = -1;
    count = 0;
  }
}
