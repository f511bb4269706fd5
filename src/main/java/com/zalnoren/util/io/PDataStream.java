package com.zalnoren.util.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes values in DataOutputStream's byte layout, so that a DataInputStream reads them back.
 */
public class PDataStream {

  public static void writeInt(int value, OutputStream os) throws IOException {
    new DataOutputStream(os).writeInt(value);
  }

  public static void writeLong(long value, OutputStream os) throws IOException {
    new DataOutputStream(os).writeLong(value);
  }

  public static void writeUTF(String value, OutputStream os) throws IOException {
    new DataOutputStream(os).writeUTF(value);
  }

  /** A boolean telling whether a string follows, then the string as writeUTF writes it. */
  public static void writeString(String value, OutputStream os) throws IOException {
    DataOutputStream out = new DataOutputStream(os);
    out.writeBoolean(value != null);
    if (value != null) {
      out.writeUTF(value);
    }
  }
}
