package com.zalnoren.mbs.services.log;

import java.io.IOException;
import java.io.InputStream;

import org.osgi.service.log.LogEntry;

/** Gives remote access to the log entries and the log files.
 */
public interface RemoteLogReader
{
  LogEntry[] getLogs();

  LogEntry[] getLogsById(long bundleId);

  String[] getLogFileNames();

  InputStream getLogFile(String filename) throws IOException;

  InputStream getLogFile(String filename, boolean zipped) throws IOException;
}
