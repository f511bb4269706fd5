/*
 * Provides a "log" console command group that filters entries from a LogStack into the data Vector
 * and pages through it total rows at a time. The all and per-level commands rebuild data and print
 * its first page. printData prints from flag and moves flag one page on, and next and prev only
 * shift flag before printing. Exceptions met while printing are numbered from 1 in the exception
 * Vector, and view prints their stack traces by that number. clear empties both the stack and this
 * local state.
 */
package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogService;

public class LogPlugable  implements PluggableCommands {

    protected LogStack logStack;

    /**
     * Entries chosen by the last filter command, in the order the stack enumerates them.
     */
    private Vector data;
    /**
     * Index in data where the next printData starts.
     */
    private int flag;
    /**
     * Page size: the number of rows per print and the step for flag; it is also shown in the next
     * and prev help text.
     */
    private static final int total = 10;
    /**
     * Throwables met while printing, numbered from 1 by position; these are the numbers that view
     * takes.
     */
    private Vector exception;

    public LogPlugable(LogStack logStack) {
        this.logStack = logStack;
        // Creates both Vectors, so the other methods can assume they are non-null.
        clearData();
    }

    public CommandInfo[] getCommandsInfo() {
        // The size matches the nine entries filled below; an unfilled slot would stay null.
        CommandInfo[] commands = new CommandInfo[9];

        commands[0] = new CommandInfo(
                new String[] {"next", "n" }, 
                NLS.fmt("Prints next {0} messages", Integer.toString(total)),
                new String[] {}
                );

        commands[1] = new CommandInfo(
                new String[] {"prev", "p" }, 
                NLS.fmt("Prints previous {0} messages", Integer.toString(total)), 
                new String[] {}
                );

        commands[2] = new CommandInfo(
                new String[] {"info", "i" }, 
                "Prints only information messages",
                new String[] {"[ID { ID}]", "Prints only the information messages for the specified bundles' IDs" }
                );

        commands[3] = new CommandInfo(
                new String[] {"error", "er" }, 
                "Prints only error messages",
                new String[] {"[ID { ID}]", "Prints only the error messages for the specified bundles' IDs" }
                );

        commands[4] = new CommandInfo(
                new String[] {"warning", "w" }, 
                "Prints only warning messages",
                new String[] {"[ID { ID}]", "Prints only the warning messages for the specified bundles' IDs" }
                );

        commands[5] = new CommandInfo(
                new String[] {"debug", "d" }, 
                "Prints only debugging messages",
                new String[] {"[ID { ID}]", "Prints only the debugging messages for the specified bundles' IDs" }
                );

        commands[6] = new CommandInfo(
                new String[] {"all", "a" }, 
                "Prints all messages",
                new String[] {"[ID { ID}]", "Prints all messages for the specified bundles' IDs" }
                );

        commands[7] = new CommandInfo(
                new String[] {"view", "v" }, 
                "Prints the exceptions with the specified IDs", 
                new String[] {"NUM { NUM}", "The number of the exception in the exceptions' list" }
                );

        commands[8] = new CommandInfo(
                new String[] {"clear" }, 
                "Stores the messages and removes all messages from the memory", 
                null
                );

		return commands;
    }

    public String getGroupName() {
        return "log";
    }

    public String getGroupHelpMessage() {
        return "Holds the Log Reader commands";
    }

    /**
     * Each command is matched by name or short alias. A non-numeric bundle ID or exception number
     * lands in the NumberFormatException handler, and any other failure is printed with its
     * message.
     */
    public void executeCommand(String commandName, String[] params, PrintStream output) {
        try {

            if (commandName.equals("next") || commandName.equals("n")) {
                nextPerformed(output);
            } else if (commandName.equals("prev") || commandName.equals("p")) {
                prevPerformed(output);
            } else if (commandName.equals("info") || commandName.equals("i")) {
                fillData(params, LogService.LOG_INFO, output);
            } else if (commandName.equals("error") || commandName.equals("er")) {
                fillData(params, LogService.LOG_ERROR, output);
            } else if (commandName.equals("warning") || commandName.equals("w")) {
                fillData(params, LogService.LOG_WARNING, output);
            } else if (commandName.equals("debug") || commandName.equals("d")) {
                fillData(params, LogService.LOG_DEBUG, output);
            } else if (commandName.equals("all") || commandName.equals("a")) {
                fillAllData(params, output);
            } else if(commandName.equals("view") || commandName.equals("v")) {
                viewPerformed(params, output);
            } else if (commandName.equals("clear")) {
                // The shared stack is cleared before the local state, so a following filter
                // command starts from an empty log.
                logStack.clearCommand();
                clearData();
            } else {
                output.println(NLS.fmt("No such command: {0}", commandName));
            }

        } catch (NumberFormatException ex) {
            output.println("Exception: Incorrect parameter!");
        } catch (Throwable e) {
            output.println(NLS.fmt("Exception: Could not execute the command: {0}", e.getMessage()));
        }
    }

    /**
     * Prints from flag. With 25 entries after printing rows 20 to 24, flag is 30: prev prints
     * nothing and moves flag to 40, so a later next (40 - 20 = 20) re-prints that last page. A
     * second prev leaves flag at 40 because 30 is not below 25.
     */
    private void prevPerformed(PrintStream output) {
        if (flag < data.size()){
            printData(output);
        } else {
            output.println("No messages!");
            if (flag - total < data.size()){
                flag += total;
            }
        }
    }

    /**
     * Steps back two pages because flag already sits one page past the last printed rows. After
     * the first page flag is 10, and 10 - 20 gives -10, so "No messages!" is printed and flag
     * resets to 0.
     */
    private void nextPerformed(PrintStream output) {
        flag -= 2 * total;

        if (flag >= 0){
            printData(output);
        } else {
            output.println("No messages!");
            flag = 0;
        }
    }

	/**
	 * Entries without a bundle are kept only when no IDs are given, because they have no ID to
	 * match.
	 */
	private void fillAllData(String[] params, PrintStream output) {
		clearData();
		Enumeration logs = logStack.getLog();
		while (logs.hasMoreElements()) {
            LogEntry log = (LogEntry) logs.nextElement();
            Bundle bundle = log.getBundle();
            if (bundle != null) {
                if (isMember(bundle.getBundleId(), params)) {
                    data.addElement(log);
                }
            }else if (params.length == 0) {
            	data.addElement(log);
            }

        }
        printData(output);
    }

    /**
     * Works like fillAllData but also requires the entry's level to equal state, e.g.
     * LogService.LOG_ERROR for the error command.
     */
    private void fillData(String[] params, int state, PrintStream output) {
        clearData();
        Enumeration logs = logStack.getLog();
        while (logs.hasMoreElements()) {
            LogEntry log = (LogEntry) logs.nextElement();
            Bundle bundle = log.getBundle();
            if (bundle != null) {
				if ((log.getLevel() == state) && isMember(bundle.getBundleId(), params)) {
                	data.addElement(log);
				}
			} else if (params.length == 0 && log.getLevel() == state) {
				// if the message is for a system bundle and we are only printing
				// the messages for system bundle
				data.addElement(log);
			}
        }
        printData(output);
    }

    /**
     * Numbers are 1-based, as shown in the Exc column: "view 2" prints exception.elementAt(1).
     * Out-of-range numbers are reported and the rest are still handled, but a non-numeric one ends
     * the loop through NumberFormatException.
     */
    private void viewPerformed(String[] params, PrintStream output) {
        int ind;
        if (params.length > 0){
            for (int i = 0; i < params.length; i++) {
                if (!((ind = Integer.parseInt(params[i]) - 1) >= 0 && ind < exception.size())){
                	output.println(NLS.fmt("Invalid parameter: {0}", String.valueOf(ind+1)));
                } else {
                	output.print("Exception: ");
                    ((Throwable)exception.elementAt(ind)).printStackTrace(output);
                }
            }
        } else {
            output.println("No parameters!");
        }
    }

    /**
     * An empty params array matches every ID. Otherwise every param is parsed again on each call,
     * so a non-numeric ID throws NumberFormatException.
     */
    private boolean isMember(long id, String[] params) {
        long bundleId;
        if (params.length > 0){
            for (int i = 0; i < params.length; i++) {
                bundleId = new Long(params[i]).longValue();
				if (id == bundleId) {
					return true;
				}
            }
			return false;
		}
		return true;
    }

    /**
     * Prints up to total rows starting at flag and stops at the end of data, then advances flag by
     * a full page even when fewer rows were printed. For example, with 25 entries and flag 20 it
     * prints rows 20 to 24 and sets flag to 30.
     */
    private void printData(PrintStream output) {
        if (data.size() > 0) {
			output.println("ID  Time                 Level Exc  Message" + "\n"
                            + "-------------------------------------------");
            LogEntry entry;
            Bundle bundle;
            int ind, end, d;
            String level, exc, time;
            for (ind = flag, end = 0; ind < data.size() && end < total; ++end, ++ind) {
                entry = (LogEntry) data.elementAt(ind);
                bundle = entry.getBundle();
				// IDs
				String id = "0";
				if (bundle != null) {
					id = String.valueOf(bundle.getBundleId());
				}
				output.print(id);
				PCommandsUtils.printSpaces(output, 4, id.length());
                // Times
                time = ((LogEntryImpl) entry).getTimeString().substring(5, 26).trim();
                output.print(time);
                // The time column holds characters 5 to 25 of the LogEntryImpl time string, so
                // every entry in data must be a LogEntryImpl.
                PCommandsUtils.printSpaces(output, 21, time.length());
                // Levels
                switch (entry.getLevel()) {
                    case (LogService.LOG_ERROR) :
                        level = "ERROR";
                        break;
                    case (LogService.LOG_WARNING) :
                        level = "WARN";
                        break;
                    case (LogService.LOG_INFO) :
                        level = "INFO";
                        break;
                    case (LogService.LOG_DEBUG) :
                        level = "DEBUG";
                        break;
                    default :
                        level = "";
                }
                output.print(level);
                PCommandsUtils.printSpaces(output, 6, level.length());
                // Exceptions
                Throwable throwable = entry.getException();
                if (throwable != null) {
                    // The exception is appended each time its entry is printed, so printing a page
                    // again gives the same throwable a new number.
                    exception.addElement(throwable);
                    exc = String.valueOf(exception.size());
                } else {
                    exc = "no";
                }
                output.print(exc);
                // The value returned by this padding is passed with the message column width of 38
                // to fillColumn.
                d = PCommandsUtils.printSpaces(output, 5, exc.length());
                // Messages
                PCommandsUtils.fillColumn(output, 38, entry.getMessage(), d);
            }
            // Seting the current position for further printing
            flag += total;
        } else {
            output.println("No messages!");
        }
    }

    /**
     * Reuses existing Vectors when present; resetting flag to 0 makes the next print start at the
     * first entry.
     */
    private void clearData() {
        if (data == null){
            data = new Vector(5, 5);
        }else{
            data.removeAllElements();
        }
        
        if (exception == null){
            exception = new Vector(5, 5);
        }else{
            exception.removeAllElements();
        }
        flag = 0;
    }
}
