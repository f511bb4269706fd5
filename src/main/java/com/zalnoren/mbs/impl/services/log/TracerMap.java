/*
 * Builds a lookup table that maps integer codes to text labels for log tracing. Small positive
 * codes label counts and timings, code 0 and the negative codes label components, 99 to 114 and
 * 200 label startup steps, and codes from 10001 label events. getStarts returns no table at all.
 */
package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.util.hash.HashIntObjNS;

public class TracerMap {

	/**
	 * Always returns null, so a caller must check for null before using the result.
	 */
	public static HashIntObjNS getStarts() {
		return null;
	}

	/**
	 * Builds a new map on every call; no table is kept between calls.
	 */
	public static HashIntObjNS getMap() {
		// The argument 35 matches the number of entries added below: 6 + 4 + 16 + 1 + 8.
		HashIntObjNS map = new HashIntObjNS(35);
		map.put(1, "Count of Log Entries written");
		map.put(2, "Time for writing StackTrace");
		map.put(3, "Backup made of");
		map.put(4, "Time used to delete old backup files");
		map.put(5, "Time to open log file");
		map.put(6, "Time for flushing buffer");
		map.put(0, "Log Activator"); // LogActivator
		map.put(-256, "LogStore"); // LogStore
		map.put(-257, "LogStack"); // LogStack
		map.put(-258, "LogReDispatcher"); // LogReDispatcher
        // Codes 99 through 113 fall between the BEGIN and END labels of the start method.
        map.put(99, "[BEGIN - start method] Creating Log instance took ");
        map.put(100, "Getting ResourceManager service took ");
        map.put(101, "Adding ServiceListener for DBManager service took ");
        map.put(102, "Creating LogStack took ");
        map.put(103, "Initing and registering EventHandlerListener took ");
        map.put(104, "Creating LogServiceFactory took ");
        map.put(105, "Checking for existing event handlers took ");
        map.put(106, "Initing and starting LogReDispatcher took ");
        map.put(107, "Registering LogService took ");
        map.put(108, "Registering LogReaderService took ");
        map.put(109, "Registering LogFilter took ");
        map.put(110, "Registering LogPlugable took ");
        map.put(111, "Registering RemoteLogReader took ");
        map.put(112, "Registering ManagedService took ");
        map.put(113, "[END - start method] LogActivator.start() method executed for ");
        map.put(114, "Initialization Log Stack took ");
        map.put(200, "Parsing and setting debug properties took ");
        // Codes from 10001 to 10008 label single events rather than durations.
        map.put(10001, "Will set default config props");
        map.put(10002, "Started Log ReDispatcher");
        map.put(10003, "Stopping Log ReDispatcher");
        map.put(10004, "Initing LogStore");
        map.put(10005, "Setting config properties");
        map.put(10006, "Closing LogStack");
        map.put(10007, "Will store log entries");
        map.put(10008, "Closing output streams to log files");
		return map;
	}
}
