package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.services.log.RemoteLogReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.osgi.service.log.LogEntry;

/** Implementation of {@link RemoteLogReader} interface.
 */
public class RemoteLogReaderImpl implements RemoteLogReader
{
  /** The logStack for performing the underlining functionality. */
  private LogStack                   logStack;
  
  /** A constructor
   @param logStack
   */
  public RemoteLogReaderImpl(LogStack logStack)
  {
    this.logStack = logStack;
  }
  
  /** Returns an array of the LogEntry objects that are currently in the log.
   @return an array of the LogEntry objects
   */
  public LogEntry[] getLogs()
  {
    // The queue snapshot is built while holding the shared LogStack lock.
    synchronized (LogStack.synch)
    {
      return logStack.getReverseLinearQueue();
    }
  }
  
  /** Returns an array of the LogEntry objects that were logged by the bundle with a specific bundle id.
   @param bundleId the bundle identifier
   @return an array of the LogEntry objects
   */
  public LogEntry[] getLogsById(long bundleId)
  {
    return logStack.getLogs(bundleId);
  }
  
  /** Returns an array of log's file names.
   @return an array of the log's file names
   */
  public String[] getLogFileNames()
  {
    // Without file storage, an empty array is returned.
    return (logStack.logStore == null) ? new String[0] : logStack.logStore.getFileNames();
  }
  
  /** Returns an InputStream of a log's file with current file name.
   @param filename the log's file name
   @return an InputStream of the log's file
   @throws IOException
   */
  public InputStream getLogFile(String filename) throws IOException
  {
    return getLogFile(filename, false);
  }
  
  /** Returns an InputStream of a log's file with current file name.
   @param filename the log's file name
   @param zipped whether the returned data should be gzip compressed
   @return an InputStream of the log's file
   @throws IOException
   */
  public InputStream getLogFile(String filename, boolean zipped) throws IOException
  {
    InputStream is = LogActivator.logStack.getLogFile(filename);
    if (!zipped) {
      // Compression is decided by the ".gz" suffix only. Plain output unpacks .gz files, zipped
      // output compresses plain files, and a zipped request for a .gz file returns it as stored.
      if (filename.endsWith(".gz")) {
        try {
          is = new GZIPInputStream(is);
        } catch (IOException e) {
          is.close();
          throw e;
        }
      }
    } else {
      if (!filename.endsWith(".gz"))
      {
        is = new RemoteZipInputStream(is);
      }
    }
    return is;
  }
}
