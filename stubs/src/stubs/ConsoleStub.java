/*
 * Stand-in, not the real thing: a console that runs the PluggableCommands services from lines typed
 * on standard input, as "GROUP COMMAND [PARAM...]" or "help". End of input stops the framework.
 */
package stubs;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

class ConsoleStub extends Thread {
  private BundleContext bc;

  ConsoleStub(BundleContext bc) {
    super("Console stand-in");
    setDaemon(true);
    this.bc = bc;
  }

  public void run() {
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      for (String line; (line = in.readLine()) != null;) {
        StringTokenizer words = new StringTokenizer(line);
        Vector params = new Vector();
        while (words.hasMoreTokens()) {
          params.addElement(words.nextToken());
        }
        if (params.size() == 1 && params.elementAt(0).equals("help")) {
          help();
        } else if (params.size() >= 2) {
          PluggableCommands group = group((String) params.elementAt(0));
          if (group == null) {
            System.out.println("No such group: " + params.elementAt(0));
          } else {
            String command = (String) params.elementAt(1);
            params.removeElementAt(0);
            params.removeElementAt(0);
            String[] args = new String[params.size()];
            params.copyInto(args);
            group.executeCommand(command, args, System.out);
          }
        } else if (params.size() > 0) {
          System.out.println("Type help, or GROUP COMMAND [PARAM...]");
        }
      }
      bc.getBundle(0).stop();
    } catch (Exception e) {
      System.out.println("[Console stand-in] " + e);
    }
  }

  private PluggableCommands[] groups() throws Exception {
    ServiceReference[] refs = bc.getServiceReferences(PluggableCommands.class.getName(), null);
    Vector groups = new Vector();
    for (int i = 0; refs != null && i < refs.length; i++) {
      Object service = bc.getService(refs[i]);
      if (service instanceof PluggableCommands) {
        groups.addElement(service);
      }
    }
    PluggableCommands[] result = new PluggableCommands[groups.size()];
    groups.copyInto(result);
    return result;
  }

  private PluggableCommands group(String name) throws Exception {
    PluggableCommands[] groups = groups();
    for (int i = 0; i < groups.length; i++) {
      if (name.equals(groups[i].getGroupName())) {
        return groups[i];
      }
    }
    return null;
  }

  private void help() throws Exception {
    PluggableCommands[] groups = groups();
    for (int i = 0; i < groups.length; i++) {
      System.out.println(groups[i].getGroupName() + " - " + groups[i].getGroupHelpMessage());
      CommandInfo[] commands = groups[i].getCommandsInfo();
      for (int j = 0; j < commands.length; j++) {
        System.out.println("  " + String.join(", ", commands[j].names) + " - " + commands[j].help);
        for (int k = 0; commands[j].params != null && k + 1 < commands[j].params.length; k += 2) {
          System.out.println("      " + commands[j].params[k] + "  " + commands[j].params[k + 1]);
        }
      }
    }
  }
}
