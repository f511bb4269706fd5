package com.zalnoren.mbs.services.eventadmin;

import java.util.HashMap;

/**
 * The properties of an event posted to the EventAdmin.
 */
public class EventProperties extends HashMap {
  public EventProperties(int initialCapacity, float loadFactor) {
    super(initialCapacity, loadFactor);
  }
}
