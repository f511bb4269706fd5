/*
 * Stand-in, not the real thing: starts the stand-ins for services of other bundles that the log
 * bundle uses and no registry serves: the DB manager, the timer and the command console.
 */
package stubs;

import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.timer.Timer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class StubsActivator implements BundleActivator {
  private TimerStub timer;
  private ConsoleStub console;

  public void start(BundleContext bc) throws Exception {
    bc.registerService(DBManager.class.getName(), new DBManagerStub(bc.getDataFile("db")), null);
    timer = new TimerStub();
    bc.registerService(Timer.class.getName(), timer, null);
    console = new ConsoleStub(bc);
    console.start();
  }

  public void stop(BundleContext bc) throws Exception {
    timer.cancel();
  }
}
