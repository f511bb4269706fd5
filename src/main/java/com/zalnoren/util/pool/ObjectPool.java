package com.zalnoren.util.pool;

import java.util.Vector;

/**
 * Keeps released instances of a class for reuse.
 */
public class ObjectPool {
  private Class type;
  private Vector free;

  /**
   * @param type a class with a public no-argument constructor
   * @param initial the initial room for released instances
   * @param increment how much that room grows by
   */
  public ObjectPool(Class type, int initial, int increment) {
    this.type = type;
    free = new Vector(initial, increment);
  }

  /** A released instance, else a new one. */
  public synchronized Object getObject() {
    int size = free.size();
    if (size > 0) {
      Object o = free.elementAt(size - 1);
      free.removeElementAt(size - 1);
      return o;
    }
    try {
      return type.newInstance();
    } catch (Exception e) {
      throw new IllegalStateException(e.toString());
    }
  }

  public synchronized void releaseObject(Object o) {
    free.addElement(o);
  }
}
