package com.fenletor.wear.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenletor.wear.R;
import com.fenletor.wear.model.Notification;
import com.fenletor.wear.ui.MainScreen;
import com.fenletor.wear.ui.SplashScreen;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The host's part of running the app under Robolectric, as a launcher and the device would do it:
 * the manifest's application, then SplashScreen, then each activity the app starts. When the app
 * ends its process, the end is stopped and the activity its alarm scheduled is launched.
 *
 * Run with -Dtest=AppLauncher; -Dserver.url and -Ddevice.id override the defaults. It prints what
 * MainScreen shows each time that changes, until stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /** Thrown in place of ending the process when the app calls System.exit. */
    public static class ProcessExit extends SecurityException {
        ProcessExit() {
            super("process end stopped by the host");
        }
    }

    public static volatile boolean exitRequested;

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /** Intents the app sent to the system (such as the installer), not to its own activities. */
    public final List<Intent> systemIntents = new ArrayList<>();

    /** Device id, settings pointing the download server at this machine, and the exit guard. */
    public static void prepareDevice(Context context, String serverUrl, String deviceId) {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_useLocalSettings), true)
                .putString(context.getString(R.string.pref_serverDownloadUrl), serverUrl)
                .commit();
        exitRequested = false;
        // Frames run as the clock reaches them, so the splash's endless animation lets idling end.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkPermission(java.security.Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                for (StackTraceElement element : new Throwable().getStackTrace()) {
                    if (element.getClassName().startsWith("com.fenletor.")
                            && !element.getClassName().startsWith("com.fenletor.wear.launcher.")) {
                        exitRequested = true;
                        throw new ProcessExit();
                    }
                }
            }
        });
    }

    public Activity launch(Intent intent) throws ClassNotFoundException {
        System.out.println("[host] launching " + intent.getComponent());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        controllers.add(controller);
        try {
            controller.setup();
        } catch (ProcessExit e) {
            exitRequested = true;
        }
        return controller.get();
    }

    public <T extends Activity> T current(Class<T> type) {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            Activity activity = controllers.get(i).get();
            if (type.isInstance(activity) && !activity.isFinishing()) return type.cast(activity);
        }
        return null;
    }

    /**
     * Runs the main looper for step ms, destroys finished activities, starts the activities the
     * app asked for, and on a stopped process end launches the scheduled activity.
     */
    public void pump(long step) throws Exception {
        try {
            if (!exitRequested) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        } catch (ProcessExit e) {
            exitRequested = true;
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(controllers)) {
            if (controller.get().isFinishing() || exitRequested) {
                controller.pause().stop().destroy();
                controllers.remove(controller);
            }
        }
        if (exitRequested) {
            exitRequested = false;
            AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
                if (alarm.operation != null && shadowOf(alarm.operation).isActivityIntent()) {
                    alarmManager.cancel(alarm.operation);
                    launch(shadowOf(alarm.operation).getSavedIntent());
                    break;
                }
            }
            return;
        }
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                launch(next);
            } else {
                System.out.println("[host] the app asked the system for: " + next);
                systemIntents.add(next);
            }
        }
    }

    /** Pumps, in real time, until the condition holds; false when timeoutMs passed first. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
            pump(50);
        }
        return true;
    }

    /** What MainScreen shows: the counts, the offline banner and each row. */
    public static String describe(MainScreen screen) {
        StringBuilder text = new StringBuilder("[MainScreen] notifications: ")
                .append(((TextView) screen.findViewById(R.id.numOfNotifications)).getText())
                .append(", new: ").append(((TextView) screen.findViewById(R.id.numOfNew)).getText())
                .append(", offline banner: ")
                .append(screen.findViewById(R.id.textView_offline_banner).getVisibility() == View.VISIBLE ? "shown" : "hidden");
        ListView list = screen.findViewById(R.id.messageList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Notification row = (Notification) list.getAdapter().getItem(i);
            text.append("\n  ").append(row.isOwn() ? "[own] " : "[new] ").append(row.getName()).append(" | ")
                    .append(row.getContent().replace('\n', ' ')).append(" | ").append(row.getTime());
        }
        return text.toString();
    }

    @Test
    public void run() throws Exception {
        prepareDevice(app, System.getProperty("server.url", "http://127.0.0.1:8000"),
                System.getProperty("device.id", "a1b2c3d4e5f60718"));
        launch(new Intent(app, SplashScreen.class));
        String shown = "";
        while (true) {
            Thread.sleep(100);
            pump(100);
            MainScreen screen = current(MainScreen.class);
            String now = screen == null ? "" : describe(screen);
            if (!now.equals(shown)) {
                System.out.println(now);
                shown = now;
            }
        }
    }
}
