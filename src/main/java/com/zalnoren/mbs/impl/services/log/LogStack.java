package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.framework.event.Queue;
import com.zalnoren.mbs.framework.event.SystemListener;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.common.ThreadUtils;
import com.zalnoren.util.log.Logger;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogService;

/**
 * The Log Stack contains a queue with the LogEntryImpl objects. The LogStack is
 * responsible for dispatching to ListenerImpl objects log entries about the
 * framework, services and bundles.
 */
class LogStack extends Queue implements BundleListener, FrameworkListener, TimerListener, ServiceListener, SystemListener, Runnable {

	/**
	 * The list of all log readers.
	 */
	protected static Vector logReaders;

	/**
	 * The activator.
	 */
	protected LogActivator activator;

	/**
	 * The Log Storage.
	 */
	protected LogStorage logStore;

	/**
	 * The storeTimeout variable contains the time in seconds to be observed
	 * after every storing of the log entries in the file. Function of the log
	 * is to write all the content off all the entries not stored in the file.
	 */
	private int storeTimeout = 10;

	/**
	 * The thresholdLevel contains the importance of entry which has to be
	 * kept in the log. All entries with level value equal or lower than the
	 * thresholdLevel are kept. By default the value is set to debug
	 * importance.
	 */
	private int thresholdLevel = LogService.LOG_DEBUG;

	/**
	 * logCount variable contains the number of logs stored in the queue.
	 */
	private int logCount = 300;

	/**
	 * Defines the time which getLogFile() should wait for permition to open and read the current log file.
	 */
	private static long breakTimeout;

	static{
        String t = PropertyUtils.getProperty(LogActivator.bc, "mbs.core.timeout", null);
        if(t != null){
            try{
                // The wait is 70% of mbs.core.timeout, so "30000" gives 21000 ms. A missing or
                // unparsable value also falls back to 21000 ms.
                breakTimeout = (long) (Long.parseLong(t) * 0.7);
            }catch(Throwable re){
                breakTimeout = 21000L;
            }
        }else{
            breakTimeout = 21000L;
        }
    }

	/**
	 * Indicates whenever we should log platform events. 
	 */
	boolean osgievents = false;

	/**
	 * The timer Service reference.
	 */
	private ServiceReference timerRef;

	/**
	 * The timer. Set by getTimer();
	 */
	protected Timer timer;
	
	/**
	 * Indicates whenever the stack was closed.
	 * After close is called all log readers will throw IllegalStateException
	 */
	protected boolean closeEntered = false;

	/**
	 * The synchronization object for LogStorage.
	 */
	protected static final Object synch = new Object();

	/**
	 * The event handler object.
	 */
	protected LogEntryDispatcher eventDispatcher;

	/* initialized at construction time */
	PA pa = new PA();

	/** The hashtable containing all current InputStreams via getLogFile() Api call. */
	protected Hashtable userInputSream;

	/**
	 * Indicates whether the actions for delayed log init should be executed.
	 * It is initialized on start and accesed by addLogEntry().
	 */
	private volatile boolean inFWStart;

	/**
	 * Contains the log entries that will be flushed on fwStarted().
	 */
	private Vector startingLogs;
	
	/**
	 * Indicates that we are initing LogStack. Used for making sure that we won't
	 * recurse deep into if called by activator.initLogStack().
	 */
	boolean inInitStack;
	
	/**
	 * Used for init entries if initStorage() was nested. 
	 */
	Vector initStackLogs;
	
	/**
	 * A thread waiting for framework to start (when called bundles have had the chance of
	 * registering services like ConfigAdmin and Timer which we would need).
	 */
	private Thread startWaiter;
	
    /**
     * Sets topLevel Log File (Usually Log File for Framework)
     */
	private static String EXTERNAL_PATH_THROUGH_PROPERTY = PropertyUtils.
        getProperty(LogActivator.bc, "mbs.log.externalPath", null);
    
	/**
	 * Constructor.
	 * 
	 * @param activator - current activator
	 */
	public LogStack(LogActivator activator) {
		super(100);
		// This must run before the listeners are registered below. Events arriving afterwards then
		// already see the start-wait state and the startingLogs vector.
		initDelayedLogWrite();
		this.activator = activator;
		// The reader list is static and is replaced on every construction. close() sets it to
		// null.
		logReaders = new Vector(0, 2); // <LogReaderService>
		initStorage();
		// Listeners are registered only after the storage exists.
		LogActivator.bc.addServiceListener(this);

		LogActivator.bc.addBundleListener(this);
		LogActivator.bc.addFrameworkListener(this);
	}

	private void initStorage(final int bFileCount, final int fLength, final boolean toExternal, final String externalPath,
			final int entriesThreshold, final int timeThreshold) {
		synchronized (synch) {
			try {
				if (LogActivator.log.getDebug()) {
					LogActivator.log.debug("[LogStack] Initing LogStore", null);
				}
				if (logStore != null) {
					// Storage is rebuilt only when external output is requested and the storage
					// reports that the path change needs a restart. Otherwise it is reconfigured
					// in place.
					if (toExternal && logStore.needRestart(externalPath)) {
						logStore.close();
						logStore = null;
					} else {
						logStore.configure(true, bFileCount, fLength, entriesThreshold, timeThreshold);
					}
				}
				if (logStore == null) {
					// External output uses the configured path only when toExternal is set;
					// otherwise it falls back to the mbs.log.externalPath property.
					logStore = new LogStorage(bFileCount, fLength, LogActivator.INLINE_LOG_FORMAT ? null : "strace.txt",
						toExternal ? externalPath : EXTERNAL_PATH_THROUGH_PROPERTY, LogActivator.bc, entriesThreshold, timeThreshold);
				}
				if (storeTimeout > 0) {
					getTimerFromFW();
				}
			} catch (Throwable ioe) {
				// If initialisation fails, logStore may stay null. addLogEntry() then lets the
				// activator retry through initLogStack().
				LogActivator.log.error("[LogService] Error while trying to init log storage.", ioe);
			}
		}
	}

	/**
	 * Enables delayed writing of log entries while the framework is starting
	 * and starts the thread that waits for the framework start.
	 */
	private void initDelayedLogWrite() {
		// Delayed writing applies only when mbs.log.startwait is true and the system bundle (id 0)
		// is still STARTING.
		inFWStart = PropertyUtils.getBoolean(LogActivator.bc, "mbs.log.startwait")
			&& LogActivator.bc.getBundle(0l).getState() == Bundle.STARTING;
		if (!inFWStart) {
			return;
		}
		startingLogs = new Vector(5);
		startWaiter = ThreadUtils.createThread(null, this, "Log Start Waiter Thread");
		startWaiter.start();
	}

	/**
	 * Run method. Used to waith for the framework to start. See initDelayedLogWrite
	 * and startWaiter variable.
	 */
	public void run() {
		String t = PropertyUtils.getProperty(LogActivator.bc, "mbs.log.startwait.timeout", null);
		// The default wait is 120 * 1000 = 120000 ms, that is two minutes.
		long waitingTime = t == null ? 120 * 1000 : Long.parseLong(t);
		try {
			// fwStarted() interrupts this sleep when the framework STARTED event arrives. The call
			// that follows is then a no-op, because inFWStart is already false.
			Thread.sleep(waitingTime);
		} catch (InterruptedException ie) {
		}
		fwStarted();
	}

	/**
	 * Inits storage on LogStack construct. This init is made when config admin
	 * is not available. Entries initialized here will be published when
	 * threshold level (1000, 60000) is met.
	 */
	private void initStorage() {
		synchronized (synch) {
			try {
				// These are the defaults until configuration arrives: 5 backup files, length 128,
				// and publishing after 1000 entries or 60000 ms.
				logStore = new LogStorage(5, 128, LogActivator.INLINE_LOG_FORMAT ? null : "strace.txt",
                        EXTERNAL_PATH_THROUGH_PROPERTY, LogActivator.bc, 1000, 60000);
								
				if (storeTimeout > 0) {
					getTimerFromFW();
				}
			} catch (Throwable ioe) {
				LogActivator.log.error("[LogService] Error while trying to init log storage.", ioe);
			}
		}
	}

	/**
	 * Method used by LogActivator to set the configuration properties of the
	 * service.
	 * 
	 * @param props -
	 *            logger configuration properties
	 * @param security
	 *            whenever to run in privilegided block.
	 */
	protected void setConfigProps(final Dictionary props, boolean security) {
		if (security) {
			pa.lock();
			pa.p = props;
			pa.type = 1;
			// On success the properties are fully handled by the privileged call. On failure they
			// are applied directly in this thread instead.
			try {
				AccessController.doPrivileged(pa);
				return;
			} catch (PrivilegedActionException pae) {
				LogActivator.log.error("[LogService] Error setting default configuration: ", pae.getException());
			}
		}

		if (LogActivator.log.getDebug()) {
			LogActivator.log.debug("[LogStack] Setting config properties", null);
		}

		// reusing variables thresholdLevel, storeTimeout, logCount, logStore
		this.thresholdLevel = ((Integer) props.get("thresholdlevel")).intValue();

		// backupFileCount and fileLength are used to configure logStore 
		boolean tStore = ((Boolean) props.get("tostore")).booleanValue();
        int lCount = ((Integer) props.get("logcount")).intValue();
		
		int bFileCount = 0;
		int fLength = 0;
		boolean toExternal = false;

		// initialize osgievents prop
		this.osgievents = ((Boolean) props.get("osgievents")).booleanValue();

		String externalPath = null;
		if (tStore) {
			// storetimeout, backupfilecount and filelength are read only when storing is on.
			// toexternalstorage may be absent and then defaults to false.
			this.storeTimeout = ((Integer) props.get("storetimeout")).intValue();
            bFileCount = ((Integer) props.get("backupfilecount")).intValue();
            fLength = ((Integer) props.get("filelength")).intValue();
            Boolean temp = (Boolean) props.get("toexternalstorage");
            if (temp != null) {
            	toExternal = temp.booleanValue();
            }
            externalPath = (String) props.get("externalpath");
			// storeTimeout is in seconds, so 10 becomes 10000 ms.
			initStorage(bFileCount, fLength, toExternal, externalPath, lCount, this.storeTimeout * 1000);
		} else if(this.logStore != null) {
			// When storing is off, storeTimeout keeps its previous value.
			this.logStore.configure(true, bFileCount, fLength, lCount, this.storeTimeout * 1000);
		}
		// Shrinking drops the oldest entries at once. For example, 300 queued entries with a new
		// logcount of 100 lose 200. Entries still referenced are dequeued but not released.
		if (lCount > this.logCount) {
			this.logCount = lCount;
		} else if (lCount < this.logCount) {
			// just decrease
			this.logCount = lCount;
			LogEntryImpl removed = null;
			while (super.count > this.logCount) {
				removed = (LogEntryImpl) get();
				if (removed != null && !removed.referenced) {
					removed.release();
				}
			}
		}
	}

	/**
	 * Adds a log entry to the log queue.
	 * 
	 * @param logEntry -
	 *            entry to addd
	 * @param security
	 *            whenever to run in privilegided block.
	 */
	protected void addLogEntry(LogEntryImpl logEntry, boolean security) {
		// all the time: add log entry in queue
		synchronized (synch) {
			if(closeEntered){
				// we are closing log
				throw new IllegalStateException("[Log Service] closing now, can not keep your log entry.");
			}
			// we can be enterered in privilegided block from setConfigProps() 
			logEntry.referenced = true;
			// A lower level value is more severe. An entry above the threshold is neither queued
			// nor stored, but it is still dispatched to listeners below.
			if (logEntry.getLevel() <= this.thresholdLevel) {
				LogEntryImpl removed = null;

				// With logCount > 0 the oldest entries are evicted until there is room, so the
				// queue never exceeds logCount after the put. With logCount 0 the queue is emptied
				// and then holds only the new entry.
				while ((this.logCount > 0 && super.count >= this.logCount)
						|| (this.logCount == 0 && super.count > 0)) {
					removed = (LogEntryImpl) get();
					// release memory for the removed element
					if (removed != null && !removed.referenced) {
						removed.release();
					}
				}

				put(logEntry);
				// are we waiting for the framework to start and contains
				// entries to write to it
				if (inFWStart) {
					// While waiting for the framework start, entries are collected here rather
					// than stored. fwStarted() writes all of them.
					startingLogs.addElement(logEntry);
				}
				// initialized within some PA block
				if (logStore == null && !activator.configured && !inInitStack) {
					activator.initLogStack(security);
				}
				if (!inFWStart) {
					if (inInitStack) {
						if (initStackLogs == null) {
							initStackLogs = new Vector(3);
						}
						initStackLogs.addElement(logEntry);
					} else if (logStore != null) {
						logStore.store(logEntry, osgievents);
					}
				}
			}
		}

		/**
		 * dispatch with system listener
		 */
		Object[] list = null;
		boolean sendToListeners = false;
		// Serialize first. startDispatching()/start() and stopDistaptching()/
		// stopIt() are a critical section.
		synchronized (logReaders) {
			// With no registered listeners the dispatcher thread is stopped. It is recreated
			// lazily by the next entry that has listeners.
			if (LogReaderServiceImpl.counter == 0) {
				if (eventDispatcher != null) {
					eventDispatcher.stopIt();
					eventDispatcher = null;
				}
			} else {
				sendToListeners = true;
				// The dispatcher thread is created under the log bundle's context. The caller's
				// previous context is restored in the finally block, even if creation fails.
				if (eventDispatcher == null) {
					String name = null;
					try {
						if(LogActivator.resman != null){
							name = LogActivator.resman.getCurrentContextName();
							LogActivator.resman.switchToBundleContext(LogActivator.bc.getBundle());
						}
						eventDispatcher = new LogEntryDispatcher(this);
						eventDispatcher.start();
					}finally{
						if (name != null) {
							LogActivator.resman.switchToContext(name);
						}
					}
				}
				int off = 0;
				list = new Object[LogReaderServiceImpl.counter];
				int size = logReaders.size();
				// such a situation should not normally happen
				// rarely it happens that counter is > than the
				// actual number(list.length) of listeners.
				// perhaps because LogListenerImpl.close() not called
				for (int i = 0; i < size && off < LogReaderServiceImpl.counter; i++) {
					LogReaderServiceImpl logReader = (LogReaderServiceImpl) logReaders.elementAt(i);
					if (logReader.listeners != null) {
						for (int j = 0; j < logReader.listeners.size(); j++) {
							list[off++] = logReader.listeners.elementAt(j);
						}
					}
				}
			}
		}

		if (sendToListeners) {
			// A local copy is needed because close() or another addLogEntry() may set
			// eventDispatcher to null once the logReaders lock is released.
			LogEntryDispatcher eventDispatcherTmp = eventDispatcher;
			sendToListeners = eventDispatcherTmp != null;
			if (sendToListeners) { // eventDispatcher.stopIt() could be called
				for (int i = 0; i < list.length; i++) {
					eventDispatcherTmp.addEvent(new Object[] { logEntry, list[i] });
				}
			}
		}
		if (!sendToListeners) {
			// then there are no listeners or LogStack is closing down
			synchronized (synch) {
				logEntry.referenced = false;
			}
		}
	}

	/**
	 * Return the queue elements.
	 * 
	 * @return the queue elements
	 */
	protected Enumeration getLog() {
		synchronized (synch) {
			// The enumeration works on a copy taken under the lock and yields entries newest
			// first.
			return elements();
		}
	}

	/**
	 * Return the queue elements from bundle with given id.
	 * 
	 * @param id
	 * @return the queue elements
	 */
	protected Enumeration getLogElements(long id) {
		return getLog(id).elements();
	}

	/**
	 * Returns vector with all log entries for bundle with given id.
	 * 
	 * @param id
	 *            - bundle id
	 * @return Vector - all elements containing in the queue
	 */
	private Vector getLog(long id) {
		Vector v = new Vector(5, 5); // <LogEntryImpl>
		Enumeration e = getLog();
		while (e.hasMoreElements()) {
			LogEntryImpl le = (LogEntryImpl) e.nextElement();
			Bundle b = le.getBundle();
			// Entries without a bundle never match any id.
			if (b != null && id == b.getBundleId()) {
				v.addElement(le);
			}
		}
		return v;
	}

	/**
	 * Returns an array with all log entries for bundle with given id.
	 * 
	 * @param id
	 *            - bundle id
	 * @return LogEntry[] - all elements containing in the queue
	 */
	protected LogEntry[] getLogs(long id) {
		Vector v = getLog(id);
		LogEntry le[] = new LogEntry[v.size()];
		v.copyInto(le);
		return le;
	}

	/**
	 * Logs a change in the services state in the framework. The entry
	 * description contains the service interfaces, the service state and the
	 * id of the registering bundle.
	 * 
	 * @param sEv -
	 *            service event
	 */
	public void serviceChanged(ServiceEvent sEv) {
		int level = LogService.LOG_INFO;
		String type;
		ServiceReference sRef = sEv.getServiceReference();
		String classes[] = (String[]) sRef.getProperty(Constants.OBJECTCLASS);
		switch (sEv.getType()) {
		/****/
		case ServiceEvent.REGISTERED:
			type = "Service {0} (bundle: {1}) REGISTERED";
			synchronized (synch) {
				// try to get timer service if posible, else no timer
				if (storeTimeout > 0 && timerRef == null) {
					for (int i = 0; i < classes.length; i++) {
						if (classes[i].equals(Timer.class.getName())) {
							timerRef = sRef;
							getTimer();
							break;
						}
					}
				}
			}
			break;
		/****/
		case ServiceEvent.MODIFIED:
			type = "Service {0} (bundle: {1}) MODIFIED";
			level = LogService.LOG_DEBUG;
			break;
		/****/
		case ServiceEvent.UNREGISTERING:
			type = "Service {0} (bundle: {1}) UNREGISTERING";
			synchronized (synch) {
				if (sRef.equals(timerRef)) {
					ungetTimer();
				}
			}
			break;
		/****/
		default:
			type = "Service {0} (bundle: {1}) CHANGED";
		}

		// closeEntered is read without the lock. addLogEntry() checks it again and throws, which
		// is ignored here.
		if(!closeEntered){
			// indicates we are closed into addLogEntry()
			Bundle bundle = sRef.getBundle();
			// A bundle id of -1 is used when the reference no longer has a registering bundle.
			long bid = null != bundle ? bundle.getBundleId() : -1;
			type = NLS.fmt(type, str(classes), Long.toString(bid));
			LogEntryImpl le = LogEntryImpl.get(sEv.getServiceReference().getBundle(), null, level,
					type, sEv.getServiceReference(), System.currentTimeMillis());
			le.osgi = true;
			try{
				addLogEntry(le, false);
			}catch(IllegalStateException ise){
				// closing in the mean time. just ignore.
			}
		}
	}

	/**
	 * Constructs a string for a service.
	 * 
	 * @param classes -
	 *            registered interfaces
	 * @return String - description of the registered interfaces
	 */
	private String str(String classes[]) {
		if (classes == null || classes.length == 0) {
			return "";
		}
		StringBuffer type = new StringBuffer();
		type.append(classes[0]);
		for (int i = 1; i < classes.length; i++) {
			type.append(", ").append(classes[i]);
		}
		return type.toString();
	}

	/**
	 * Listener about the change of the state of the bundle. Dispatch the
	 * information in the log entry and add it to the queue.
	 * 
	 * @param bEv -
	 *            bundle event
	 */
	public void bundleChanged(BundleEvent bEv) {
		Bundle b = bEv.getBundle();
		String type;
		switch (bEv.getType()) {
		/****/
		case BundleEvent.INSTALLED:
			type = "Bundle #{0} - \"{1}\": INSTALLED";
			break;
		/****/
		case BundleEvent.STARTED:
			type = "Bundle #{0} - \"{1}\": STARTED";
			break;
		/****/
		case BundleEvent.STOPPED:
			type = "Bundle #{0} - \"{1}\": STOPPED";
			break;
		/****/
		case BundleEvent.UPDATED:
			type = "Bundle #{0} - \"{1}\": UPDATED";
			break;
		/****/
		case BundleEvent.UNINSTALLED:
			type =  "Bundle #{0} - \"{1}\": UNINSTALLED";
			break;
		/****/
		case BundleEvent.RESOLVED:
			type = "Bundle #{0} - \"{1}\": RESOLVED";
			break;
		/****/
		case BundleEvent.UNRESOLVED:
			type = "Bundle #{0} - \"{1}\": UNRESOLVED";
			break;
		/****/
		case BundleEvent.STARTING:
			type = "Bundle #{0} - \"{1}\": STARTING";
			break;
		/****/
		case BundleEvent.STOPPING:
			type = "Bundle #{0} - \"{1}\": STOPPING";
			break;
		/****/
		default:
			type = "Bundle #{0} - \"{1}\": CHANGED";
		}
		
		if(!closeEntered){
			type = NLS.fmt(type, Long.toString(b.getBundleId()), getBundleJarName(b.getLocation()));
			LogEntryImpl le = LogEntryImpl.get(bEv.getBundle(), null, LogService.LOG_INFO, type, null,
					System.currentTimeMillis());
			le.osgi = true;
			try{
				addLogEntry(le, false);
			}catch(IllegalStateException ise){
				// closing in the mean time. just ignore.
			}
		}
	}

	/**
	 * Returns bundle Jar name for the location string.
	 * 
	 * @param jarName -
	 *            the location string
	 * @return String - jar name
	 */
	private static final String getBundleJarName(String jarName) {
		// The location must not be empty, because charAt(length - 1) is read first.
		int length = jarName.length();
		// remove the ending slash - system bundle
		if (jarName.charAt(length - 1) == '/') {
			jarName = jarName.substring(0, length - 1);
			length--;
		}
		// remove platform specific path separators
		jarName = jarName.replace('\\', '/');
		int start, end;
		// remove the location protocol
		for (start = 0; (end = jarName.indexOf(':', start)) != -1; start = end + 1) {
		}
		// A slash at index 0 does not move start.
		int tmp = jarName.lastIndexOf('/'); // jarName is with replaced
		// separators
		if (tmp > 0) {
			start = tmp + 1;
		}
		String jarNameL = jarName.toLowerCase();
		// remove the extension
		end = jarNameL.indexOf(".jar", start);
		if (end < 0) {
			end = jarNameL.indexOf(".zip", start);
		}
		if (end < 0) {
			end = jarNameL.indexOf(".jxe", start);
		}
		if (end < 0) {
			end = length;
		}
		return jarName.substring(start, end);
	}

	/**
	 * Dispatches system event from framework. An entry with type STARTED,
	 * ERROR, PACKAGES REFRESHED, STARTLEVEL CHANGED, WARNING or INFO is stored
	 * in the logs.
	 * 
	 * @param fEv -
	 *            framework event
	 */
	public void frameworkEvent(FrameworkEvent fEv) {
		try{
			LogEntryImpl le = null;
			switch (fEv.getType()) {
			/****/
			case FrameworkEvent.STARTED:
				le = LogEntryImpl.get(fEv.getBundle(), null, LogService.LOG_INFO, "FrameworkEvent STARTED",
					null, System.currentTimeMillis());
				// fwStarted() runs before the STARTED entry is added, so that entry is stored
				// directly instead of being buffered.
				fwStarted();
				break;
			/****/
			case FrameworkEvent.ERROR:
				le = LogEntryImpl.get(fEv.getBundle(), fEv.getThrowable(), LogService.LOG_ERROR, "FrameworkEvent ERROR",
					null, System.currentTimeMillis());
				break;
			/****/
			case FrameworkEvent.PACKAGES_REFRESHED:
				le = LogEntryImpl.get(fEv.getBundle(), null, LogService.LOG_INFO, "FrameworkEvent PACKAGES REFRESHED",
					null, System.currentTimeMillis());
				break;
			/****/
			case FrameworkEvent.STARTLEVEL_CHANGED:
				le = LogEntryImpl.get(fEv.getBundle(), null, LogService.LOG_INFO, "FrameworkEvent STARTLEVEL CHANGED",
					null, System.currentTimeMillis());
				break;
			/****/
			case FrameworkEvent.WARNING:
				// WARNING events are logged at INFO level. Event types not listed here produce no
				// entry.
				le = LogEntryImpl.get(fEv.getBundle(), null, LogService.LOG_INFO, "FrameworkEvent WARNING",
					null, System.currentTimeMillis());
				break;
			/****/
			case FrameworkEvent.INFO:
				le = LogEntryImpl.get(fEv.getBundle(), null, LogService.LOG_INFO, "FrameworkEvent INFO",
					null, System.currentTimeMillis());
				break;
			}
			if (le != null) {
				le.osgi = true;
				addLogEntry(le, false);
			}
		}catch(IllegalStateException ise){
			// closing in the mean time. just ignore.
		}
	}

	/**
	 * Get timer service from framework and start it to control periodic writing
	 * the log entries in the file. The period is given from storeTimeout
	 * variable.
	 */
	private void getTimerFromFW() {
		timerRef = LogActivator.bc.getServiceReference(Timer.class.getName());
		getTimer();
	}

	private void getTimer() {
		if (timerRef != null) {
			timer = (Timer) LogActivator.bc.getService(timerRef);
		} else {
			LogActivator.log.debug("[LogService] Warning: TimerService is unavailable!", null);
		}
		if (timer != null) {
			// The period is storeTimeout in milliseconds, for example 10 s gives 10000. The long
			// multiplication avoids int overflow.
			timer.addNotifyListener(this, 5, 1, storeTimeout
					* 1000L, 0);
		}
	}

	private void ungetTimer() {
		if (timer != null) {
			timer.removeListener(this, 0);
			LogActivator.bc.ungetService(timerRef);
			timer = null;
			timerRef = null;
		}
	}

	/**
	 * Close the LogStack.
	 */
	protected void close() {
		if (LogActivator.log.getDebug()) {
			LogActivator.log.debug("[LogStack] Closing LogStack", null);
		}

		// Listeners are removed first so that no new framework events arrive during shutdown.
		LogActivator.bc.removeServiceListener(this);
		LogActivator.bc.removeBundleListener(this);
		LogActivator.bc.removeFrameworkListener(this);		
		
		// Hidden properties are pushed while the storage is still open.
		timer(0); // log state before
		// unget timer
		// update in activator also
		synchronized (synch) {
			// Setting this under synch makes every later addLogEntry() and getLogFile() call fail.
			closeEntered = true;
			if (logStore != null) {
				// stop logging periodically (timerevent)
				ungetTimer();
				if (LogActivator.log.getDebug()) {
					LogActivator.log.debug("[LogStack] Will store log entries", null);
				}
				logStore.close();
				logStore = null;
			}
			// clean the entire Log Stack.
			clear();
		}// end of synchronized block
		// stop all reader
		synchronized (logReaders) {
			// The reader list is emptied and dropped. The dispatcher is stopped last, outside both
			// locks.
			LogReaderServiceImpl.counter = 0;
			logReaders.removeAllElements();
			logReaders = null;
		}

		if (eventDispatcher != null) {
			eventDispatcher.stopIt();
			eventDispatcher = null;
		}
	}

	/**
	 * Periodically print the log queue in file. (timerevent)
	 * 
	 * @param event
	 */
	public void timer(int event) {
		// logStore may already be null here once close() has run.
		LogActivator.updateHiddenProps(logStore);
	}

	/**
	 * Clears the log queue and log storage
	 */
	public void clearCommand() {
		synchronized (synch) {
			// clears the log queue
			clear();
			// override the log storage
			if (!Logger.LOG_SIMPLE && logStore != null) {
				logStore.adapter.flush();
			}
		}
	}

	/**
	 * Return the content of the log file.
	 * 
	 * @param name
	 *            the current log file or name+"1"/... backup files
	 * 
	 * @return the whole log file content
	 */
	public InputStream getLogFile(String name) throws IOException {
		LogInputStream in;
		synchronized(synch) {

			if (closeEntered) {
				throw new IOException( "[Log Reader] Log Store is closing" );
			}
			if (logStore == null) {
				throw new IOException( "[Log Reader] Log Store is disabled" );
			}
			File f = logStore.getLogFile(name);
			in = userInputSream != null ? (LogInputStream) userInputSream.get(f) : null;
			if(in == null || !in.isOpened){
				if (LogActivator.security) {
		            pa.lock();
					pa.p = f;
					pa.type = 2;
					try {
						in = (LogInputStream) AccessController.doPrivileged(pa);
					} catch (PrivilegedActionException pae) {
						// This cast assumes the privileged open fails only with an IOException.
						throw (IOException) pae.getException();
					}
						
	            } else {
					in = (LogInputStream)logStore.getInputStream(f, true);
	            }
				in.setFile(f);
				if(userInputSream == null){
					userInputSream = new Hashtable(3);
				}
				userInputSream.put(f, in);
				return in;
			}
		}
		// we are here so same user(bnd) has opened a stream earlier
		boolean isOpened = false;
		// The wait happens outside the synch lock so that logging continues meanwhile. It waits at
		// most breakTimeout ms, and the call then closes a stream that is still open and retries
		// from the start.
		synchronized(in){
			if(in.isOpened){
				// wait for a while the user to finish
				try{
					in.wait(breakTimeout);
				}catch(InterruptedException ie){
					LogActivator.log.error("Error while waiting!", ie);
				}
				isOpened = in.isOpened;				
			}
		}
		if(isOpened){
			// close this InputStream so it will flush and release its resources.
			in.close();
		}
		return getLogFile(name);
	}

	/**
	 * Used by LogStorage to get the the linear structure of the log entries
	 * from queue, from the oldest to the newest entry.
	 * 
	 * @return Object[] - the linear structure of the log entries
	 */
	public Object[] getLinearQueue() {
		// An empty queue has first 0 and last -1 after clear(), so without the count check it
		// would take the wraparound branch. When the live slots wrap, for example length 100,
		// first 98, last 1 and count 4, slots 98..99 are copied to 0..1 and slots 0..1 to 2..3.
		Object[] o = new Object[super.count];
		if(super.count > 0){
			if (super.first <= super.last) {
				System.arraycopy(super.queue, super.first, o, 0, super.count);
			} else {
				// the queue wraps around the end of the array
				System.arraycopy(super.queue, super.first, o, 0, super.queue.length - super.first);
				System.arraycopy(super.queue, 0, o, super.queue.length - super.first, super.last + 1);
			}
		}
		return o;
	}

	/**
	 * Used by LogStorage to get the the linear structure of the log entries
	 * from queue. Only LogEntry with inverted order - element count -1 .. 0 are
	 * returned. Log entries will be stored in custom format.
	 * 
	 * @return LogEntryImpl[] - the linear structure of the log entries
	 */
	public LogEntryImpl[] getReverseLinearQueue() {
		return getReverseLinearQueue(super.count);
	}

	/**
	 * Used by logger to get the the linear structure of the log entries from
	 * queue. Only LogEntry with inverted order - element count -1 .. 0 are
	 * returned. Log entries will be stored in custom format.
	 * 
	 * @param leCount -
	 *            how many entries are needed
	 * 
	 * @return LogEntryImpl[] - the linear structure of the log entries
	 */
	public LogEntryImpl[] getReverseLinearQueue(int leCount) {
		// A request larger than the queue is clamped to the current count. A negative leCount
		// still reaches the array allocation and fails there.
		if (leCount >= super.count) leCount = super.count;
		LogEntryImpl[] o = new LogEntryImpl[leCount];
		// Entries are emitted newest first. With the same wrapped layout (first 98, last 1), the
		// order is slots 1, 0, 99, 98.
		if (super.first <= super.last) {
			for (int j = 0, i = super.last; j < leCount; i--, j++) {
				o[j] = (LogEntryImpl) super.queue[i];
			}
		} else {
			int j = 0;
			for (int i = super.last; i >= 0 && j < leCount; i--, j ++) {
				o[j] = (LogEntryImpl) super.queue[i];
			}
			for (int i = super.queue.length - 1; i >= super.first && j < leCount; i--, j ++) {
				o[j] = (LogEntryImpl)super.queue[i];
			}
		}
		return o;
	}

	/**
	 * @return Enumeration - enumerated log entries from the newest to the
	 *         oldest one
	 */
	public Enumeration elements() {
		return new Enumerator(getLinearQueue());
	}

	/**
	 * Enumerator is inner like class which only difference from the standard
	 * one is that it enumerates the queue with this order element count -1,
	 * element count - 2 ... 0
	 */
	class Enumerator implements Enumeration {
		Object[] o;

		int index = -1;

		/**
		 * Constructor.
		 * 
		 * @param obj -
		 *            the object for enumertion
		 */
		public Enumerator(Object[] obj) {
			o = obj;
			index = o.length - 1;
		}

		public boolean hasMoreElements() {
			return index >= 0;
		}

		public Object nextElement() {
			if (hasMoreElements()) {
				// Every returned entry is marked referenced, so later eviction will not release an
				// entry that a reader holds.
				LogEntryImpl next = (LogEntryImpl) o[index--];
				next.referenced = true;
				return next;
			} else throw new NoSuchElementException();
		}
	}

	/**
	 * Returns whether timeout occured
	 * 
	 * @return whether timeout occured
	 */
	public boolean timeoutOccured() {
		// This always returns false.
		return false;
	}

	/**
	 * Called when the framework has started or the start wait has timed out.
	 */
	void fwStarted(){
		// inFWStart is volatile, so the unlocked check is cheap. The state change itself happens
		// under synch.
		if(inFWStart) synchronized(synch){
			inFWStart = false;
			// try to store them not in threshold levels but all.
			if (logStore != null) {
				int size = startingLogs.size();
				for (int i = 0; i < size; i++) {
					logStore.store((LogEntryImpl) startingLogs.elementAt(i), osgievents);
				}
				startingLogs = null;
			}
			// stop this thread aka delayed init was called
			startWaiter.interrupt();
		}
	}

	/**
	 * Clear the queue. Should call this under synch lock
	 */
	public void clear() {
		while (super.count > 0) {
			LogEntryImpl logEntry = (LogEntryImpl) super.queue[super.first];
			// entries still referenced elsewhere are not released
			if(!logEntry.referenced){
				logEntry.release();
			}
			super.queue[super.first++] = null; // same as Queue.get();
			// check if needed to return to the first element
			if (super.first == super.queue.length) {
				super.first = 0;
			}
			super.count--;
		}
		// free all allocated space for the queue
		if (super.queue.length > super.initial) {
			super.queue = new Object[super.initial];
			super.count = 0;
		}
		// reset first and last for adding
		super.first = 0;
		super.last = -1;
	}
}
