package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.services.eventadmin.EventProperties;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.event.TopicPermission;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Posts {@link LogEntry log entries} as {@link Event events} when event handlers
 * are subscribed to their topic.
 *
 */
 class LogReDispatcher implements LogListener, ServiceTrackerCustomizer {

	/**
	 * Keys of the event properties that logged() builds from an entry.
	 */
	static final String BUNDLE = "bundle";

	static final String BUNDLE_ID = "bundle.id";

	static final String BUNDLE_SYMBOLICNAME = "bundle.symbolicName";

	static final String EVENT = "event";

	static final String EXCEPTION = "exception";

	static final String EXCEPTION_CLASS = "exception.class";

	static final String EXCEPTION_MESSAGE = "exception.message";

	static final String SERVICE = "service";

	static final String SERVICE_ID = "service.id";

	static final String SERVICE_OBJECTCLASS = "service.objectClass";

	static final String SERVICE_PID = "service.pid";

	/** Separator used to separate elements in a topic. */
	static final char TOPIC_SEPARATOR = '/';

	/** Base event topic for log messages. */
	static final String LOG_HEADER = "org/osgi/service/log/LogEntry";

	/** Final element for log error messages. */
	static final String LOG_ERROR = "LOG_ERROR";

	/** Final element for log warning messages. */
	static final String LOG_WARNING = "LOG_WARNING";

	/** Final element for log informational messages. */
	static final String LOG_INFO = "LOG_INFO";

	/** Final element for log debugging messages. */
	static final String LOG_DEBUG = "LOG_DEBUG";

	/** Final element for messages that do not match pre-defined log message type. */
	static final String LOG_OTHER = "LOG_OTHER";

	/**
	 * Key for log message value.
	 */
	static final String LOG_MESSAGE = "message";

	/**
	 * Key for log level value.
	 */
	static final String LOG_LEVEL = "log.level";

	/**
	 * Key for log entry value.
	 */
	static final String LOG_ENTRY = "log.entry";
	
	/**
	 * Key for log timestamp.
	 */
	static final String LOG_TIMESTAMP = "timestamp";
	
	/**
	 * The {@link BundleContext context} of the current bundle.
	 */
	BundleContext bc;

	/**
	 * The Log that logs through this Impl.
	 */
	Log log;

	/**
	 * The log reader service.
	 */
	LogReaderService logReader;

	/**
	 * Tracker to the log reader service.
	 */
	ServiceTracker logReaderTracker;

	/**
	 * Tracker to the event admin service.
	 */
	private ServiceTracker eventAdminTracker;

	/**
	 * Activates the implementation, start listening for log events and start
	 * resending to event admin.
	 *
	 * @param bc context of the current bundle.
	 * @throws Exception
	 *
	 */
	public void start(BundleContext bc) throws Exception {
		// bc is set before the trackers open, because addingService and hasServiceReferences do
		// nothing while bc is null. Opening the reader tracker may attach this listener at once.
		// Entries logged before the event admin tracker opens are dropped.
		this.bc = bc;
		log = new Log(bc, false);
		log.setPrintOnConsole(PropertyUtils.getBoolean(bc, "mbs.log.redispatcher.console"));
		logReaderTracker = new ServiceTracker(bc, LogReaderService.class.getName(), this);
		logReaderTracker.open();
		eventAdminTracker = new ServiceTracker(bc, EventAdmin.class.getName(), null);
		eventAdminTracker.open();
	}

	/**
	 * Stops this implementation, stop listening for log events.
	 * @throws Exception
	 *
	 */
	public void stop() throws Exception {
		// Closing the reader tracker calls removedService, which still needs bc to unget the
		// reader, so bc is cleared last.
		if (eventAdminTracker != null) {
			eventAdminTracker.close();
			eventAdminTracker = null;
		}
		if (logReaderTracker != null) {
			logReaderTracker.close();
			logReaderTracker = null;
		}
		log.close();
		bc = null;
	}

	/**
	 * Add the bundle properties of the log entry
	 * @param props Map the properties of the log entry are put in
	 * @param bundle Bundle the bundle which caused the log request
	 */
	void addBundleProps(Map props, final Bundle bundle) {
		// bundle must not be null. The symbolic name key is left out when the bundle has none.
		props.put(BUNDLE, bundle);
		props.put(BUNDLE_ID, new Long(bundle.getBundleId()));
		final String bsn = bundle.getSymbolicName();
		if (bsn != null) {
			props.put(BUNDLE_SYMBOLICNAME, bsn);
		}
	}

	/**
	 * Add the exception properties of the log entry
	 * @param props Map the properties of the log entry are put in
	 * @param t Throwable the exception which caused the log request
	 */
	void addExceptionProps(Map props, final Throwable t) {
		props.put(EXCEPTION, t);
		props.put(EXCEPTION_CLASS, t.getClass().getName());
		if (t.getMessage() != null) {
			props.put(EXCEPTION_MESSAGE, t.getMessage());
		}
	}

	/**
	 * Add the service properties of the log entry
	 * @param props Map the properties of the log entry are put in
	 * @param ref ServiceReference the service reference which caused the log reuest
	 */
	void addServiceProps(Map props, final ServiceReference ref) {
		props.put(SERVICE, ref);
		// The service ID is always put. The PID and object classes are put only when they have the
		// types that event handlers expect.
		props.put(SERVICE_ID, ref.getProperty(Constants.SERVICE_ID));
		Object pid = ref.getProperty(Constants.SERVICE_PID);
		if (pid != null && pid instanceof String) {
			props.put(SERVICE_PID, pid);
		}
		Object objectClass = ref.getProperty(Constants.OBJECTCLASS);
		if (objectClass != null && objectClass instanceof String[]) {
			props.put(SERVICE_OBJECTCLASS, objectClass);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.service.log.LogListener#logged(org.osgi.service.log.LogEntry)
	 */
	public void logged(final LogEntry le) {
		// The tracker field is copied first because stop() may null it between the check and the
		// use.
		final ServiceTracker tracker = eventAdminTracker;
		final EventAdmin eventAdmin = tracker == null ? null : (EventAdmin)tracker.getService();
		if (eventAdmin == null) {
			return;
		}

		// Build the topic
		final Bundle bundle = le.getBundle();
		// An entry without a bundle is never posted; the exception goes to the caller that
		// delivered the entry.
		if (bundle == null) {
			throw new RuntimeException("Event's bundle is null!");
		}
		String logLevel; 
		switch (le.getLevel()) {
			case LogService.LOG_ERROR :
				logLevel = LOG_ERROR;
				break;
			case LogService.LOG_WARNING :
				logLevel = LOG_WARNING;
				break;
			case LogService.LOG_INFO :
				logLevel = LOG_INFO;
				break;
			case LogService.LOG_DEBUG :
				logLevel = LOG_DEBUG;
				break;
			default :
				logLevel = LOG_OTHER;
				break;
		}
		// For example, a warning gives "org/osgi/service/log/LogEntry/LOG_WARNING", and an unknown
		// level ends in "LOG_OTHER".
		final String topic = LOG_HEADER + TOPIC_SEPARATOR + logLevel;

		// Check if event admin has listeners for this topic
		if (!hasServiceReferences(topic)) {
			return;
		}

		// Send log message event to event admin
		final EventProperties logProps = new EventProperties(19, 1.0F);
		addBundleProps(logProps, bundle);

		final Throwable t = le.getException();
		if (t != null) {
			addExceptionProps(logProps, t);
		}

		final ServiceReference sr = le.getServiceReference();
		if (sr != null) {
			addServiceProps(logProps, sr);
		}

		final String message = le.getMessage();
		if (message != null) {
			logProps.put(LOG_MESSAGE, message);
		}
		logProps.put(LOG_ENTRY, le);
		logProps.put(LOG_LEVEL, new Integer(le.getLevel()));
		logProps.put(LOG_TIMESTAMP, new Long(le.getTime()));
		Event eaEvent = new Event(topic, logProps);
		
		// The post runs with this bundle's permissions rather than those of the code on the stack
		// that logged the entry.
		AccessController.doPrivileged(new PrivilegedAction(){
			public Object run() {
				eventAdmin.postEvent(eaEvent);
				return null;
			}
		});
	}

	/**
	 * Determines whether one or more subscribers exist for the specified topic
	 *
	 * @param topic - A topic name
	 * @return true a subscriber for this topic exists
	 *         false false is returned if a subscriber does not exist
	 */
	protected boolean hasServiceReferences(String topic) {
		// bc is copied because stop() may clear it while this runs.
		final BundleContext bcx = bc;
		if (bcx == null) {
			return false;
		}
		ServiceReference[] eventListenerRefs = null;
		try {
			eventListenerRefs = bcx.getServiceReferences(EventHandler.class.getName(), null);
		} catch (InvalidSyntaxException ise) {
			// should never happen.
			return false;
		}
		if (eventListenerRefs == null || eventListenerRefs.length <= 0) {
			return false;
		}

		// A handler counts only if its registering bundle is not uninstalled and holds SUBSCRIBE
		// permission for this topic. A failure on one handler is logged and the next one is
		// checked.
		final TopicPermission perm = new TopicPermission(topic, TopicPermission.SUBSCRIBE);
		for (int k = 0; k < eventListenerRefs.length; k++) {
			try {
				ServiceReference listener = eventListenerRefs[k];
				Bundle reginingBundle = listener.getBundle();
				if (reginingBundle != null && reginingBundle.getState() != Bundle.UNINSTALLED) {
					if(reginingBundle.hasPermission(perm)) {
						Object prop = listener.getProperty(EventConstants.EVENT_TOPIC);
						if (prop instanceof String) {
							if (matchTopic((String) prop, topic)) {
								return true;
							}
						} else if (prop instanceof String[]) {
							String[] topics = (String[]) prop;
							for (int i = 0; i < topics.length; i++) {
								if (matchTopic(topics[i], topic)) {
									return true;
								}
							}
						}
					}
				}
			}
			catch (Throwable t) {
				// error() detaches this listener while logging, so this report is not sent back
				// into logged().
				error("Error while checking bundle permissions", t);
			}
		}
		return false;
	}

	/**
	 * Matchs a topic from <code>EventHandler</code> service property <code>"event.topics"</code> against a given event topic.
	 *
	 * The specified subscribe topic matches the topic of the event if they are equal or if the subsribe
	 * topic ends with the wildcard token ("*") and the event topic starts with the subscribe
	 * topic.
	 *
	 * @param subscribe subscribe topic.
	 * @param eventTopic event topic.
	 * @return true - topic matches
	 * 		   false - the topics do not match.
	 */
	protected static boolean matchTopic(String subscribe, String eventTopic) {
		if ("*".equals(subscribe) || subscribe.equals(eventTopic)) {
			return true;
		}

		// A subscribe topic longer than the event topic cannot match. This also keeps
		// eventTopic.charAt(i) in range in the loop below.
		if (subscribe.length() > eventTopic.length()) {
			return false;
		}

		int beginIdx = subscribe.indexOf(TOPIC_SEPARATOR);
		if (beginIdx == -1 || beginIdx == 0 || beginIdx == subscribe.length() - 1) {
			return false;
		}

		int i;
		// compare the topics char by char up to the "*" position
		for (i = 0; i < subscribe.length(); i++) {
			// check if there is a wild card
			if (subscribe.charAt(i) == '*') {
				if (subscribe.charAt(i - 1) != '/') { //check if there is a slash before the '*' symbol.
					return false;
				}
				if (i != subscribe.length() - 1) { // check if '*' is the last symbol.
					return false;
				}
				return true;
			}

			if (subscribe.charAt(i) != eventTopic.charAt(i)) {
				return false;
			}
		}

		if (i != eventTopic.length()) { //check if the whole event topic was matched.
			return false;
		}

		if (subscribe.charAt(i - 1) == '/') { //the subscribe topic must not end with a slash.
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
	 */
	public Object addingService(final ServiceReference reference) {
		// Only the first reader service is used. A later one is logged as unexpected, and
		// returning null means the tracker does not track it.
		final BundleContext context = bc;
		if (context == null) {
			return null;
		}
		if (logReader == null) {
			logReader = (LogReaderService)context.getService(reference);
			logReader.addLogListener(this);
			return logReader;
		} else {
			log.error(NLS.fmt("Unexpected state! ref: ", reference), new Throwable());
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void modifiedService(ServiceReference reference, Object service) {
		/* no-op */
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void removedService(final ServiceReference reference, final Object service) {
		// Acts only for the reader in use. The reader is released only while bc is still set.
		final BundleContext context = bc;
		if (logReader != null && logReader.equals(service)) {
			if (context != null) {
				context.ungetService(reference);
			}
			logReader.removeLogListener(this);
			logReader = null;
		}
	}

	/**
	 * Logs an error message containing the specified message and throwable.
	 * <p>
	 * This listener is detached from the log reader service while logging,
	 * so the error is not dispatched back to it.
	 *
	 * @param text		the error message
	 * @param t	any thrown error or throwable.
	 */
	private void error(String text, Throwable t) {
		LogReaderService service = this.logReader;
		if (service != null) {
			service.removeLogListener(this);
			log.error(text, t);
			service.addLogListener(this);
		} else {
			log.error(text, t);
		}
	}
}
