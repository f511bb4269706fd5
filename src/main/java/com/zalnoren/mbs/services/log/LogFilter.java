package com.zalnoren.mbs.services.log;

import java.util.Enumeration;

/** The interface LogFilter provides additional filter methods over the current storage - the internal queue or the log files.
 */
public interface LogFilter
{
  /** Returns the Enumeration of the LogEntry objects between given time interval.
   Each element of the Enumeration is a LogEntry object.
   @param startTime starting time
   @param endTime ending time
   @return the Enumeration of the LogEntry objects
   */
  Enumeration getLogsByTime(long startTime, long endTime);
  
  /** Returns an Enumeration of the LogEntry objects that were logged by the bundle with a specific bundle id.
   Each element of the Enumeration is a LogEntry object.
   @param bundleId the bundle identifier
   @return an Enumeration of the LogEntry objects
   */
  Enumeration getLogsById(long bundleId);
}
