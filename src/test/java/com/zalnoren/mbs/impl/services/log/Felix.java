/*
 * Boots an Apache Felix framework in a fresh temporary storage directory, installs the built log
 * bundle and, by default, starts it and waits for its start entry. Tests then reach the log
 * through its services. They read entries with entries() or wait for one with await(). configure()
 * pushes settings straight to the bundle's ManagedService, and file() reads log files through
 * RemoteLogReader. logDir() points at the files on disk, and stop() shuts the framework down at
 * the end.
 */
package com.zalnoren.mbs.impl.services.log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;

import com.zalnoren.mbs.services.log.RemoteLogReader;

/**
 * A Felix framework in the test, running the built log bundle. The service interfaces the tests
 * use come from the class path, through the system bundle.
 */
class Felix {
  /**
   * The System property felix.dir, by default target/felix, holds the bundle subdirectory that
   * jars are installed from.
   */
  static final File BUNDLES = new File(System.getProperty("felix.dir", "target/felix"), "bundle");
  /**
   * The system bundle exports these class path packages, so the objects the test casts, such as
   * RemoteLogReader or LogEntry, have the same types as the bundle's.
   */
  private static final String SHARED = "org.osgi.service.log;version=1.3.0,org.osgi.service.cm;version=1.6.0,"
      + "org.osgi.service.event;version=1.4.0,com.zalnoren.mbs.services.log;version=1.0.0,"
      + "com.zalnoren.mbs.services.db;version=1.0.0,com.zalnoren.util.pcommands;version=1.0.0,"
      + "com.zalnoren.util.log;version=1.0.0,formatter";

  final File storage;
  final Framework framework;
  final BundleContext bc;
  Bundle log;
  /**
   * Counter that gives each empty bundle its own symbolic name, so repeated installs do not clash.
   */
  private int bundles;

  /** Starts the framework, then the log bundle; props are pairs of framework property names and values. */
  Felix(String... props) throws Exception {
    this(true, props);
  }

  /**
   * With startLog false, the framework is only initialized and the log bundle installed, so a test
   * can prepare things before starting either.
   */
  Felix(boolean startLog, String... props) throws Exception {
    storage = Files.createTempDirectory("felix").toFile();
    Map<String, String> config = new HashMap<>();
    config.put("org.osgi.framework.storage", storage.getPath());
    config.put("org.osgi.framework.system.packages.extra", SHARED);
    // Props must come in pairs; with an odd count, the last key has no value and the index throws.
    // Pairs here can override the storage and package settings above.
    for (int i = 0; i < props.length; i += 2) {
      config.put(props[i], props[i + 1]);
    }
    framework = new FrameworkFactory().newFramework(config);
    // init() already gives a bundle context for installing, before the framework is started.
    framework.init();
    bc = framework.getBundleContext();
    log = bc.installBundle(new File(BUNDLES, "log-1.0.0.jar").toURI().toString());
    if (startLog) {
      framework.start();
      log.start();
      // Waits for the entry of the log bundle's own start event, e.g. "Bundle #1 - "log-1.0.0":
      // STARTED" when its id is 1.
      await("Bundle #" + log.getBundleId() + " - \"log-1.0.0\": STARTED");
    }
  }

  Bundle install(String jar) throws Exception {
    return bc.installBundle(new File(BUNDLES, jar).toURI().toString());
  }

  /** Installs an empty bundle from the given location. */
  Bundle installEmpty(String location) throws Exception {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
    manifest.getMainAttributes().putValue("Bundle-SymbolicName", "empty" + bundles++);
    ByteArrayOutputStream jar = new ByteArrayOutputStream();
    // A jar holding only the manifest; closing the stream writes the manifest out.
    new JarOutputStream(jar, manifest).close();
    // Installing from a stream lets the location be any string the test chooses.
    return bc.installBundle(location, new java.io.ByteArrayInputStream(jar.toByteArray()));
  }

  <T> T service(Class<T> type) {
    // Uses the reference that getServiceReference ranks first, and never ungets it.
    return type.cast(bc.getService(bc.getServiceReference(type.getName())));
  }

  LogService logService() {
    return service(LogService.class);
  }

  /** The entries of LogReaderService.getLog(), newest first. */
  List<LogEntry> entries() {
    return list(service(LogReaderService.class).getLog());
  }

  static List<LogEntry> list(Enumeration e) {
    List<LogEntry> entries = new ArrayList<>();
    for (Object o : Collections.list(e)) {
      entries.add((LogEntry) o);
    }
    return entries;
  }

  /** Waits for an entry with the message to reach the queue; bundle and framework events come asynchronously. */
  void await(String message) throws Exception {
    // Polls every 20 ms for up to 10 seconds, rereading the whole log each time; on timeout the
    // error lists the messages seen.
    long until = System.currentTimeMillis() + 10000;
    while (!messages(entries()).contains(message)) {
      if (System.currentTimeMillis() > until) {
        throw new AssertionError("no entry " + message + " in " + messages(entries()));
      }
      Thread.sleep(20);
    }
  }

  static List<String> messages(List<LogEntry> entries) {
    List<String> messages = new ArrayList<>();
    for (LogEntry entry : entries) {
      messages.add(entry.getMessage());
    }
    return messages;
  }

  /** Sets the configuration through the ManagedService: the defaults of the code, then the given pairs. */
  void configure(Object... pairs) throws Exception {
    Hashtable<String, Object> props = new Hashtable<>();
    // These defaults are sent on every call, so a pair changes only the key it names, replacing
    // the default for that key.
    props.put("storetimeout", 10);
    props.put("backupfilecount", 5);
    props.put("thresholdlevel", 6);
    props.put("osgievents", Boolean.FALSE);
    props.put("tostore", Boolean.TRUE);
    props.put("logcount", 100);
    props.put("filelength", 128);
    for (int i = 0; i < pairs.length; i += 2) {
      props.put((String) pairs[i], pairs[i + 1]);
    }
    // Takes the first ManagedService with service.pid mbs.log.pid and calls updated directly,
    // without Configuration Admin.
    ManagedService ms = (ManagedService) bc.getService(
        bc.getServiceReferences(ManagedService.class.getName(), "(service.pid=mbs.log.pid)")[0]);
    ms.updated(props);
  }

  /** A log file read through RemoteLogReader, as text. */
  String file(String name) throws Exception {
    try (InputStream in = service(RemoteLogReader.class).getLogFile(name)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** The log bundle's log directory. */
  File logDir() {
    // Follows Felix's storage layout, where each bundle's data area is bundle<id>/data.
    return new File(storage, "bundle" + log.getBundleId() + "/data/logs");
  }

  static String read(File f) throws Exception {
    try (InputStream in = new FileInputStream(f)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  void stop() throws Exception {
    framework.stop();
    framework.waitForStop(10000);
  }
}
