/*
 * Stand-in, not the real thing: a Timer service that calls its listeners on one timer thread.
 */
package stubs;

import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Hashtable;
import java.util.TimerTask;

class TimerStub implements Timer {
  private java.util.Timer thread = new java.util.Timer("Timer stand-in", true);
  private Hashtable tasks = new Hashtable();

  public synchronized void addNotifyListener(final TimerListener listener, int priority, int type, long period,
                                             final int event) {
    removeListener(listener, event);
    TimerTask task = new TimerTask() {
      public void run() {
        listener.timer(event);
      }
    };
    tasks.put(listener + "#" + event, task);
    if (type == 1) {
      thread.schedule(task, period, period);
    } else {
      thread.schedule(task, period);
    }
  }

  public synchronized void removeListener(TimerListener listener, int event) {
    TimerTask task = (TimerTask) tasks.remove(listener + "#" + event);
    if (task != null) {
      task.cancel();
    }
  }

  void cancel() {
    thread.cancel();
  }
}
