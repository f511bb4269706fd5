/*
 * Serves the OSGi LogService as a service factory, so each requesting bundle gets its own instance
 * bound to that bundle and its entries carry it. The three shorter log overloads pass null for the
 * missing reference or exception and end in the four-argument log, which stamps the current time
 * and pushes the entry onto the activator's shared log stack.
 */
package com.zalnoren.mbs.impl.services.log;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogService;

class LogServiceFactory implements ServiceFactory, LogService {
	private Bundle bundle; 
	
	public LogServiceFactory (Bundle bundle) {
		this.bundle = bundle;
	}
	
	public Object getService (Bundle bundle, ServiceRegistration registration) {
		return new LogServiceFactory(bundle);
	}

	public void ungetService (Bundle bundle, ServiceRegistration registration, Object resource) {	
	}

	public void log(int level, String message ) {
		log(null, level, message, null);
	}
	
	public void log(int level, String message, Throwable exception ) {
		log(null, level, message, exception);
	}
	
	public void log(ServiceReference serviceReference, int level, String message) {
		log(serviceReference, level, message, null);
	}

	public void log(ServiceReference serviceReference, int level, String message, Throwable exception) {
		LogEntryImpl logEntry = LogEntryImpl.get( bundle, exception, level, message, serviceReference, System.currentTimeMillis());
		LogActivator.logStack.addLogEntry(logEntry, LogActivator.security);

	}
}
