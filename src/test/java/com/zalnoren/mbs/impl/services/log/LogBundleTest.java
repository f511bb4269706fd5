/*
 * Tests in which each case starts a framework through the Felix helper, uses the log bundle's
 * registered services and then checks the kept entries, the files in the log directory, console
 * output or posted events. Every test first assigns the shared felix field, because the @After
 * method in FelixTest stops only the instance that field holds at the end. Bundle settings are
 * changed through felix.configure with key and value pairs. Framework properties are given as name
 * and value pairs to the constructor.
 */
package com.zalnoren.mbs.impl.services.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.framework.wiring.FrameworkWiring;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.log.LogFilter;
import com.zalnoren.mbs.services.log.RemoteLogReader;
import com.zalnoren.util.pcommands.PluggableCommands;

/** One test a job of the log bundle, run in Felix as the start runs it. */
public class LogBundleTest extends FelixTest {
  /**
   * These are the six interfaces the log bundle must register. The first test walks this array
   * both after start and after stop, so a name added here is checked for registration and for
   * removal.
   */
  static final String[] SERVICES = {LogService.class.getName(), LogReaderService.class.getName(),
      LogFilter.class.getName(), RemoteLogReader.class.getName(), ManagedService.class.getName(),
      PluggableCommands.class.getName()};

  @Test
  public void startRegistersServicesAndStopUnregistersThemAndClosesTheStorage() throws Exception {
    felix = new Felix();
    for (String name : SERVICES) {
      ServiceReference ref = felix.bc.getServiceReference(name);
      assertNotNull(name, ref);
      // Each reference must belong to the log bundle itself, so a service that some other bundle
      // provides under one of these names fails here.
      assertSame(felix.log, ref.getBundle());
    }
    // The ManagedService pid and the command group name are fixed values, so renaming either one
    // breaks this test.
    assertEquals("mbs.log.pid", felix.bc.getServiceReference(ManagedService.class.getName()).getProperty("service.pid"));
    assertEquals("log", felix.bc.getServiceReference(PluggableCommands.class.getName()).getProperty("group"));
    // Entries logged through felix.logService() carry bundle 0, which the file shows as "#0".
    // Finding this line in log.txt after stop shows that stopping writes out entries still waiting
    // to be stored.
    felix.logService().log(LogService.LOG_INFO, "before stop");
    felix.log.stop();
    for (String name : SERVICES) {
      assertNull(name, felix.bc.getServiceReference(name));
    }
    assertTrue(Felix.read(new File(felix.logDir(), "log.txt")).contains("INFO #0 before stop"));
  }

  @Test
  public void logServiceKeepsEntriesUpToLogcountNewestFirstAndNoneAboveThreshold() throws Exception {
    felix = new Felix();
    felix.configure("thresholdlevel", LogService.LOG_INFO, "logcount", 4);
    LogService log = felix.logService();
    ServiceReference ref = felix.bc.getServiceReference(LogFilter.class.getName());
    log.log(LogService.LOG_INFO, "one");
    log.log(LogService.LOG_WARNING, "two", new IllegalStateException("second"));
    log.log(ref, LogService.LOG_ERROR, "three");
    log.log(ref, LogService.LOG_INFO, "four", new IllegalArgumentException("fourth"));
    log.log(LogService.LOG_DEBUG, "above threshold");
    log.log(LogService.LOG_INFO, "six");
    List<LogEntry> entries = felix.entries();
    // Entries are listed newest first: six, four, three, two.
    assertEquals(Arrays.asList("six", "four", "three", "two"), Felix.messages(entries));
    // Index 1 is "four". It was logged with a service reference and an exception, and both must
    // come back unchanged.
    LogEntry four = entries.get(1);
    assertEquals(0, four.getBundle().getBundleId());
    assertEquals(LogService.LOG_INFO, four.getLevel());
    assertSame(ref, four.getServiceReference());
    assertEquals("fourth", four.getException().getMessage());
    // Index 2 is "three", which was logged earlier, so its time cannot be later than the time of
    // "four".
    assertTrue(four.getTime() >= entries.get(2).getTime());
    assertEquals(LogService.LOG_ERROR, entries.get(2).getLevel());
    assertNull(entries.get(2).getException());
    // Index 3 is "two", which was logged without a reference.
    assertNull(entries.get(3).getServiceReference());
  }

  @Test
  public void logListenerGetsEntriesOnTheDispatcherUntilRemoved() throws Exception {
    felix = new Felix();
    final BlockingQueue<String> got = new ArrayBlockingQueue<>(10);
    LogListener listener = new LogListener() {
      public void logged(LogEntry entry) {
        // The message prefix filter keeps any other entries delivered to this listener out of the
        // queue.
        if (entry.getMessage().startsWith("to listener")) {
          got.add(entry.getMessage() + " on " + Thread.currentThread().getName());
        }
      }
    };
    LogReaderService reader = felix.service(LogReaderService.class);
    reader.addLogListener(listener);
    felix.logService().log(LogService.LOG_INFO, "to listener 1");
    // The exact thread name, including its trailing space, is part of the check, so renaming the
    // dispatcher thread breaks this line.
    assertEquals("to listener 1 on Log Entry Dispatcher ", got.poll(10, TimeUnit.SECONDS));
    reader.removeLogListener(listener);
    felix.logService().log(LogService.LOG_INFO, "to listener 2");
    // No delivery within 500 ms counts as proof that the removed listener is no longer called.
    assertNull(got.poll(500, TimeUnit.MILLISECONDS));
  }

  @Test
  public void logFilterSelectsByTimeAndBundle() throws Exception {
    felix = new Felix();
    LogService log = felix.logService();
    log.log(LogService.LOG_INFO, "early");
    // The 20 ms sleeps separate the timestamps. As a result, only "middle" falls between start and
    // end, which are read just before and just after it.
    Thread.sleep(20);
    long start = System.currentTimeMillis();
    log.log(LogService.LOG_INFO, "middle");
    long end = System.currentTimeMillis();
    Thread.sleep(20);
    log.log(LogService.LOG_INFO, "late");
    LogFilter filter = felix.service(LogFilter.class);
    // The time of "middle" can equal start or end, so this only holds if getLogsByTime includes
    // both ends of the range.
    assertEquals(Arrays.asList("middle"), Felix.messages(Felix.list(filter.getLogsByTime(start, end))));
    // The log bundle has entries of its own, and every entry returned for its id must carry that
    // bundle.
    List<LogEntry> own = Felix.list(filter.getLogsById(felix.log.getBundleId()));
    assertFalse(own.isEmpty());
    for (LogEntry entry : own) {
      assertEquals(felix.log, entry.getBundle());
    }
    // Only the first three entries are compared, because bundle 0 may own older entries beyond the
    // three logged here.
    assertEquals(Arrays.asList("late", "middle", "early"), Felix.messages(Felix.list(filter.getLogsById(0))).subList(0, 3));
  }

  @Test
  public void remoteLogReaderGivesEntriesAndFilesAsTextOrZipped() throws Exception {
    felix = new Felix();
    felix.logService().log(LogService.LOG_WARNING, "remote entry");
    RemoteLogReader remote = felix.service(RemoteLogReader.class);
    LogEntry[] logs = remote.getLogs();
    // Index 0 is the newest entry, and the remote array holds as many entries as the reader list.
    assertEquals("remote entry", logs[0].getMessage());
    assertEquals(felix.entries().size(), logs.length);
    LogEntry[] byId = remote.getLogsById(0);
    assertEquals("remote entry", byId[0].getMessage());
    assertEquals(Felix.list(felix.service(LogFilter.class).getLogsById(0)).size(), byId.length);

    String text = felix.file("log.txt");
    assertTrue(text.contains("WARNING #0 remote entry"));
    assertEquals(Arrays.asList("log.txt"), Arrays.asList(remote.getLogFileNames()));
    // With true, getLogFile returns gzip data. Unpacked, it must match the text of log.txt byte
    // for byte.
    try (InputStream zipped = new GZIPInputStream(remote.getLogFile("log.txt", true))) {
      assertEquals(text, new String(zipped.readAllBytes(), "UTF-8"));
    }
    // strace.txt is not listed until an entry with an exception has been logged, as the two name
    // checks before and after this call show.
    felix.logService().log(LogService.LOG_ERROR, "disk full", new IllegalStateException("no space"));
    assertTrue(felix.file("strace.txt").contains("java.lang.IllegalStateException: no space"));
    assertEquals(Arrays.asList("log.txt", "strace.txt"), Arrays.asList(remote.getLogFileNames()));
    try {
      // A relative name that leads out of the log directory must throw, either on opening or on
      // close. Any Exception passes the test.
      remote.getLogFile("../../outside.txt").close();
      fail("a name outside the log directory was read");
    } catch (Exception expected) {
    }
  }

  @Test
  public void fileStorageMakesBoundedGzipBackupsAndWritesTracesToStrace() throws Exception {
    felix = new Felix();
    // These settings make 20 lines of 300 characters rotate often enough to fill exactly two
    // backups. log3.gz must not exist, so backupfilecount caps the gzip copies at log1.gz and
    // log2.gz.
    felix.configure("filelength", 1, "backupfilecount", 2, "logcount", 1);
    LogService log = felix.logService();
    char[] filler = new char[300];
    Arrays.fill(filler, 'x');
    for (int i = 0; i < 20; i++) {
      log.log(LogService.LOG_INFO, "line " + i + " " + new String(filler));
    }
    log.log(LogService.LOG_ERROR, "failed", new IllegalStateException("broken state"));
    String current = felix.file("log.txt");
    // The log line holds only the message and a numeric exception id. The captured id must then
    // appear in strace.txt directly followed by the trace, which ties the two files together.
    Matcher id = Pattern.compile("ERROR #0 failed \\[Exception ID: (\\d+)\\]").matcher(current);
    assertTrue(current, id.find());
    String strace = Felix.read(new File(felix.logDir(), "strace.txt"));
    assertTrue(strace, strace.contains("Exception ID: " + id.group(1) + System.lineSeparator()
        + "java.lang.IllegalStateException: broken state"));

    assertEquals(Arrays.asList("log.txt", "log1.gz", "log2.gz", "strace.txt"),
        Arrays.asList(felix.service(RemoteLogReader.class).getLogFileNames()));
    assertFalse(new File(felix.logDir(), "log3.gz").exists());
    String backup = felix.file("log1.gz");
    assertTrue(backup.contains(new String(filler)));
    // log1.gz holds filler but not the first line, so the earliest lines are no longer in that
    // backup.
    assertFalse(backup.contains("line 0 "));
  }

  @Test
  public void inlineFormatWritesTracesInTheLogThroughTheNamedFormatter() throws Exception {
    felix = new Felix("mbs.log.inline_format", "true");
    felix.logService().log(LogService.LOG_ERROR, "inline", new IllegalStateException("traced"));
    String current = felix.file("log.txt");
    // With inline_format set, the trace follows the message line in log.txt itself, and strace.txt
    // is never created.
    assertTrue(current, current.contains("ERROR #0 inline" + System.lineSeparator()
        + "java.lang.IllegalStateException: traced" + System.lineSeparator() + "\tat "));
    assertFalse(new File(felix.logDir(), "strace.txt").exists());
    felix.stop();

    // inline_formatter names a class to load, here formatter.BracketFormatter. It writes
    // "[level|bundleId|message|exceptionMessage]", so WARNING (2) from bundle 0 becomes
    // "[2|0|formatted|cause]".
    felix = new Felix("mbs.log.inline_format", "true", "mbs.log.inline_formatter", "formatter.BracketFormatter");
    felix.logService().log(LogService.LOG_WARNING, "formatted", new IllegalStateException("cause"));
    assertTrue(felix.file("log.txt").contains("[2|0|formatted|cause]" + System.lineSeparator()));
  }

  @Test
  public void waitingEntriesAreWrittenOnceStoretimeoutPasses() throws Exception {
    felix = new Felix();
    // Nothing forces a write after this. The loop below polls every 50 ms for up to 5000 ms,
    // waiting for the storetimeout of 1 to write the entry to log.txt.
    felix.configure("storetimeout", 1);
    felix.logService().log(LogService.LOG_INFO, "written by the timeout");
    File current = new File(felix.logDir(), "log.txt");
    long until = System.currentTimeMillis() + 5000;
    while (!current.exists() || !Felix.read(current).contains("written by the timeout")) {
      assertTrue(System.currentTimeMillis() < until);
      Thread.sleep(50);
    }
  }

  @Test
  public void frameworkEventsAreLoggedAndStoredOnlyWithOsgievents() throws Exception {
    felix = new Felix();
    felix.configure("osgievents", Boolean.FALSE);
    felix.logService().log(LogService.LOG_INFO, "not an event");
    Bundle quiet = felix.installEmpty("file:/opt/bundles/quiet.jar");
    felix.bc.registerService(Runnable.class.getName(), new Thread(), null);
    felix.framework.adapt(FrameworkWiring.class).refreshBundles(null);
    // await is given the exact entry message expected, for example "FrameworkEvent PACKAGES
    // REFRESHED", or "Bundle #id - \"quiet\": INSTALLED" for a bundle, where the quoted name comes
    // from the jar in the location.
    felix.await("FrameworkEvent PACKAGES REFRESHED");
    felix.await("Bundle #" + quiet.getBundleId() + " - \"quiet\": INSTALLED");
    assertTrue(Felix.messages(felix.entries()).contains("Service java.lang.Runnable (bundle: 0) REGISTERED"));
    String file = felix.file("log.txt");
    assertTrue(file.contains("not an event"));
    assertFalse(file.contains("quiet"));
    assertFalse(file.contains("REFRESHED"));

    // Turning the setting back on takes effect for events that come later, so the install that
    // follows reaches log.txt.
    felix.configure("osgievents", Boolean.TRUE);
    Bundle stored = felix.installEmpty("file:/opt/bundles/stored.jar");
    felix.await("Bundle #" + stored.getBundleId() + " - \"stored\": INSTALLED");
    assertTrue(felix.file("log.txt").contains("Bundle #" + stored.getBundleId() + " - \"stored\": INSTALLED"));
  }

  @Test
  public void managedServiceUpdatedAppliesTheConfiguration() throws Exception {
    felix = new Felix();
    for (int i = 0; i < 10; i++) {
      felix.logService().log(LogService.LOG_WARNING, "kept " + i);
    }
    // The update trims the ten kept warnings at once to the newest three, 9, 8 and 7. INFO (3) is
    // above the WARNING (2) threshold, so "dropped" is never kept, and "kept 10" then pushes out
    // "kept 7".
    felix.configure("logcount", 3, "thresholdlevel", LogService.LOG_WARNING);
    assertEquals(Arrays.asList("kept 9", "kept 8", "kept 7"), Felix.messages(felix.entries()));
    felix.logService().log(LogService.LOG_INFO, "dropped");
    felix.logService().log(LogService.LOG_WARNING, "kept 10");
    assertEquals(Arrays.asList("kept 10", "kept 9", "kept 8"), Felix.messages(felix.entries()));
  }

  @Test
  public void withoutManagedServiceTheDefaultsApplyAtStart() throws Exception {
    // With registerManagedService set to false, no ManagedService is registered, and the defaults
    // apply from start.
    felix = new Felix("mbs.log.registerManagedService", "false");
    assertNull(felix.bc.getServiceReference(ManagedService.class.getName()));
    for (int i = 0; i < 120; i++) {
      felix.logService().log(LogService.LOG_INFO, "default " + i);
    }
    List<String> messages = Felix.messages(felix.entries());
    // Of 120 entries, the default logcount keeps the newest 100, which are "default 119" down to
    // index 99. That last one is 119 − 99 = "default 20".
    assertEquals(100, messages.size());
    assertEquals("default 20", messages.get(99));
  }

  /**
   * run gathers one command's output through an autoflushing PrintStream and returns it as text.
   * LogRulesTest uses it too.
   */
  static String run(PluggableCommands commands, String command, String... params) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    commands.executeCommand(command, params, new PrintStream(out, true));
    return out.toString();
  }

  @Test
  public void consoleCommandsPrintTheTablePagesAndExceptions() throws Exception {
    felix = new Felix();
    LogService log = felix.logService();
    for (int i = 0; i < 12; i++) {
      log.log(LogService.LOG_INFO, "info " + i);
    }
    log.log(LogService.LOG_ERROR, "error entry", new IllegalStateException("viewed"));
    PluggableCommands commands = felix.service(PluggableCommands.class);
    assertEquals("log", commands.getGroupName());

    // There are 13 entries, 12 info and 1 error. A page shows the newest ten, which are the error
    // and "info 11" down to "info 3", so "info 2" is missing until prev.
    String all = run(commands, "all");
    assertTrue(all.startsWith("ID  Time                 Level Exc  Message\n-------------------------------------------\n"));
    // The error comes first with ID 0, and its time has the form "dd MMM yyyy HH:mm:ss". In the
    // Exc column it holds 1, the number view takes, while entries without an exception show "no".
    assertTrue(all, Pattern.compile("\n0   \\d\\d \\w{3} \\d{4} \\d\\d:\\d\\d:\\d\\d ERROR 1    error entry\n").matcher(all).find());
    assertTrue(all.contains("INFO  no   info 11\n"));
    assertFalse(all.contains("info 2\n"));
    String older = run(commands, "prev");
    assertTrue(older.contains("info 2\n"));
    assertFalse(older.contains("info 11\n"));
    assertTrue(run(commands, "next").contains("info 11\n"));

    // "error" with bundle id 0 lists only ERROR entries of that bundle.
    String errors = run(commands, "error", "0");
    assertTrue(errors.contains("error entry"));
    assertFalse(errors.contains("info"));
    // The log bundle itself has logged no errors, so the listing for its id is empty.
    assertEquals("No messages!\n", run(commands, "error", String.valueOf(felix.log.getBundleId())));
    // The bundle 0 error listing is shown again, so that view follows a listing that holds the
    // error entry numbered 1.
    run(commands, "error", "0");
    String view = run(commands, "view", "1");
    assertTrue(view, view.startsWith("Exception: java.lang.IllegalStateException: viewed\n"));
  }

  /** A DBManager whose DBs hold their values in memory. */
  static class MemoryDBManager implements DBManager {
    /**
     * Keys are stored as the DB name and the key parts joined by "/". So DB "log" with key
     * {"throwablecount"} becomes "log/throwablecount", the form this test seeds and reads
     * directly. The type argument is ignored.
     */
    final Map<String, Object> values = new java.util.concurrent.ConcurrentHashMap<>();

    public DB getCustomDB(String name) {
      return new DB() {
        public Object getValue(String[] key) {
          return values.get(name + "/" + String.join("/", key));
        }

        public void setValue(String[] key, Object value, byte type) {
          values.put(name + "/" + String.join("/", key), value);
        }
      };
    }

    /**
     * The directory is ignored, and the same in-memory map is used.
     */
    public DB getCustomDB(String name, File dir) {
      return getCustomDB(name);
    }
  }

  @Test
  public void dbManagerKeepsTheExceptionIdAndBackupCountAcrossRestarts() throws Exception {
    felix = new Felix();
    MemoryDBManager dbManager = new MemoryDBManager();
    // The seeded count of 41 makes the next exception id 42.
    dbManager.values.put("log/throwablecount", 41);
    felix.bc.registerService(DBManager.class.getName(), dbManager, null);
    felix.configure("filelength", 1, "logcount", 1);
    felix.logService().log(LogService.LOG_ERROR, "counted", new Exception("x"));
    // A filler of 1100 characters with filelength 1 forces a rotation, so the entry with ID 42
    // ends up in log1.gz.
    char[] filler = new char[1100];
    Arrays.fill(filler, 'y');
    felix.logService().log(LogService.LOG_INFO, new String(filler));
    assertTrue(felix.file("log1.gz").contains("counted [Exception ID: 42]"));
    // After stop, the DB holds the last exception id, 42, and the backup number, 1.
    felix.log.stop();
    assertEquals(42, dbManager.values.get("log/throwablecount"));
    assertEquals(1, dbManager.values.get("log/logbackupno"));

    // After restart, the next id is 43, so the count is read back from the DBManager and not
    // reset.
    felix.log.start();
    felix.logService().log(LogService.LOG_ERROR, "counted again", new Exception("y"));
    assertTrue(felix.file("log.txt").contains("counted again [Exception ID: 43]"));
  }

  @Test
  public void eventHandlerGetsEachEntryAsAnEvent() throws Exception {
    felix = new Felix();
    // The event admin jar must be available where the helper installs from. It is started before
    // the handler is registered.
    felix.install("org.apache.felix.eventadmin-1.6.4.jar").start();
    final BlockingQueue<Event> events = new ArrayBlockingQueue<>(10);
    Hashtable<String, Object> props = new Hashtable<>();
    props.put("event.topics", new String[] {"org/osgi/service/log/LogEntry/*"});
    felix.bc.registerService(EventHandler.class.getName(), new EventHandler() {
      public void handleEvent(Event event) {
        // Other entries also become events, so only the one whose message is "posted" is queued.
        if ("posted".equals(event.getProperty("message"))) {
          events.add(event);
        }
      }
    }, props);
    ServiceRegistration reg = felix.bc.registerService(Runnable.class.getName(), new Thread(), null);
    felix.logService().log(reg.getReference(), LogService.LOG_ERROR, "posted", new IllegalStateException("e"));
    Event event = events.poll(10, TimeUnit.SECONDS);
    assertNotNull(event);
    assertEquals("org/osgi/service/log/LogEntry/LOG_ERROR", event.getTopic());
    // The entry was logged through the framework's own context, so the bundle is the framework,
    // and bundle.id is the Long 0L.
    assertEquals(felix.framework, event.getProperty("bundle"));
    assertEquals(0L, event.getProperty("bundle.id"));
    assertEquals(LogService.LOG_ERROR, event.getProperty("log.level"));
    assertTrue(event.getProperty("timestamp") instanceof Long);
    assertEquals("e", event.getProperty("exception.message"));
    // The service and service.objectClass properties come from the reference passed to log, here
    // the registered Runnable.
    assertEquals(reg.getReference(), event.getProperty("service"));
    assertTrue(Arrays.equals(new String[] {Runnable.class.getName()}, (String[]) event.getProperty("service.objectClass")));
  }

  @Test
  public void startwaitStoresEntriesOnceTheFrameworkHasStarted() throws Exception {
    felix = new Felix(false, "mbs.log.startwait", "true");
    felix.bc.addBundleListener(new SynchronousBundleListener() {
      public void bundleChanged(BundleEvent event) {
        if (event.getType() == BundleEvent.STARTED && event.getBundle() == felix.log) {
          LogService log = felix.logService();
          // The synchronous listener logs while the log bundle is reporting STARTED, before the
          // framework itself has finished starting. That entry must still reach log.txt once
          // "FrameworkEvent STARTED" has been logged.
          log.log(LogService.LOG_INFO, "during start");
        }
      }
    });
    felix.log.start();
    felix.framework.start();
    felix.await("FrameworkEvent STARTED");
    assertTrue(felix.file("log.txt").contains("INFO #0 during start"));
  }

  @Test
  public void writeObjectWritesTheFieldsThatDataInputStreamReadsBack() throws Exception {
    felix = new Felix();
    felix.logService().log(LogService.LOG_WARNING, "written", new IllegalStateException("trace"));
    LogEntry entry = felix.entries().get(0);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // writeObject is not declared on LogEntry, so it is looked up on the runtime class and called
    // by reflection.
    entry.getClass().getMethod("writeObject", java.io.OutputStream.class).invoke(entry, out);
    DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(out.toByteArray()));
    assertEquals(-1, in.readInt());
    assertEquals(LogService.LOG_WARNING, in.readInt());
    assertTrue(in.readBoolean());
    assertEquals("written", in.readUTF());
    assertEquals(entry.getTime(), in.readLong());
    assertEquals(felix.framework.getLocation(), in.readUTF());
    assertEquals(0L, in.readLong());
    byte[] trace = new byte[in.readInt()];
    in.readFully(trace);
    assertTrue(new String(trace).startsWith("java.lang.IllegalStateException: trace"));
    assertEquals(-1, in.read());
  }
}
