/*
 * Thread that hands queued log entries to LogListener callbacks one at a time, taking entry and
 * listener pairs from an EventQueue. processEvent records the called listener and the start tick
 * so checkTime can detect an overlong callback. newEventDispatcher then may blacklist that
 * listener and purge its pairs before starting a replacement dispatcher. The low bit of state
 * marks a stopped dispatcher.
 */
package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.framework.event.EventThread;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import org.osgi.service.log.LogListener;

class LogEntryDispatcher extends EventThread {
	private LogStack logStack;	
	
	/**
	 * Hard cap on pending events; queuesize only sets the initial EventQueue capacity.
	 */
	private static final int queueLimit = 1000;		
	
	static int queuesize;
	
	static int timeLimit = 10;
	
	static boolean blacklist = false;
	
	static {
		initProps(true);
	}
	
	static void initProps(boolean update) {
		queuesize = PropertyUtils.getInteger(LogActivator.bc, "mbs.events.queue.size",
                									 100);
		timeLimit = PropertyUtils.getInteger(LogActivator.bc, "mbs.log.callback.timeout",
												 10);
		blacklist = PropertyUtils.getBoolean(LogActivator.bc, "mbs.events.blacklist");
	}
	
	/**  
	 * constructor 
	 */
	public LogEntryDispatcher(LogStack logStack) {
		super(null, "Log Entry Dispatcher ", new EventQueue(queuesize));				
		this.logStack = logStack;
	}
	
	public LogEntryDispatcher(LogEntryDispatcher dispatcher) {
		super(dispatcher);		
		this.logStack = dispatcher.logStack;		
	}
	
	/**  
	 * addEvent method
	 */
	public void addEvent(Object event) {
		synchronized (queue) {
			// Events past the cap, or arriving after stopIt, are dropped.
			if (queue.size() == queueLimit) {
				LogActivator.log.debug(NLS.fmt("Log queue is full! Skipping log event {0}",
										 event), null);
				return;
		    }					
			
			if ((state & 1) != 0) {
				return;
			}				
			
			addEvent(event, true);
		}			
	}		
	
	/**  
	 * processEvent method
	 */
	public void processEvent() {	
		LogEntryImpl logEntry;
		
		synchronized (queue) {		  
			if ((state & 1) != 0) {
				return;
		    }
			
			Object pair[] = (Object[]) element;
			logEntry = (LogEntryImpl)pair[0];
			// bad and time mark a callback in progress; they are set under the lock, but the
			// listener runs outside it.
			bad = pair[1];
		    time = Time.getTick();
		}						
		
		try {
		  ((LogListener)bad).logged(logEntry);
		} catch(Throwable t) {
			print(t);
		} finally { 
		  synchronized (queue) {
			if ((state & 1) != 0) {
				return;
			}
			time = 0;
			bad = null;
		  }
		}	
	} 
	
	/**
	* checkTime method
	*/
	public boolean checkTime() {
		// With timeLimit 10, a tick difference of 12500 gives 12, which is over the limit; 10999
		// gives 10, which is not.
		if(time > 0 && ((Time.getTick() - time) / 1000) > timeLimit) { 
			return true;
		}
		
		return false;
	}		
	
	/**  
	 * newEventDispatcher method
	 */ 
	public void newEventDispatcher() {
		if(bad == null) {
			state &= 0xfe;
		} else {
			try {
				if(blacklist) {
					LogActivator.logReader.removeListener(bad);
					synchronized (LogStack.logReaders) {
					  // With a counter of zero, the whole queue is cleared instead of only this
					  // listener's pairs.
					  if(LogReaderServiceImpl.counter == 0) {
					    queue.clear();
					  } else {
					    ((EventQueue)queue).removeBadListener(bad);
					  }
					}
				}				
				
			    LogEntryDispatcher dispatcher = new LogEntryDispatcher(this);
			    dispatcher.start();
			    LogActivator.logStack.eventDispatcher = dispatcher;
			} catch (Throwable t) {
				print(t);				
				state &= 0xfe;
			}
		}
	}
	
	/**  
	 * stopIt method
	 */ 
	public void stopIt() {
		synchronized (queue) {						
			// Bit 2 of state decides whether a thread waiting on the queue is woken after it is
			// emptied.
			boolean release = (state & 2) != 0;
			state |= 1;
			element = null;
			queue.clear();
			
			if (release) {
				queue.notify();
		    }
		}
		logStack = null;
	}	
	
	/**
	 * Logs an error thrown while calling back a log listener
	 */
	public void print(Throwable exception) {
	  LogActivator.log.error(NLS.fmt("[LogService] An error while calling back a log listener from thread: {0}",
	  						         getName()),
								 exception);					
	}
	
	/**
	* Priority of the dispatcher thread
	*/
	public int getThreadPriority() {
	  return Thread.NORM_PRIORITY;
	}
}
