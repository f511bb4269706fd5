/*
 * Hands each requesting bundle its own log reader, registers it in the shared LogStack.logReaders
 * vector, and lets it hold log listeners while it stays registered. Every listener change runs
 * while locked on that vector, and that lock also guards the static counter of listeners across
 * all readers. getService must run first, because add and remove calls on a reader not found in
 * the vector do nothing. ungetService drops the reader and takes its listeners off the counter,
 * while reading the log is passed straight to the activator's shared log stack.
 */
package com.zalnoren.mbs.impl.services.log;

import java.util.Enumeration;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;

class LogReaderServiceImpl implements LogReaderService, ServiceFactory {
    /**
     * Created lazily on the first accepted listener, starting with room for 10 and growing by one;
     * it stays null for readers that never got a listener.
     */
    protected Vector        listeners;
    // total number of listeners held by all reader instances
    protected static int    counter = 0;

    public static void init() {
        synchronized (LogStack.logReaders) {
            counter = 0;
        }
    }

    public void addLogListener(LogListener listener) {
        if(LogStack.logReaders == null) {
            return; // no instances - no counter -> no listeners;
        }
        synchronized (LogStack.logReaders) {
            if (LogStack.logReaders.size() == 0) {
                return;
            }
            // only readers handed out by getService() accept listeners
            if (!LogStack.logReaders.contains(this)) {
                return;
            }
            // A listener already held by any registered reader is ignored, so each listener sits
            // in at most one reader and adds to the counter once.
            if (!isListenerPresent(listener)) {
                if (listeners == null) {
                    listeners = new Vector(10, 1);
                }
                listeners.addElement(listener);
                counter++;
            }
        }
    }
    
    public void removeLogListener(LogListener listener) {
        if(LogStack.logReaders == null) {
            return; // no instances - no counter -> no listeners;
        }
        synchronized (LogStack.logReaders) {
            if (LogStack.logReaders.size() == 0) {
                return;
            }
            // only readers handed out by getService() hold listeners
            if (!LogStack.logReaders.contains(this)) {
                return;
            }
            if (listeners != null) {
                if (listeners.removeElement(listener)) {
                    counter--;
                }
            }
        }
    }
    
    /**
     * Scans every registered reader and drops the listener wherever it is found, decrementing the
     * counter once per reader that held it.
     */
    protected void removeListener(Object listener) {
        if(LogStack.logReaders == null) {
            return; // no instances - no counter -> no listeners;
        }
        synchronized (LogStack.logReaders) {
            int size = LogStack.logReaders.size();
            if (size == 0) {
                return;
            }
            for (int i = 0; i < size; i++) {
                LogReaderServiceImpl uLogReader = (LogReaderServiceImpl)LogStack.logReaders.elementAt(i);
                if (uLogReader.listeners != null) {
                    if (uLogReader.listeners.removeElement(listener)) {
                        counter--;
                    }
                }
            }
        }

    }

	public Enumeration getLog() {
		return LogActivator.logStack.getLog();
	}

    public Object getService(Bundle bundle , ServiceRegistration registration) {
        LogReaderServiceImpl r = new LogReaderServiceImpl();
        synchronized(LogStack.logReaders) {
            LogStack.logReaders.addElement( r );
        }
        return r;
    }
    
    public void ungetService(Bundle bundle, ServiceRegistration registration, Object resource) {
        // always remove the registration
        if(LogStack.logReaders == null) {
            return; // no instances - no counter -> no listeners;
        }
        synchronized (LogStack.logReaders) {
            if (LogStack.logReaders.size() == 0) {
                return;
            }
            // The counter is reduced only when the resource was actually registered; for example,
            // with two readers holding 3 and 2 listeners the counter is 5, and releasing the first
            // leaves 2.
            if(LogStack.logReaders.removeElement(resource)) {
                // drop the reader's listeners from the counter
                if (((LogReaderServiceImpl)resource).listeners != null) {
                    counter -= ((LogReaderServiceImpl)resource).listeners.size();
                }
            }
        }
    }
    
    /**
     * Reads the shared vector without locking, so callers hold the lock on LogStack.logReaders, as
     * addLogListener does.
     */
    protected static boolean isListenerPresent( Object listener ) {
      for (int i = 0; i < LogStack.logReaders.size(); i++) {
            LogReaderServiceImpl uLogReader = (LogReaderServiceImpl)
                    LogStack.logReaders.elementAt(i);
          if (uLogReader.listeners != null) {
              if (uLogReader.listeners.contains(listener)) {
                  return true;
              }
          }
      }
      return false;
    }

}
