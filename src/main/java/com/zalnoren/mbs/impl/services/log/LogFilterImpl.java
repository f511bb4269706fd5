/*
 * Answers log queries over a shared LogStack: lookup by id is handed to the stack, while the time
 * query copies matching entries into a new Vector while holding the LogStack.synch lock.
 */
package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.services.log.LogFilter;

import java.util.Enumeration;
import java.util.Vector;

public class LogFilterImpl implements LogFilter {

	private LogStack logStack;

	public LogFilterImpl(LogStack logStack) {
		this.logStack = logStack;
	}
	
	public Enumeration getLogsById(long id) {
		return logStack.getLogElements(id);
	}

	public Enumeration getLogsByTime(long startTime, long endTime) {
		// sync to dodge changes of the queue during the filtering operation
		synchronized(LogStack.synch){
			Vector all = new Vector(logStack.size());
			Enumeration all_enum = logStack.getLog();
			while (all_enum.hasMoreElements()) {
				LogEntryImpl log = (LogEntryImpl) all_enum.nextElement();
				// The scan ends at the first entry older than startTime, so entries after it are
				// never checked.
				if (startTime > log.getTime()){
					break;
				}
				if (log.getTime() <= endTime){
					all.addElement(log);
				}
			}
			return all.elements();
		}
	}

}
