package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.log.ConsoleLogger;
import com.zalnoren.util.log.FileLogger;
import com.zalnoren.util.log.FileLoggerDirect;
import com.zalnoren.util.log.FileLoggerExt;
import com.zalnoren.util.log.Formatter;
import com.zalnoren.util.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/** LogStorage class serves to adapt the logger as it exists in the util-log bundle to the one used in the log service.
 * It wraps a FileLogger or FileLoggerExt, or reuses the framework logger when one is available.
 */
class LogStorage
{
  /** Log storage. */
  Logger                             logger;
  /** Log adapter. */
  FileLoggerDirect                   adapter;
  /** Storage base directory. */
  File                               basedir;
  /**  The bundle context. */
  static BundleContext               bc;
  /** The framework logger, reused instead of a separate file logger when available. */
  static Logger fwLogger;
  /**
   * When false, the constructor never looks up the framework logger and only a logger already held
   * in fwLogger is reused.
   */
  static boolean checkFwLogger = true;
  /** The framework access service. */
  FrameworkAccess fwaccess;
  
  private static final String[] EMPTY_ARRAY = new String[0];
  
  /** Constructs the storage.
   @param backups a number of the file Logger backup files to be preserved
   @param size a maximum file size in KB
   @param ext if not null, a FileLoggerExt is used instead of a plain FileLogger
   @param dirPath a directory to store the log files
   @param bc BundleContext
   @param entriesThreshold the entries threshold of the asynchronous logger
   @param timeThreshold the time threshold of the asynchronous logger
   */
  LogStorage(int backups, int size, String ext, String dirPath,
      BundleContext bc, int entriesThreshold, int timeThreshold) throws IOException
  {
    // Static and overwritten by every new instance, so all instances share the most recent bundle
    // context.
    LogStorage.bc = bc;
    if (Logger.LOG_SIMPLE) {
      // Console mode creates no adapter, so store() writes to the logger directly. Because
      // fwLogger is also set, close() never closes it and needRestart() always returns false.
      logger = fwLogger = ConsoleLogger.getInstance();
    } else {
      // fwLogger is static, so the service lookup runs only until a logger is found; later
      // instances reuse it and leave fwaccess null.
      if (checkFwLogger && fwLogger == null) {
        ServiceReference frameworkAccessRef = bc.
          getServiceReference (FrameworkAccess.class.getName ());
        if (frameworkAccessRef != null)
        {
          fwaccess = (FrameworkAccess) bc.getService (frameworkAccessRef);
          Logger curFwLogger = fwaccess.getFrameworkLogger ();
          // Only a file-based framework logger is reused; any other kind leads to a separate file
          // logger below.
          if (curFwLogger instanceof FileLogger) {
            fwLogger = curFwLogger;
          }
          // The service is released right away, but fwaccess is kept so configure() can still save
          // the framework logger settings.
          bc.ungetService (frameworkAccessRef);
        }
      }
      logger = fwLogger;
      
      if (logger == null) {
        // A null dirPath falls back to the "logs" directory in the bundle's data area.
        basedir = (dirPath != null) ? new File(dirPath) : bc.getDataFile("logs");
        basedir.mkdirs();
        if (ext == null) {
          // The backup count comes from LogActivator.logBackupNo; configure() below then applies
          // the backups argument.
          logger = new FileLogger(basedir, LogActivator.logBackupNo);
          String inlineFormatterClassName = PropertyUtils.getProperty(LogActivator.bc, "mbs.log.inline_formatter", null);
          if (inlineFormatterClassName != null) {
            try{
              // The formatter class needs a public no-arg constructor. Any failure, including a
              // class that is not a Formatter, keeps the default formatter.
              logger.setFormatter((Formatter)Class.forName(inlineFormatterClassName).newInstance());
            }catch(Throwable t){
              LogActivator.log.error("LogStorage is unable to initialize custom formatter, will use default", t);
            }
          }
        } else {
          // The exception counter continues from the value held in LogActivator.throwableCount.
          logger = new FileLoggerExt(basedir, LogActivator.logBackupNo);
          ((FileLoggerExt)logger).setLastExceptionId(LogActivator.throwableCount);
        }
        // Only a logger this storage owns is configured here, always with debug on; the framework
        // logger's settings are left as they are.
        configure(true, backups, size, entriesThreshold, timeThreshold);
      }
      
      adapter = new FileLoggerDirect(logger);
    }
  }
  
  /** Checks whether the given directory differs from the current storage directory.
   @return whether the log directory has changed.
   */
  boolean needRestart(String dirPath)
  {
    boolean dirChanged = false;
    // basedir belongs to an owned logger only. With the framework logger, or a null dirPath, the
    // result is always false.
    if (logger != fwLogger && dirPath != null) {
      dirChanged = !(new File(dirPath)).equals(basedir);
    }
    return dirChanged;
  }
  
  /** Stores a set of log records.
   @param entry an array with the log records
   @param osgi if the framework log messages should be logged as well
   */
  void store(LogEntryImpl[] entry, boolean osgi)
  {
    // Entries are written from the last array element to the first.
    for (int i = entry.length - 1; i >= 0; i--)
    {
      store(entry[i], osgi);
    }
  }
  
  /** Stores a log record.
   @param entry a log record
   @param osgi if the framework log messages should be logged as well
   */
  void store(LogEntryImpl entry, boolean osgi)
  {      
    // Null entries are skipped. Entries flagged osgi are dropped unless osgi is true.
    if (entry == null || (entry.osgi && !osgi))
    {
      return;
    }
    // Entries without a bundle are logged under bundle id 0.
    long bid = (entry.getBundle() != null) ? entry.getBundle().getBundleId() : 0;
    if (Logger.LOG_SIMPLE) {
      logger.log(entry.getLevel(), entry.getTime(), bid, entry.getMessage(), entry.getException());
    } else {
      adapter.log(entry.getLevel(), entry.getTime(), bid, entry.getMessage(), entry.getException());
    }
  }
  
  /** Sets Logger parameters.
   @param debug if debug messages should be stored
   @param backups a number of the file Logger backup files to be preserved
   @param size a maximum file size in KB
   @param entriesThreshold the entries threshold of the asynchronous logger
   @param timeThreshold the time threshold of the asynchronous logger
   */
  void configure(boolean debug, int backups, int size, int entriesThreshold, int timeThreshold)
  {
    logger.setDebugOn(debug);
    
    if (logger instanceof FileLogger) {
      FileLogger quickLogger = (FileLogger)logger;
      // once a setting has changed, every following setting is applied again
      boolean changed = quickLogger.getMaxBackups() != backups;
    
      if (changed) {
        quickLogger.setMaxBackups(backups);
      }
      // The size is in KB, so 100 becomes 102400 bytes. Values above 2097151 overflow int.
      if (changed |= size*1024 != quickLogger.getMaxFileSize()) {
        quickLogger.setMaxFileSize(size*1024);
      }
    
      if (changed |= entriesThreshold != quickLogger.getEntriesThreshold()) {
        quickLogger.setEntriesThreshold(entriesThreshold);
      }
    
      if (changed |= timeThreshold != quickLogger.getTimeThreshold()) {
        quickLogger.setTimeThreshold(timeThreshold);
      }
      
      // Settings are saved only by the instance that did the framework lookup, since only that
      // instance has fwaccess set.
      if (changed && fwLogger != null && fwaccess != null) {
        fwaccess.saveFrameworkLoggerSettings ();
      }
    }
  }
  
  /** Closes the storage. */
  public void close()
  {
    if (logger != null)
    {
      // The framework logger is shared, so only an owned logger saves its exception id and is
      // closed. Nulling logger makes a second close a no-op.
      if (fwLogger == null && logger instanceof FileLoggerExt)
      {
        LogActivator.saveExceptionId(((FileLoggerExt)logger).getLastExceptionId());
      }
      if(fwLogger == null)
      {
        logger.close();
      }
      logger = null;
    }
  }
  
  /** Returns an array with the names of all files in the current storage.
   @return an array with the names of all files in the current storage
   */
  public String[] getFileNames()
  {
    // Storage that is not file-based yields the shared empty array.
    String[] names = EMPTY_ARRAY;
    if (logger instanceof FileLogger)
    {
      File[] files = ((FileLogger)logger).getFiles();
      names = new String[files.length];
      
      for (int i = 0; i < files.length; i++)
      {
        names[i] = files[i].getName();
      }
    }
    return names;
  }
  
  /** Copies all files to the given dir and deletes them if requested.
   @param deleteOldLogs effectively gc the old log files
   @return success
   @throws IOException
   */
  public boolean copyTo(File dir, boolean deleteOldLogs) throws IOException
  {
    boolean success = true;
    
    if (logger instanceof FileLogger)
    {
      FileLogger quickLogger = (FileLogger)logger;
      quickLogger.copyTo(dir);
      
      if (deleteOldLogs)
      {
        // Framework logger files are copied but never deleted, and success stays true.
        if (fwLogger == null) {
          success = quickLogger.delete();
        }
      }
    }
    return success;
  }
  
  /** Looks for file with the given name in the current storage.
   @param name a name of the file
   @return the found file, a file with that name in the base directory if not found,
   or null if the storage is not file based or the name does not lie within the base directory
   */
  public File getLogFile(String name)
  {
    if (logger instanceof FileLogger)
    {
      File[] files = ((FileLogger)logger).getFiles();
      
      for (int i = 0; i < files.length; i++)
      {
        if (files[i].getName().equals(name))
        {
          return files[i];
        }
      }
      
      // Names not among the current files resolve against basedir. With no basedir they resolve
      // against the working directory, which new File("") also checks against.
      File f = new File(basedir, name);
      // Rejects names that escape the directory, e.g. "../x" or an absolute path.
      if (!isWithin(basedir != null ? basedir : new File(""), f))
      {
        return null;
      }
      return f;
    }
    return null;
  }
  
  /** Checks whether the given file lies within the given directory.
   @param dir the directory
   @param f the file
   @return whether the file lies within the directory
   */
  private static boolean isWithin(File dir, File f)
  {
    try
    {
      String dirPath = dir.getCanonicalPath();
      // The trailing separator keeps "/logs" from matching "/logs2/a.log".
      if (!dirPath.endsWith(File.separator))
      {
        dirPath += File.separator;
      }
      return f.getCanonicalPath().startsWith(dirPath);
    }
    catch (IOException e)
    {
      // A path that cannot be resolved is treated as outside.
      return false;
    }
  }
  
  /** Returns an input stream for the given log file.
   @param f the requested file
   @param async whether the stream should be wrapped in a LogInputStream
   @return the file log input stream
   @throws IOException
   */
  protected InputStream getInputStream(File f, boolean async) throws IOException
  {
    if (logger instanceof FileLogger)
    {
      InputStream is = ((FileLogger)logger).getInputStream(f);
      return async ? new LogInputStream(is) : is;
    }
    return null;
  }
  
  /** Saves the current exception id to the storage.
   @param id the exception id to be set
   */
  public void setLastExceptionId(int id)
  {
    if (fwLogger == null && logger instanceof FileLoggerExt)
    {
      ((FileLoggerExt)logger).setLastExceptionId(id);
    }
  }
  
  /** Restores the last exception id from the storage.
   @return the restored exception id
   */
  public int getLastExceptionId()
  {
    if (fwLogger == null && logger instanceof FileLoggerExt)
    {
      return ((FileLoggerExt)logger).getLastExceptionId();
    }
    // 0 when this storage does not own a FileLoggerExt.
    return 0;
  }
  
  /** Delete all logs from storage
   @return delete success
   */
  public boolean delete() {
    if (fwLogger == null && logger instanceof FileLogger)
    {
      return ((FileLogger)logger).delete();
    }
    // With nothing owned to delete, the result is success.
    return true;
  }
}
