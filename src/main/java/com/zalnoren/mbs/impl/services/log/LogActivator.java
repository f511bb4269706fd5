package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.log.FileLogger;
import com.zalnoren.util.log.Logger;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
| LogActivator
|
| Implements the Log Bundle Activator
| This class is responsible for:
|  - log service registration
|  - log reader service registration
|  - log filter service registration
|  - remote log reader service registration
|  - reading configuration properties (at start and on update)
|  - creating the LogStack
|  - DB access for storing the ids of the last saved persistent log entries
|  - stopping the service
|
**/
public class LogActivator implements BundleActivator,
                                     ServiceFactory, ManagedService, TimerListener, ServiceTrackerCustomizer {
  /**
   * Holds the id of the newest exception stored in the currently configured DB.
   */
  static int throwableCount = 1;

  /**
   * Backup file count last written to the DB under LBN, compared before each write to skip
   * unchanged values.
   */
  static int logBackupNo = 0;

  /**
   * DB key for the throwable count
   **/
  private static final String THC[] = new String[]{"throwablecount"};
  
  /**
   * DB key for the log backup number
   **/
  private static final String LBN[] = new String[]{"logbackupno"};
	
  private static final String SERVICE_PID = "service.pid";
  
  /**
   * Custom DB holding the hidden properties
   **/
  static DB db;
  private static final String CUSTOM_DB_NAME = "log";
  ServiceTracker dbTracker;
  static boolean useDb = false;

  /**
   * Used for locking
   */
  private static Object synch = new Object();
  
  /**
   * log service registration
   **/
  private static ServiceRegistration servRegLog;
  
  /**
   * log reader service registration
   **/
  private ServiceRegistration servRegLogReader;
  
  /**
   * log filter service registration
   **/
  private ServiceRegistration servRegLogFilter;  
  
  private ServiceRegistration servRegLogPluggable;
  private LogPlugable logPlugable;
  
  /**
   * holds the registration info for the remote access
   **/
  private ServiceRegistration servRegRemote;

  /**
   * registration for the managed service
   */
  private ServiceRegistration lpReg;
  
  /**
  * LogStack instance
  */
  static LogStack logStack;
  
  /**
   * log reader service instance
   **/
  static LogReaderServiceImpl logReader;

  LogReDispatcher logReDispatcher;
  
  /**
   * holds the bundle context
   **/
  static BundleContext bc;
  
  /**
   * holds the logger
   **/
  static Log log;

  /**
   * The resource manager service, when one is registered
   **/
  static ResourceManager resman;
  
  /**  
   * Specifies if the permissions are being checked
   */
  static boolean security = false;
  
  /**
   * Used to specify if the log methods can take parameters with {} indexes
   */
  static boolean INLINE_LOG_FORMAT;
  
  static boolean storeDBinDataRootDir;
  
  boolean firstInit = true;
  boolean configured = false;
  
  /**
   * start method
   * @param context the bundle context
   **/
  public void start(BundleContext context) throws Exception {
	
	INLINE_LOG_FORMAT = PropertyUtils.getBoolean(context, "mbs.log.inline_format");
	storeDBinDataRootDir = PropertyUtils.getBoolean(context, "mbs.log.storeDBinDataRootDir");
	bc = context;  
    LogActivator.log = new Log(bc, false);
    log.setPrintOnConsole(PropertyUtils.getBoolean(context, "mbs.log.console"));
    ServiceReference resmanRef = context.getServiceReference(ResourceManager.class.getName());
    resman = resmanRef == null ? null : (ResourceManager) context.getService(resmanRef);
    
    // creates the log stack
    logStack = new LogStack(this);

    //registers the org.osgi.service.log.LogService service
    ServiceFactory servFactLog = new LogServiceFactory(null);
    servRegLog = context.registerService(LogService.class.getName(), servFactLog, null);
    
    //registers the org.osgi.service.log.LogReaderService service
    servRegLogReader = context.registerService("org.osgi.service.log.LogReaderService",this,null);
    
    //registers the com.zalnoren.mbs.services.log.LogFilter service
    servRegLogFilter = context.registerService("com.zalnoren.mbs.services.log.LogFilter",this,null);

    //registers the com.zalnoren.mbs.services.log.RemoteLogReader service
    servRegRemote = context.registerService("com.zalnoren.mbs.services.log.RemoteLogReader",this,null);    

    String registerManagedService = PropertyUtils.getProperty(context, "mbs.log.registerManagedService", 
                                                              null);
    // An absent property means register; otherwise Boolean.valueOf applies, so any text other than
    // "true" (any case) disables it.
    boolean rms = registerManagedService == null ? true 
    											 : Boolean.valueOf(registerManagedService).booleanValue();
    
    
    // With the managed service, the stack is configured by updated(), or with defaults 30 s after
    // a null configuration.
    if(rms) {
      configured = false;
      // register the managed service
      Hashtable properties = new Hashtable(1, 1);
      properties.put(SERVICE_PID, "mbs.log.pid");
      lpReg = context.registerService(ManagedService.class.getName(),
                               this, properties);
    } 

    // Without the managed service nothing else applies defaults, so it is done here.
    if(!rms) {
      // init the log stack with the default configuration
      initLogStack(security);
    }
    
    Hashtable properties = new Hashtable(3, 1);
    properties.put("group", "log");
    properties.put("description", "Holds the Log Reader commands");
    
    //registers PluggableCommands service
    this.servRegLogPluggable = context.registerService("com.zalnoren.util.pcommands.PluggableCommands",
                                                       this, 
                                                       properties );
    
    // Only the exact string "true" enables the DB; the default is "true".
    useDb = PropertyUtils.getProperty(context, "mbs.log.usedb", "true").equals("true");
    if(useDb) {
      dbTracker = new ServiceTracker(bc, DBManager.class.getName(), this);
      dbTracker.open();
    }
    
    // init the redispatcher
    if(checkEventHandlers(null)) {
      initReDispatcher();
    }
    
    // Starts or stops the redispatcher as EventHandler services come and go.
    bc.addServiceListener(new EventHandlerListener(), "(objectclass=org.osgi.service.event.EventHandler)");
  }
  
  //returns the DB, or null if it could not be obtained
  private Object init(ServiceReference ref) {
    try {
      if (ref != null) {
        DBManager dbManager = (DBManager) bc.getService(ref);
        if (dbManager != null) {
          db = (storeDBinDataRootDir) ? dbManager.getCustomDB(CUSTOM_DB_NAME, bc.getDataFile("log")) : dbManager.getCustomDB(CUSTOM_DB_NAME);
        }
      }
    } catch (Throwable e) {
      log.error("[LOG ERROR] Could not get custom DB!", e);
      bc.ungetService(ref);
      return null;
    }
    //custom DB was not created
    if (db == null) {
      log.error("[LOG ERROR] Could not get custom DB!", null);
      if (ref != null) {
        bc.ungetService(ref);
      }
      return null;
    }
    try {
      // The first DB found loads both counters, or is seeded with the current values; a later DB
      // gets the current values written in.
      if(firstInit) {
        firstInit = false;
        Object val = db.getValue(THC);
        if(val != null) {
          throwableCount = ((Integer)val).intValue();
          // the storage was made before the DB came, so it is handed the loaded id
          if(logStack.logStore != null) {
            logStack.logStore.setLastExceptionId(throwableCount);
          }
        } else {
          db.setValue(THC, new Integer(throwableCount), (byte) 4);
        }
        Object bVal = db.getValue(LBN);
        if(bVal != null) {
          logBackupNo = ((Integer)bVal).intValue();
        } else {
          db.setValue(LBN, new Integer(logBackupNo), (byte) 4);
        }
      } else {
        updateHiddenProps(LogActivator.logStack.logStore);
      }
    } catch(Throwable e) {
      log.error("[LOG ERROR] Error while getting (sending) values from (to) DB!", e);
    }
    return db;
  }
  
  /**
   * updated method
   * @param props The configuration parameters, or null if there is no configuration
   **/
  public void updated(Dictionary props) {
  	// Locks are taken LogStack.synch first, then synch, the same order as initLogStack; keep that
  	// order in both places.
  	synchronized (LogStack.synch) {
  	  synchronized (synch) {
  	    configured = props != null;
	    if(configured) {
		  // set the configuration parameters
		  logStack.setConfigProps(props, security);
		  return;
		}
  	  }
  	}
    // No configuration: defaults are applied by timer() after 30000 ms unless a configuration
    // arrives first.
    TimerRef.notifyAfter(this, 30000L, 1); 
  }
  
  public void timer(int timerId) {
    initLogStack(security);
  }
  
  //protected by LogStack.synch
  void initLogStack(boolean security) {
    // Unlocked fast path; the flag is checked again under both locks.
    if(configured) {
      return;
    }
    synchronized (LogStack.synch) {
      synchronized (synch) {
        if(!configured) {
          // While inInitStack is set the stack is being configured; entries collected in
          // initStackLogs are then stored once and the list dropped.
          logStack.inInitStack = true;
          Hashtable pr = new Hashtable(9, 1);
          pr.put("storetimeout", new Integer(10));
          pr.put("backupfilecount", new Integer(5));
          pr.put("toexternalstorage", Boolean.FALSE);
          pr.put("thresholdlevel", new Integer(6));
          pr.put("osgievents", Boolean.FALSE);
          pr.put("tostore", Boolean.TRUE);
          pr.put("logcount", new Integer(100));
          pr.put("filelength", new Integer(128));
          logStack.setConfigProps(pr, security);
          configured = true;
          logStack.inInitStack = false;
          if(logStack.initStackLogs != null && logStack.logStore != null) {
            for(int i = 0; i<logStack.initStackLogs.size(); i++) {
              logStack.logStore.store((LogEntryImpl)logStack.initStackLogs.elementAt(i), logStack.osgievents);
            }
          }
          logStack.initStackLogs = null;
        }
      }
    }
  }
  
  public Object addingService(ServiceReference reference) {
    return init(reference);
  }

  public void modifiedService(ServiceReference reference, Object service) {
  }

  /**
   * Writes the current counters to the departing DB before the reference is cleared and the
   * DB manager released.
   */
  public void removedService(ServiceReference reference, Object service) {
    updateHiddenProps(logStack.logStore);
    LogActivator.db = null;
    bc.ungetService(reference);
  }
  
  /**
   * stop method
   * @param context the bundle context
   **/
  public void stop(BundleContext context) throws Exception {
	//stop the redispatcher
    if(logReDispatcher != null) {
      logReDispatcher.stop();
      logReDispatcher = null;
    }
	  
    //stops the log service
    if(servRegLog != null) {
      servRegLog.unregister();
      servRegLog = null;
    }
    
    //unregisters the log reader service
    if (servRegLogReader != null) {
      servRegLogReader.unregister();
    }
    
    //unregisters the log filter service
    if (servRegLogFilter != null) {
      servRegLogFilter.unregister();
    }    
    
    if(this.servRegLogPluggable != null) {
      this.servRegLogPluggable.unregister();
    }
    
    this.logPlugable = null;

    //stops the LogServiceRemote
    if (servRegRemote != null) {
      servRegRemote.unregister();          
    }
   
    if(lpReg != null) {
      lpReg.unregister();          
    }  
    
    //stops the logger
    logStack.close();

    LogActivator.logReader = null;

    if(dbTracker != null) {
      dbTracker.close();
    }
    LogActivator.db = null;
    
    //set hidden props to default values
    LogActivator.throwableCount = 0;
    LogActivator.logBackupNo = 0;
    //closes the logger
    LogActivator.log.close();
    LogActivator.log = null;
  }

  /**
   * Saves the given throwableId to DB
   */
  static void saveExceptionId(int throwableId) {
    // A DB write happens only when the value changed; IOException and IllegalStateException from
    // the DB are ignored, so logging goes on without it. db is read once, as removedService may
    // clear it meanwhile.
    DB db = LogActivator.db;
    if(useDb && db != null) {
      synchronized (synch) {
        try {
          if(throwableCount != throwableId) {
            db.setValue(THC, new Integer(throwableId), (byte) 4); 
            throwableCount = throwableId;
          }
          // The backup count is tracked only when Logger.LOG_SIMPLE is false and the storage
          // logger is a FileLogger.
          if(!Logger.LOG_SIMPLE) {
            LogStorage storage = LogActivator.logStack.logStore;
            if(storage != null && storage.logger != null) {
              if (storage.logger instanceof FileLogger) { 
                int backupNo = ((FileLogger)storage.logger).getBackupFilesCount();
                if(logBackupNo != backupNo) {
                  db.setValue(LBN, new Integer(backupNo), (byte) 4); 
                  logBackupNo = backupNo;
                }
              }
            }
          }
        } catch (IOException e) {
          // DB error, ignored
        } catch (IllegalStateException e) {
          // DB error, ignored
        }
      }
    }
  }

  /**
   * sets the hidden props to their actual values
   **/  
  static void updateHiddenProps(LogStorage logStorage) {
    // Without a storage or its logger there is nothing to read, so the DB is left unchanged.
    if (logStorage == null || logStorage.logger == null) {
      return;
    }
    
    DB db = LogActivator.db;
    if (useDb && db != null) {
      synchronized (synch) {        
        try {
          int value = logStorage.getLastExceptionId();
          if(throwableCount != value) {
            db.setValue(THC, new Integer(value), (byte) 4);
            throwableCount = value;          
          }
          
          if (!Logger.LOG_SIMPLE) {
            int backupNo = 0;
            // check if log backup count differs from the count in the DB
            // if yes, change it in the DB
            if(logStorage.logger instanceof FileLogger) {
              backupNo = ((FileLogger)logStorage.logger).getBackupFilesCount();
              if(logBackupNo != backupNo) {
                db.setValue(LBN, new Integer(backupNo), (byte) 4);
                logBackupNo = backupNo;
              }
            }
          }

        } catch (IOException e) {
          // DB error, ignored
        } catch (IllegalStateException e) {
          // DB error, ignored
        }
      }
    }
  }  

  /**
   * var: Service Factory class
   * method: getService
   * @return: ServiceImpl object instance
   **/
  public Object getService(Bundle bundle, ServiceRegistration sr) {
    // Branches are tried in order and a registration field that is still null also matches, so the
    // first such branch takes the request.
    if (sr == servRegLogReader || servRegLogReader == null) {
      if (logReader == null) {
        logReader = new LogReaderServiceImpl();
        LogReaderServiceImpl.init();
      }
      // One shared LogReaderServiceImpl serves all bundles; filter and remote reader get a new
      // instance per call.
      return logReader.getService(bundle, sr);
    } else if(sr == servRegLogFilter || servRegLogFilter == null) {     
      return new LogFilterImpl(logStack);
    } else if(sr == servRegRemote || servRegRemote == null) {
      return new RemoteLogReaderImpl(logStack);
    } else if(sr == lpReg || (lpReg == null && sr.getReference().getProperty("group") == null)) {
      return this;
    } else if(sr == servRegLogPluggable || servRegLogPluggable == null) {
      if(this.logPlugable == null) {
        this.logPlugable = new LogPlugable(logStack);
      }
      return this.logPlugable;
    }    
    return null;
  }
  
  /**
   * var: Service Factory class
   * method: ungetService
   * @return: void
   **/
  public void ungetService(Bundle b, ServiceRegistration sr, Object s) {
    // Only the log reader keeps per-bundle state that needs releasing.
    if (sr == servRegLogReader) {
      logReader.ungetService(b, sr, s);
    }
  }
  
  /**
   * Synchronized with stopReDispatcher so concurrent service events start at most one
   * redispatcher.
   */
  synchronized void initReDispatcher() {
    if(logReDispatcher == null) {
      try {
        // starts the event redispatcher
    	logReDispatcher = new LogReDispatcher();
        logReDispatcher.start(bc);
      } catch (Exception e) {
        LogActivator.log.error("Error while starting the event redispatcher", e);
      }
    }
  }
  
  synchronized void stopReDispatcher() {
    if(logReDispatcher != null) {
      try {
        logReDispatcher.stop();
        logReDispatcher = null;
      } catch (Exception e) {
        LogActivator.log.error("Error while stoping the event redispatcher", e);
      }
    }
  }
  
  /**
   * ref is skipped because a handler that is unregistering is still returned by the registry
   * during its UNREGISTERING event.
   */
  boolean checkEventHandlers(ServiceReference ref) {
    ServiceReference[] refs;
    try {
      refs = bc.getServiceReferences("org.osgi.service.event.EventHandler", null);
    } catch (InvalidSyntaxException e) {
      return false;
    }
    if(refs != null && refs.length > 0) {
      for(int i = 0; i<refs.length; i++) {
        try {
          ServiceReference service = refs[i];
          if(ref == refs[i]) {
            continue;
          }
          Object topics = service.getProperty("event.topics");
          // Only a String[] value is examined; a topic given as a single String is not matched.
          if(topics != null && topics instanceof String[]) {
            String strTopics[] = (String[])topics;
            for(int j = 0; j < strTopics.length; j++) {
              if(matchTopic(strTopics[j])) {
                return true;
              }
            }
          }
        } catch (Throwable e) {
          log.error("Error while checking topics", e);
        }
      }
    }
    return false;
  }
  
  private boolean matchTopic(String eventTopic) {
    int index = eventTopic.indexOf('*');
    if(index == 0 && eventTopic.length() == 1) {
      return true;
    } else if(index > 0) {
      if("org/osgi/service/log/LogEntry/".startsWith(eventTopic.substring(0, index))) {
        return true;
      }
    } else if(eventTopic.startsWith("org/osgi/service/log/LogEntry/")){
      return true;
    }
    return false;
  }
  
  class EventHandlerListener implements ServiceListener {
	public void serviceChanged(ServiceEvent event) {
	  if(event.getType() == ServiceEvent.REGISTERED) {
		if(checkEventHandlers(null)) {
		  initReDispatcher();
		}
	  } else if(event.getType() == ServiceEvent.UNREGISTERING) {
		if(!checkEventHandlers(event.getServiceReference())) {
		  stopReDispatcher();
		}
	  }
	}
  }
}
