/*
 * Runs a single process-wide repeating timer on the main looper that calls its listener every
 * NOTIFY_UNREAD_INTERVAL ms while started. startNotifyTimer restarts the countdown, so the first
 * call comes one full interval after starting. stopNotifyTimer removes the pending tick.
 */
package com.fenletor.wear.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * While started, calls the listener on the main thread every NOTIFY_UNREAD_INTERVAL ms.
 */
public class NotifyUnreadMessage {
    private static NotifyUnreadMessage instance = null;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NotifyUnreadMessageCallbackListener listener = null;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // With no listener the call is skipped, but the timer keeps rescheduling itself.
            if (listener != null) {
                listener.unreadTimeoutOccurred();
            }
            // Reposting itself makes the timer repeat until stopNotifyTimer removes it.
            handler.postDelayed(this, ConfigManager.NOTIFY_UNREAD_INTERVAL);
        }
    };

    /**
     * Synchronized so that two threads cannot each create an instance.
     */
    public static synchronized NotifyUnreadMessage getInstance(Context context) {
        if (instance == null) {
            instance = new NotifyUnreadMessage();
        }
        return instance;
    }

    public void setCallbackListener(NotifyUnreadMessageCallbackListener listener) {
        this.listener = listener;
    }

    public void startNotifyTimer() {
        // Removing the pending tick first keeps a repeated start from running two ticks at once.
        stopNotifyTimer();
        handler.postDelayed(tick, ConfigManager.NOTIFY_UNREAD_INTERVAL);
    }

    public void stopNotifyTimer() {
        handler.removeCallbacks(tick);
    }
}
