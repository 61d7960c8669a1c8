/*
 * Stand-in for RootTools (device root belongs to the device; no registry serves the library).
 * Root is available only where an su binary sits in Android's usual system folders. Commands run
 * on a thread of their own, through su for a root shell, and report to their callbacks.
 */
package com.stericson.RootTools;

import com.stericson.RootShell.execution.Command;
import com.stericson.RootShell.execution.Shell;

import java.io.File;

public class RootTools {
    static final String[] SU_FOLDERS = {"/system/bin/", "/system/xbin/", "/sbin/", "/system/sbin/",
            "/vendor/bin/", "/su/bin/", "/data/local/xbin/", "/data/local/bin/"};

    public static boolean isRootAvailable() {
        for (String folder : SU_FOLDERS) {
            if (new File(folder + "su").exists()) return true;
        }
        return false;
    }

    public static Shell getShell(boolean root) {
        return new Shell(root);
    }

    public static void runShellCommand(final Shell shell, final Command command) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int exitCode = 0;
                try {
                    for (String line : command.getCommands()) {
                        ProcessBuilder builder = shell.isRoot()
                                ? new ProcessBuilder("su", "-c", line)
                                : new ProcessBuilder("sh", "-c", line);
                        exitCode = builder.redirectErrorStream(true).start().waitFor();
                    }
                } catch (Exception e) {
                    command.commandTerminated(command.getId(), e.toString());
                    return;
                }
                command.commandCompleted(command.getId(), exitCode);
            }
        }).start();
    }
}
