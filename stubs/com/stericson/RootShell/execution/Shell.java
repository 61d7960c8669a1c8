/*
 * Stand-in for RootShell's Shell: whether commands run through su or a plain sh.
 */
package com.stericson.RootShell.execution;

public class Shell {
    final boolean root;

    public Shell(boolean root) {
        this.root = root;
    }

    public boolean isRoot() {
        return root;
    }
}
