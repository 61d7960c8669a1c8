/*
 * Keeps the Wi-Fi link checked on a repeating alarm. The constructor registers this receiver for
 * its own broadcast action, reads the check interval from shared preferences and arms the first
 * alarm. Each alarm delivers that action back to onReceive, which pings the supplicant, asks for
 * reassociation when the ping fails and arms the next alarm.
 */
package com.fenletor.wear.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.fenletor.wear.core.ConfigManager;

import java.util.Calendar;

public class WifiScanReceiver extends BroadcastReceiver {

    private static final String TAG = WifiScanReceiver.class.getSimpleName();
    public static final String WIFI_SCAN_ACTION = "com.fenletor.gomenu.SCAN";

    WifiManager wifiManager;

    /**
     * Default interval in milliseconds, used only by the no-argument scheduleNextScan; it ignores
     * the stored preference.
     */
    private static long SCAN_INTERVAL = ConfigManager.DEF_SCHEDULE_PING_INTERVAL * 1000L;
    long interval;
    Context mContext;

    PendingIntent pi;
    AlarmManager am;

    public WifiScanReceiver(Context context) {
        mContext = context;
        wifiManager = (WifiManager) mContext.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mContext.registerReceiver(this, new IntentFilter(WIFI_SCAN_ACTION));

        SharedPreferences prefs = mContext.getSharedPreferences(
                ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE);

        long pingInterval = prefs.getLong(ConfigManager.PREF_SCHEDULE_PING_INTERVAL,
                ConfigManager.DEF_SCHEDULE_PING_INTERVAL);

        // The preference is stored in seconds, so a stored 30 gives 30000 ms between checks.
        interval = pingInterval * 1000L;
        Log.d(TAG, "interval " + interval);
        scheduleNextScan(interval);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every branch reschedules, but an exception from any call lands in the empty catch and
        // returns without arming another alarm, which ends the chain of checks.
        try {
            if (wifiManager.getConnectionInfo() != null) {
                if (wifiManager.pingSupplicant()) {
                    scheduleNextScan(interval);
                } else {
                    Log.d(TAG, "ping fail");
                    // keep scanning whether or not the reassociation request was accepted
                    wifiManager.reassociate();
                    scheduleNextScan(interval);
                }
            } else {
                scheduleNextScan(interval);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    public void scheduleNextScan() {
        scheduleNextScan(SCAN_INTERVAL);
    }

    public void scheduleNextScan(long interval) {

        Calendar wakeCal = Calendar.getInstance();

        // The request code is the current time truncated to int, so calls in different
        // milliseconds create separate PendingIntents rather than reusing one; the field keeps
        // only the latest.
        pi = PendingIntent.getBroadcast(mContext,
                (int) wakeCal.getTimeInMillis(), new Intent(WIFI_SCAN_ACTION), 0);

        // RTC_WAKEUP fires at wall-clock now plus the interval and wakes the device if it is
        // asleep.
        am.set(AlarmManager.RTC_WAKEUP, (wakeCal.getTimeInMillis()) + interval, pi);
    }
}
