package com.zalnoren.util.pcommands;

import java.io.PrintStream;

/**
 * A group of console commands, registered as a service.
 */
public interface PluggableCommands {
  CommandInfo[] getCommandsInfo();

  String getGroupName();

  String getGroupHelpMessage();

  void executeCommand(String commandName, String[] params, PrintStream output);
}
