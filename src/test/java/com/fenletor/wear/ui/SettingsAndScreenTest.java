/*
 * Covers the settings paths and screen behaviour: MainScreen's popup menu, the password keypad,
 * the preference screen as read by the splash, watch dimming, the back key, the two-finger
 * restart, the idle restart and the crash handler. A restart is detected as a scheduled alarm
 * whose PendingIntent opens SplashScreen, together with the app ending its process. The two-finger
 * test sleeps in real time instead of advancing the looper.
 */
package com.fenletor.wear.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;

import com.fenletor.wear.AppTestBase;
import com.fenletor.wear.R;
import com.fenletor.wear.core.ConfigManager;
import com.fenletor.wear.core.GoWearApplication;
import com.fenletor.wear.launcher.AppLauncher;
import com.fenletor.wear.model.NotificationList;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class SettingsAndScreenTest extends AppTestBase {
    /**
     * The local config file path. The update option deletes this file and the restart downloads it
     * again.
     */
    private static final String CONFIG = ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.CONFIG_FILE_NAME;

    private String nextStarted() {
        // Takes the next started intent off the shadow's queue, so each call sees a later start.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private boolean splashRestartScheduled() {
        // True if any scheduled alarm would start SplashScreen. Alarms with no operation, or with
        // an operation that is not an activity intent, are skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).isActivityIntent()
                    && shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(SplashScreen.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void optionMenuClearsOpensTheKeypadAndUpdatesTheFiles() throws Exception {
        MainScreen screen = startConnectedMainScreen();
        BlockingQueue<String> clears = listen("wo/dice/removeAllNotificationsRequest/");
        screen.findViewById(R.id.settingButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        PopupMenu.OnMenuItemClickListener menu = shadowOf(popup).getOnMenuItemClickListener();

        // Clear publishes an empty JSON object on the remove-all topic.
        menu.onMenuItemClick(popup.getMenu().findItem(R.id.option_clear));
        assertEquals("{}", next(clears));

        menu.onMenuItemClick(popup.getMenu().findItem(R.id.option_config));
        assertEquals(PasswordActivity.class.getName(), nextStarted());

        // With a config file on disk, update must delete it, finish the screen and start the next
        // activity.
        writeFile(CONFIG, "{}");
        menu.onMenuItemClick(popup.getMenu().findItem(R.id.option_update));
        assertFalse(new File(CONFIG).exists());
        assertTrue(screen.isFinishing());
        // Launching that activity runs until the process exits. The config file then matches the
        // served one exactly.
        host.launch(shadowOf(app).getNextStartedActivity());
        assertTrue(idleUntilExit(15000));
        assertEquals(new String(served.get("/download/config.json"), "UTF-8"), readFile(CONFIG));
    }

    @Test
    public void keypadOpensTheSettingsOnlyWithTheRightCode() throws Exception {
        Activity keypad = host.launch(new Intent(app, PasswordActivity.class));
        // Three digits show three dots, and clear hides them again.
        for (int id : new int[]{R.id.b1, R.id.b2, R.id.b3}) keypad.findViewById(id).performClick();
        assertEquals(View.VISIBLE, keypad.findViewById(R.id.p3).getVisibility());
        keypad.findViewById(R.id.bclear).performClick();
        assertEquals(View.INVISIBLE, keypad.findViewById(R.id.p1).getVisibility());

        // A wrong four-digit code shows a toast, resets the dots and keeps the keypad open.
        for (int id : new int[]{R.id.b1, R.id.b2, R.id.b3, R.id.b4}) keypad.findViewById(id).performClick();
        assertEquals("Incorrect Password", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, keypad.findViewById(R.id.p1).getVisibility());
        assertFalse(keypad.isFinishing());

        // The right code opens the settings screen and finishes the keypad.
        for (int id : new int[]{R.id.b5, R.id.b8, R.id.b8, R.id.b9}) keypad.findViewById(id).performClick();
        assertEquals(PreferenceActivity.class.getName(), nextStarted());
        assertTrue(keypad.isFinishing());

        Activity second = host.launch(new Intent(app, PasswordActivity.class));
        // Back closes the keypad without starting anything.
        second.findViewById(R.id.bback).performClick();
        assertTrue(second.isFinishing());
    }

    @Test
    public void settingsScreenShowsAndSavesWhatTheSplashAndMainScreenUse() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Seeds values to show that the settings screen reads from the default preferences.
        prefs.edit().putBoolean(app.getString(R.string.pref_useLocalSettings), false)
                .putString(app.getString(R.string.pref_serverDownloadUrl), "http://127.0.0.1:1").commit();
        android.preference.PreferenceActivity settings = (android.preference.PreferenceActivity) host.launch(new Intent(app, PreferenceActivity.class));
        EditTextPreference url = (EditTextPreference) settings.findPreference(app.getString(R.string.pref_serverDownloadUrl));
        CheckBoxPreference local = (CheckBoxPreference) settings.findPreference(app.getString(R.string.pref_useLocalSettings));
        assertEquals("http://127.0.0.1:1", url.getText());
        assertFalse(local.isChecked());

        // Changes made through the preference objects must persist. The splash then has to honour
        // local settings (no config download) and demo mode (three sample rows).
        url.setText(serverUrl);
        local.setChecked(true);
        ((CheckBoxPreference) settings.findPreference(app.getString(R.string.pref_demoMode))).setChecked(true);

        // The local config and menu files exist, so with local settings on, the splash can proceed
        // without downloading.
        writeFile(CONFIG, "{}");
        writeFile(ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.MENU_FILE_NAME, "{}");
        configPrefs().edit().putString(ConfigManager.PREF_SERVER_DOWNLOAD_URL, serverUrl).commit();
        host.launch(new Intent(app, SplashScreen.class));
        assertTrue(host.runUntil(() -> host.current(MainScreen.class) != null, 15000));
        assertFalse(requested.contains("/download/config.json"));
        assertEquals(3, NotificationList.getNotificationList().size());
    }

    @Test
    @Config(qualifiers = "watch")
    public void watchDimsAfterTwentySecondsAndOpensTheSettingsOnALongPress() throws Exception {
        MainScreen screen = startMainScreen();
        ShadowAlarmManager.ScheduledAlarm dim = alarms().peekNextScheduledAlarm();
        // The dim alarm is due about 20 seconds out, within a two-second tolerance.
        assertEquals(20000, dim.triggerAtTime - System.currentTimeMillis(), 2000);

        alarms().fireAlarm(dim);
        // Lets the alarm's work run before brightness is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0.2f, screen.getWindow().getAttributes().screenBrightness, 0.001f);
        long t = SystemClock.uptimeMillis();
        // Any touch restores full brightness.
        screen.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, screen.getWindow().getAttributes().screenBrightness, 0.001f);

        // A long press finishes MainScreen and starts SettingsActivity, which forwards to the
        // keypad and finishes itself.
        screen.findViewById(R.id.settingButton).performLongClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertTrue(host.launch(settings).isFinishing());
        assertEquals(PasswordActivity.class.getName(), nextStarted());
    }

    private static MotionEvent fingers(int count, int action) {
        // Builds one multi-touch event with count pointers spaced 40 px apart on the same row.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 20 + 40 * i;
            coords[i].y = 20;
        }
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void backGoesToTheBackgroundAndOnlyAFiveSecondTwoFingerHoldRestarts() throws Exception {
        MainScreen screen = startMainScreen();
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(screen).isTaskMovedToBack());

        // Second finger down, with pointer index 1 placed in the action's index bits. Lifting
        // after 0.5 s must cancel the hold, so no restart happens during the next 5.5 s.
        screen.dispatchTouchEvent(fingers(2, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)));
        Thread.sleep(500);
        screen.dispatchTouchEvent(fingers(1, MotionEvent.ACTION_UP));
        Thread.sleep(5500);
        assertFalse(AppLauncher.exitRequested);
        assertFalse(splashRestartScheduled());

        screen.dispatchTouchEvent(fingers(2, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)));
        // Holds without lifting and polls for up to 7 s for the restart that follows the
        // five-second hold.
        for (int i = 0; i < 70 && !AppLauncher.exitRequested; i++) Thread.sleep(100);
        assertTrue(AppLauncher.exitRequested);
        assertTrue(splashRestartScheduled());
    }

    @Test
    public void idleTimerRestartsAfterItsPeriodAndEachInteractionRestartsIt() throws Exception {
        MainScreen screen = startMainScreen();
        // Advances to one minute before the idle period ends, interacts, then advances two minutes
        // more. That passes the original deadline by a minute, and no restart may be scheduled
        // because the interaction started the period over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ConfigManager.IDLE_RESTART_PERIOD - 60000));
        screen.onUserInteraction();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120000));
        assertFalse(splashRestartScheduled());
        // A full further period reaches the new deadline, and the ProcessExit raised from the
        // looper marks the restart.
        assertTrue(idleUntilExitAfter(ConfigManager.IDLE_RESTART_PERIOD));
        assertTrue(splashRestartScheduled());
    }

    private boolean idleUntilExitAfter(long ms) {
        // Returns false if idleFor returns normally, and true if ProcessExit escapes because the
        // app ended its process.
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
            return false;
        } catch (AppLauncher.ProcessExit e) {
            return true;
        }
    }

    @Test
    public void anUncaughtExceptionIsLoggedAndHandedToThePreviousHandler() {
        // The application is expected to install itself as the default handler at start.
        assertSame(app, Thread.getDefaultUncaughtExceptionHandler());
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handed = new ArrayList<>();
        // Swaps in a recorder, then expects a new GoWearApplication to log the crash and pass it
        // to whichever handler was the default, which is now the recorder.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed.add(e));
        try {
            RuntimeException crash = new RuntimeException("boom");
            new GoWearApplication().uncaughtException(Thread.currentThread(), crash);
            assertEquals(1, handed.size());
            assertSame(crash, handed.get(0));
            assertTrue(ShadowLog.getLogsForTag("PRETTY_LOGGER").stream().anyMatch(log -> log.msg.contains("CRASH LOG")));
        } finally {
            // Puts the app's handler back so later tests see it.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
