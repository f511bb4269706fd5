/*
 * Lets an object write its state to a stream and read it back.
 */
package com.zalnoren.util.io;

import java.io.InputStream;
import java.io.OutputStream;

public interface Externalizable {
  void writeObject(OutputStream os) throws Exception;

  void readObject(InputStream is) throws Exception;
}
