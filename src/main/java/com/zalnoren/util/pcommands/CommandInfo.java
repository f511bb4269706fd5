package com.zalnoren.util.pcommands;

/**
 * Describes one console command: its names, its help and its parameters, given as pairs of the
 * parameter's form and its help (may be null).
 */
public class CommandInfo {
  public final String[] names;
  public final String help;
  public final String[] params;

  public CommandInfo(String[] names, String help, String[] params) {
    this.names = names;
    this.help = help;
    this.params = params;
  }
}
