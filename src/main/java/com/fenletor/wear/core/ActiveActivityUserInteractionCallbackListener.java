/*
 * Notified of user interaction; IdleTimer implements it to restart its countdown.
 */
package com.fenletor.wear.core;

public interface ActiveActivityUserInteractionCallbackListener {
    void activeActivityUserInteractionOccurred();
}
