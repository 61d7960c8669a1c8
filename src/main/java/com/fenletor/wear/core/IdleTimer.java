package com.fenletor.wear.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts down IDLE_RESTART_PERIOD from its creation and from each user interaction, then calls
 * idleTimeoutOccurred on the main thread.
 */
public class IdleTimer implements ActiveActivityUserInteractionCallbackListener {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout;

    public IdleTimer(final IdleTimerCallbackListener listener) {
        timeout = new Runnable() {
            @Override
            public void run() {
                listener.idleTimeoutOccurred();
            }
        };
        activeActivityUserInteractionOccurred();
    }

    @Override
    public void activeActivityUserInteractionOccurred() {
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, ConfigManager.IDLE_RESTART_PERIOD);
    }
}
