package com.zalnoren.mbs.services.db;

import java.io.IOException;

/**
 * A store of values under keys made of path elements.
 */
public interface DB {
  Object getValue(String[] key);

  void setValue(String[] key, Object value, byte type) throws IOException;
}
