package com.zalnoren.mbs.impl.services.log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

/**
 * An InputStream wrapper adapted to perform reliable zipping of the source remote stream.
 * 
 */
class RemoteZipInputStream extends InputStream
{
  /** Source stream */
  private InputStream        source;
  /** GZip output stream */
  private GZIPOutputStream   gzip;
  /** byte array output stream */
  private ByteArrayOutputStream baos;
  /** byte array input stream */
  private ByteArrayInputStream  bais;
  /** The read buffer */
  private byte[] readBuffer;
  
  /** indicates if the zipped stream data is created */
  private boolean created = false;
  /** indicates if the source data has been fully read */
  private boolean read = false;
  
  /**
   Creates a zipped InputStream which zips input data to a temporary ByteArrayOutputStream and reads the zipped data from it.
   @param source The source input stream to be read
   */
  RemoteZipInputStream(InputStream source)
  {
    this.source = source;
  }
  
  public int read() throws IOException {
    // The first call of any read method compresses the whole source into memory; later calls read
    // from that buffer.
    checkCreated();
    return bais.read();
  }
  
  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }
  
  public int read(byte[] b, int off, int len) throws IOException {
    checkCreated();
    return bais.read(b, off, len);
  }
  
  public int available() throws IOException {
    checkCreated();
    return (bais == null) ? 0 : bais.available();
  }
  
  /** Creates the zipped data if needed */
  private void checkCreated() throws IOException {
    if (created) {
      return;
    }
    // Source is read in 4 KB chunks; the gzip stream uses a 1 KB internal buffer.
    readBuffer = new byte[1024 * 4];
    baos = new ByteArrayOutputStream();
    gzip = new GZIPOutputStream(baos, 1024);
    created = true;
    readFully();
  }
  
  /** Reads the source input stream and zip the data into underlining byte array.*/
  private void readFully() throws IOException {
    if (read) {
      return;
    }
    int bytesRead = source.read(readBuffer);
    // Reading stops on -1 (end of stream) and also on a 0-byte read.
    while (bytesRead > 0) {
      gzip.write(readBuffer, 0, bytesRead);
      gzip.flush();
      bytesRead = source.read(readBuffer);
    }
    readBuffer = null;
    
    try {
      gzip.flush();
      // Closing writes the gzip trailer. If it fails, the error is logged and whatever was
      // compressed is still served.
      gzip.close();
      gzip = null;
    } catch (Throwable t) {
      LogActivator.log.error( "Error occurred while closing output stream!", t );
    }
    
    // The full compressed content is copied into one byte array.
    bais = new ByteArrayInputStream(baos.toByteArray());
    baos.close(); baos = null;
    
    try {
      // The source is closed once consumed, so close() below then only drops the buffer.
      source.close();
      source = null;
    } catch (Throwable t) {
      LogActivator.log.error( "Error occurred while closing input stream!", t );
    }
    read = true;
  }
  
  /** Closes the read byte array, and the source if it was not read to its end */
  public void close() throws IOException {
    // Repeated close calls are no-ops.
    if (bais != null){
      bais.close();
      bais = null;
    }
    if (source != null) {
      source.close();
      source = null;
    }
  }
}
