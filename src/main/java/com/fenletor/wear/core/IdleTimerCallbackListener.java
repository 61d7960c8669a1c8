/*
 * Receives IdleTimer's call on the main thread once the idle period has passed.
 */
package com.fenletor.wear.core;

public interface IdleTimerCallbackListener {
    void idleTimeoutOccurred();
}
