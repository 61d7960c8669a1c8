/*
 * Stand-in for RootShell's Command (device root belongs to the device; no registry serves the
 * library): the shell lines of one command and the callbacks RootTools.runShellCommand calls.
 */
package com.stericson.RootShell.execution;

public class Command {
    final int id;
    final String[] commands;

    public Command(int id, String[] commands) {
        this.id = id;
        this.commands = commands;
    }

    /** Called once every line has run, with the last line's exit code. */
    public void commandCompleted(int id, int exitCode) {
    }

    /** Called when the command could not run to its end. */
    public void commandTerminated(int id, String reason) {
    }

    public int getId() {
        return id;
    }

    public String[] getCommands() {
        return commands;
    }
}
