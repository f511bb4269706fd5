/*
 * Checks the lower-level rules that the log jobs depend on. These are newest-first order once the
 * entry store wraps, how EventQueue drops a listener's pairs from a wrapped array, dropping a
 * listener that blocks too long, topic matching in LogReDispatcher and LogActivator, bundle names
 * taken from install locations, and the edge cases of console paging. The queue and topic tests
 * build no framework, so felix stays null and the @After stop skips it.
 */
package com.zalnoren.mbs.impl.services.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;

import com.zalnoren.mbs.services.log.RemoteLogReader;
import com.zalnoren.util.pcommands.PluggableCommands;

/** The rules the jobs rest on. */
public class LogRulesTest extends FelixTest {
  @Test
  public void wrappedQueueIsListedNewestFirst() throws Exception {
    felix = new Felix();
    // 130 entries with logcount 100 leave "w129" down to "w30". The store has wrapped 30 places,
    // and both listing paths must still give newest first.
    felix.configure("logcount", 100);
    for (int i = 0; i < 130; i++) {
      felix.logService().log(LogService.LOG_INFO, "w" + i);
    }
    List<String> expected = new ArrayList<>();
    for (int i = 129; i >= 30; i--) {
      expected.add("w" + i);
    }
    assertEquals(expected, Felix.messages(felix.entries()));
    assertEquals(expected, Felix.messages(Arrays.asList(felix.service(RemoteLogReader.class).getLogs())));
  }

  /** Drains the queue, giving the second element of each pair. */
  static List<Object> drain(EventQueue queue) {
    List<Object> left = new ArrayList<>();
    // get returns null once the queue is empty. That ends the loop and leaves the queue drained.
    for (Object pair; (pair = queue.get()) != null;) {
      left.add(((Object[]) pair)[1]);
    }
    return left;
  }

  @Test
  public void removeBadListenerKeepsTheOthersInOrderWhenWrapped() {
    // slots: first at 3 of 6; bad pairs at the head, in the middle and at both ends of the array
    String[][] cases = {
        {"bad", "a", "b", "bad", "c", "d"},
        {"a", "bad", "b", "c", "bad", "d"},
        {"a", "b", "bad", "bad", "c", "bad"},
        {"bad", "bad", "bad", "bad", "bad", "bad"},
    };
    for (String[] contents : cases) {
      // With capacity 6, the three "old" pairs take slots 0 to 2 and the first three contents take
      // slots 3 to 5. The three gets then move the head to slot 3, so contents 3 to 5 wrap into
      // slots 0 to 2.
      EventQueue queue = new EventQueue(6);
      for (int i = 0; i < 3; i++) {
        queue.put(new Object[] {null, "old"});
      }
      for (int i = 0; i < 3; i++) {
        queue.put(new Object[] {null, contents[i]});
      }
      for (int i = 0; i < 3; i++) {
        queue.get();
      }
      for (int i = 3; i < 6; i++) {
        queue.put(new Object[] {null, contents[i]});
      }
      // Pairs are matched on their second element, so every "bad" is removed wherever it sits
      // across the wrap.
      queue.removeBadListener("bad");
      List<Object> expected = new ArrayList<>(Arrays.asList(contents));
      expected.removeAll(Arrays.asList("bad"));
      // The remaining pairs keep their order and count. In the all-bad case the queue ends up
      // empty.
      assertEquals(Arrays.toString(contents), expected.size(), queue.size());
      assertEquals(Arrays.toString(contents), expected, drain(queue));
      // A put after removal must come out alone, so no stale slot is left where the next write
      // lands.
      queue.put(new Object[] {null, "new"});
      assertEquals(Arrays.toString(contents), Arrays.asList("new"), drain(queue));
    }
  }

  @Test
  public void listenerBlockingPastTheCallbackTimeoutIsDroppedAndOthersGoOn() throws Exception {
    // The callback timeout is 1 and blacklisting is on, so a listener that does not return in time
    // is dropped.
    felix = new Felix("mbs.log.callback.timeout", "1", "mbs.events.blacklist", "true");
    final CountDownLatch release = new CountDownLatch(1);
    final BlockingQueue<String> blocked = new LinkedBlockingQueue<>();
    final BlockingQueue<String> other = new LinkedBlockingQueue<>();
    LogReaderService reader = felix.service(LogReaderService.class);
    reader.addLogListener(new LogListener() {
      public void logged(LogEntry entry) {
        if (!entry.getMessage().startsWith("t:")) {
          return;
        }
        blocked.add(entry.getMessage());
        try {
          // The first listener blocks on the latch for up to 20 s. The finally block releases the
          // latch, so this thread ends even when an assertion fails.
          release.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
      }
    });
    reader.addLogListener(new LogListener() {
      public void logged(LogEntry entry) {
        if (entry.getMessage().startsWith("t:")) {
          other.add(entry.getMessage());
        }
      }
    });
    try {
      felix.logService().log(LogService.LOG_INFO, "t:first");
      assertEquals("t:first", blocked.poll(10, TimeUnit.SECONDS));
      // The sleep keeps the first listener blocked, for a span the test expects to be past the
      // configured timeout.
      Thread.sleep(2500);
      felix.logService().log(LogService.LOG_INFO, "t:second");
      // The second listener still receives "t:first" and later "t:third", while the blocked one
      // gets nothing after its first entry, which shows it was dropped.
      assertEquals("t:first", other.poll(10, TimeUnit.SECONDS));
      felix.logService().log(LogService.LOG_INFO, "t:third");
      assertEquals("t:third", other.poll(10, TimeUnit.SECONDS));
      assertTrue(blocked.isEmpty());
    } finally {
      release.countDown();
    }
  }

  @Test
  public void topicsMatchAsEventAdminAndTheActivatorCheckThem() throws Exception {
    assertTrue(LogReDispatcher.matchTopic("*", "org/osgi/service/log/LogEntry/LOG_INFO"));
    assertTrue(LogReDispatcher.matchTopic("org/osgi/*", "org/osgi/service/log/LogEntry/LOG_INFO"));
    assertTrue(LogReDispatcher.matchTopic("org/osgi/service/log/LogEntry/LOG_INFO", "org/osgi/service/log/LogEntry/LOG_INFO"));
    assertFalse(LogReDispatcher.matchTopic("org/osgi*", "org/osgi/service"));
    assertFalse(LogReDispatcher.matchTopic("org/*/log", "org/osgi/log"));
    assertFalse(LogReDispatcher.matchTopic("org/osgi", "org/osgi/service"));
    assertFalse(LogReDispatcher.matchTopic("org/osgi/service/log/LogEntry/LOG_INFO/more", "org/osgi/service/log"));
    assertFalse(LogReDispatcher.matchTopic("org/osgi/service/log/LogEntry/LOG_ERROR", "org/osgi/service/log/LogEntry/LOG_INFO"));

    Method check = LogActivator.class.getDeclaredMethod("matchTopic", String.class);
    check.setAccessible(true);
    LogActivator activator = new LogActivator();
    assertEquals(true, check.invoke(activator, "*"));
    assertEquals(true, check.invoke(activator, "org/osgi/service/*"));
    assertEquals(true, check.invoke(activator, "org/osgi/service/log/LogEntry/LOG_ERROR"));
    assertEquals(false, check.invoke(activator, "org/osgi/service/event/*"));
    assertEquals(false, check.invoke(activator, "org/osgi/service/log/LogEntry"));
  }

  @Test
  public void bundleEntriesNameTheJarOfTheLocation() throws Exception {
    felix = new Felix();
    // The name is the last part of the path split by "/" or "\", with the extension removed
    // whatever its case (".JAR", ".zip", ".jxe"). A trailing slash gives the last directory, and a
    // bare name is used as it is.
    String[][] cases = {
        {"file:/opt/bundles/Alpha.JAR", "Alpha"},
        {"http://host:8080/dir/beta.zip", "beta"},
        {"C:\\bundles\\gamma.jxe", "gamma"},
        {"file:/opt/delta/", "delta"},
        {"epsilon", "epsilon"},
    };
    for (String[] c : cases) {
      felix.await("Bundle #" + felix.installEmpty(c[0]).getBundleId() + " - \"" + c[1] + "\": INSTALLED");
    }
  }

  @Test
  public void consolePagingStopsAtTheEndsAndViewRejectsWrongNumbers() throws Exception {
    felix = new Felix();
    for (int i = 0; i < 25; i++) {
      felix.logService().log(LogService.LOG_WARNING, "page entry " + i);
    }
    PluggableCommands commands = felix.service(PluggableCommands.class);
    // From 25 warnings, the newest page holds 24 to 15, a prev gives 14 to 5, and the next prev
    // gives 4 to 0.
    assertTrue(LogBundleTest.run(commands, "warning", "0").contains("page entry 15\n"));
    assertTrue(LogBundleTest.run(commands, "prev").contains("page entry 5\n"));
    String last = LogBundleTest.run(commands, "prev");
    assertTrue(last.contains("page entry 0\n"));
    assertFalse(last.contains("page entry 5\n"));
    // A prev past the oldest page prints "No messages!" and leaves the position where it was. The
    // next "next" therefore shows the 4 to 0 page again, and then moves on to 14 to 5 and 24 to
    // 15.
    assertEquals("No messages!\n", LogBundleTest.run(commands, "prev"));
    assertEquals(last, LogBundleTest.run(commands, "next"));
    assertTrue(LogBundleTest.run(commands, "next").contains("page entry 5\n"));
    assertTrue(LogBundleTest.run(commands, "next").contains("page entry 15\n"));
    assertEquals("No messages!\n", LogBundleTest.run(commands, "next"));

    // None of these warnings has an exception, so exception number 1 does not exist.
    assertEquals("Invalid parameter: 1\n", LogBundleTest.run(commands, "view", "1"));
    // A parameter that is not a number gets this message, while no parameters or an unknown
    // command get the lines that follow.
    assertEquals("Exception: Incorrect parameter!\n", LogBundleTest.run(commands, "view", "one"));
    assertEquals("No parameters!\n", LogBundleTest.run(commands, "view"));
    assertEquals("No such command: list\n", LogBundleTest.run(commands, "list"));
  }
}
