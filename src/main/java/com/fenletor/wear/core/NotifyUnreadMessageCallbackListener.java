/*
 * A callback interface with one method, unreadTimeoutOccurred, taking nothing.
 */
package com.fenletor.wear.core;

public interface NotifyUnreadMessageCallbackListener {
    void unreadTimeoutOccurred();
}
