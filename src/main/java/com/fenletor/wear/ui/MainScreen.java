/*
 * Shows a swipe-dismissable list of incoming table notifications and alerts staff to them. Public
 * helpers such as addDish, addSoup, callService and addMessage build a Notification, and each one
 * they add goes through appendMessage into the shared NotificationList, refreshes the adapter,
 * starts the unread reminder timer and can vibrate. pushNotification and markNotificationIsOwn
 * update that list and stop the timer once nothing is new. On watch builds every touch restores
 * full brightness and re-arms a 20-second alarm whose broadcast dims the screen. Demo mode seeds
 * sample data instead of binding the MQTT service, and an idle timeout or a five-second two-finger
 * hold restarts the app through SplashScreen.
 */
package com.fenletor.wear.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenletor.autoupdate.AppsAutoUpdateListener;
import com.fenletor.autoupdate.AppsAutoUpdateManager;
import com.fenletor.mqtt.MQTTManager;
import com.fenletor.utils.Utils;
import com.fenletor.wear.R;
import com.fenletor.wear.core.ActiveActivityUserInteractionCallbackListener;
import com.fenletor.wear.core.ConfigManager;
import com.fenletor.wear.core.IdleTimer;
import com.fenletor.wear.core.IdleTimerCallbackListener;
import com.fenletor.wear.core.MessageAdapter;
import com.fenletor.wear.core.NotifyUnreadMessage;
import com.fenletor.wear.core.NotifyUnreadMessageCallbackListener;
import com.fenletor.wear.core.SwipeDismissListViewTouchListener;
import com.fenletor.wear.model.Item;
import com.fenletor.wear.model.MenuHelper;
import com.fenletor.wear.model.Notification;
import com.fenletor.wear.model.NotificationList;

import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Receives update-check results, idle timeouts and unread reminder callbacks through the three
 * implemented listener interfaces.
 */
public class MainScreen extends Activity implements AppsAutoUpdateListener, IdleTimerCallbackListener, NotifyUnreadMessageCallbackListener {
    private static final String TAG = MainScreen.class.getSimpleName();
    ListView lv;
    MessageAdapter ma;
    /**
     * Menu lists loaded once in onCreate; addDish and addSoup search them by item code to find
     * display names.
     */
    List<Item> addonList;
    List<Item> soupList;
    PowerManager mgr;

    /**
     * Created in onCreate with ACQUIRE_CAUSES_WAKEUP so acquiring it turns the screen on;
     * wakeDevice acquires it only when the screen is off and onResume releases it.
     */
    PowerManager.WakeLock acquireWakeUp;

    /**
     * Read once in onCreate; it decides both whether the MQTT service is bound there and whether
     * onDestroy unbinds it, so the two stay paired.
     */
    private boolean demoMode;
    /**
     * Non-null only while dispatchTouchEvent is timing a two-finger hold.
     */
    private Thread longClickSensor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        mgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        acquireWakeUp = mgr.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "Acquire Wakeup");

        // Full-screen and shown over the lock screen, dismissing the keyguard and turning the
        // screen on when the activity appears.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.main_screen);
        Utils.setOrientation(this);

        addonList = MenuHelper.getAddonsList();
        soupList = MenuHelper.getSoupList();
        final TextView numOfNotifications = findViewById(R.id.numOfNotifications);
        TextView numOfNew = findViewById(R.id.numOfNew);

        View settingButton = findViewById(R.id.settingButton);
        // Watch builds use a long press to leave for SettingsActivity, finishing this screen;
        // other builds open the popup option menu on a plain tap.
        if (getResources().getBoolean(R.bool.isWatch)) {

            settingButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Intent i = new Intent(MainScreen.this, SettingsActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                    return false;
                }
            });
        } else {
            settingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The OptionMenu constructor inflates and shows the popup itself, so the
                    // instance is not kept.
                    new OptionMenu(MainScreen.this, view);
                }
            });
        }
        lv = findViewById(R.id.messageList);
        ma = new MessageAdapter(this, numOfNotifications, numOfNew,
                getLayoutInflater(), getResources());
        lv.setAdapter(ma);

        // Create ListView.DismissCallbacks to define what happens when the user
        // dismisses items in the list
        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        lv,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {
                            @Override
                            public boolean canDismiss(int position) {
                                return ma.canDismiss(position);
                            }

                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                // Positions arrive highest first, so removing them in order keeps
                                // the lower ones valid: for [5, 2], removing row 5 leaves row 2
                                // where it was.
                                for (int position : reverseSortedPositions) {
                                    ma.remove(position);
                                }
                                // One refresh after all removals rather than one per row.
                                ma.notifyDataSetChanged();
                            }

                        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // A tap is handed to the adapter with only the row position.
                ma.click(position);
            }
        });
        lv.setOnTouchListener(touchListener);

        // Setting this scroll listener is required to ensure that during ListView scrolling,
        // we don't look for swipes.
        lv.setOnScrollListener(touchListener.makeScrollListener());
        // Watch builds only: the receiver below dims the screen when the 20-second backStack alarm
        // fires, and RegisterAlarmBroadcast sets full brightness and arms the first such alarm.
        if (getResources().getBoolean(R.bool.isWatch)) {


            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    dimScreen();
                }
            };
            // Kept in mReceiver so onDestroy can unregister it; on other builds mReceiver stays
            // null.
            registerReceiver(mReceiver, new IntentFilter(
                    "backStack"));

            RegisterAlarmBroadcast();
        }


        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Demo mode fills the list locally; otherwise the shared MQTT manager is bound to this
        // activity and its service started, and onDestroy undoes the binding.
        demoMode = sharedPref.getBoolean(getString(R.string.pref_demoMode), false);
        if (demoMode)
            initDemoData();
        else {
            MQTTManager.getShared().doBind(this);
            MQTTManager.getShared().startService();
        }


        TextView offlineBannerTextView = findViewById(R.id.textView_offline_banner);
        // The initial banner state comes from the current broker connection; later changes arrive
        // through onMessageEvent.
        offlineBannerTextView.setVisibility(MQTTManager.getConnectedToBroker() ? View.GONE : View.VISIBLE);

        // Registration lets onMessageEvent receive connection-status events until onDestroy
        // unregisters.
        EventBus.getDefault().register(this);

        // The IdleTimer receives this activity as its timeout callback; onUserInteraction reports
        // every user interaction to it, and idleTimeoutOccurred restarts the app.
        activeActivityUserInteractionCallbackListener = new IdleTimer(this);

        super.onCreate(savedInstanceState);
    }

    BroadcastReceiver mReceiver;

    /**
     * Every notification-creating helper ends here: the notification joins the shared static list,
     * the adapter reloads from it, and the unread reminder timer starts whenever any entry is
     * still new, including entries older than this one.
     */
    public void appendMessage(Notification notification) {
        NotificationList.addNotification(notification);
        ma.updateResults();
        if (NotificationList.hasNew()) {
            NotifyUnreadMessage.getInstance(this).startNotifyTimer();
        }
    }

    /**
     * Vibrates once through a pattern built from preferences, only on hardware that reports a
     * vibrator; both the message helpers and the unread reminder callback use it.
     */
    public void vibrateNow() {
        Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (v.hasVibrator()) {
            Log.d(TAG, "Can Vibrate yes");
            SharedPreferences prefs = getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE);


            // The duration preference is in seconds and becomes milliseconds here.
            int duration = prefs.getInt(ConfigManager.PREF_VIBRATE_DURATION , ConfigManager.DEF_VIBRATE_DURATION)*1000;
            final int repeat = prefs.getInt(ConfigManager.PREF_VIBRATE_REPEAT , ConfigManager.DEF_VIBRATE_REPEAT);

            // Pattern entries alternate a 100 ms pause and a vibration: duration 2 and repeat 3
            // give [100, 2000, 100, 2000, 100, 2000]. A repeat of 0 gives an empty pattern, and a
            // negative one makes this allocation throw.
            long[] pattern = new long[repeat*2];
            for (int i = 0; i<repeat;i++)
            {
                pattern[i*2]=100;
                pattern[i*2+1]=duration;
            }
            Log.d(TAG,"Duration: "+duration+". Repeat: "+repeat);
            // Index -1 plays the pattern once without looping.
            v.vibrate(pattern,-1);
        } else {
            Log.d(TAG, "Can Vibrate No");
        }
    }

    /**
     * Adds a dish notification whose text is the addon's Chinese name, a newline and the quantity;
     * for example, name X with quantity 2 gives X, a newline, then Quantity: 2. An addon code
     * found in no menu item is only logged, with nothing added and no vibration.
     */
    public void addDish(String notificationID, String name, String addon, String quantity, String time, boolean isOwn, boolean isNotifyNow) {
        Item addonItem = null;
        //find item in addonList.
        for (int i = 0; i < addonList.size(); i++) {
            Item item = addonList.get(i);
            String itemCode = item.getCode();
            // addon is used as a regular expression that must match the whole item code, and the
            // first matching item wins; a code without regex metacharacters matches only an
            // identical item code.
            if (itemCode.matches(addon)) {
                addonItem = item;
                break;
            }
        }
        if (addonItem != null) {
            String content = addonItem.getNameChi() + '\n' + "Quantity: " + quantity;
            Notification notification = new Notification(notificationID, content, name, time);
            notification.setOwn(isOwn);
            appendMessage(notification);
            if (isNotifyNow) {
                vibrateNow();
            }
        } else {
            Log.d(TAG, "Item code " + addon + " does not exist in menu");
        }
    }

    /**
     * Adds a soup notification: a null or empty soup code keeps the fixed default label, while a
     * given code is matched against soupList as in addDish and, when unknown, is only logged and
     * nothing is added.
     */
    public void addSoup(String notificationID, String name, String soup, String time, boolean isOwn, boolean isNotifyNow) {
        String content = "加湯";
        if (soup != null && !soup.isEmpty()) {
            Item soupItem = null;
            for (int i = 0; i < soupList.size(); i++) {
                Item item = soupList.get(i);
                String itemCode = item.getCode();
                if (itemCode.matches(soup)) {
                    soupItem = item;
                    break;
                }
            }
            if (soupItem != null) {
                content = soupItem.getNameChi();
                Notification notification = new Notification(notificationID, content, name, time);
                notification.setOwn(isOwn);
                appendMessage(notification);
                if (isNotifyNow) {
                    vibrateNow();
                }
            } else {
                Log.d(TAG, "Item code " + soup + " does not exist in menu");
            }
        } else {
            Notification notification = new Notification(notificationID, content, name, time);
            notification.setOwn(isOwn);
            appendMessage(notification);
            if (isNotifyNow) {
                vibrateNow();
            }
        }

    }

    /**
     * callService, checkout, refillTea and lowBattery differ only in the fixed label they use as
     * the content.
     */
    public void callService(String notificationID, String name, String time, boolean isOwn, boolean isNotifyNow) {
        String content = "查詢";
        Notification notification = new Notification(notificationID, content, name, time);
        notification.setOwn(isOwn);
        appendMessage(notification);
        if (isNotifyNow) {
            vibrateNow();
        }
    }

    public void checkout(String notificationID, String name, String time, boolean isOwn, boolean isNotifyNow) {
        String content = "埋單";
        Notification notification = new Notification(notificationID, content, name, time);
        notification.setOwn(isOwn);
        appendMessage(notification);
        if (isNotifyNow) {
            vibrateNow();
        }
    }

    public void refillTea(String notificationID, String name, String time, boolean isOwn, boolean isNotifyNow) {
        String content = "加茶水";
        Notification notification = new Notification(notificationID, content, name, time);
        notification.setOwn(isOwn);
        appendMessage(notification);
        if (isNotifyNow) {
            vibrateNow();
        }
    }

    public void lowBattery(String notificationID, String name, String time, boolean isOwn, boolean isNotifyNow) {
        String content = "平板冇電";
        Notification notification = new Notification(notificationID, content, name, time);
        notification.setOwn(isOwn);
        appendMessage(notification);
        if (isNotifyNow) {
            vibrateNow();
        }
    }

    /**
     * errorMessage and addMessage behave the same way, using the caller's content as the text.
     */
    public void errorMessage(String notificationID, String name, String content, String time, boolean isOwn, boolean isNotifyNow) {
        Notification notification = new Notification(notificationID, content, name, time);
        notification.setOwn(isOwn);
        appendMessage(notification);
        if (isNotifyNow) {
            vibrateNow();
        }
    }


    public void addMessage(String notificationID, String name, String content, String time, boolean isOwn, boolean isNotifyNow) {
        Notification notification = new Notification(notificationID, content, name, time);
        notification.setOwn(isOwn);
        appendMessage(notification);
        if (isNotifyNow) {
            vibrateNow();
        }
    }


    /**
     * Removes the notification with this ID from the shared list, refreshes, and stops the
     * reminder timer once no remaining entry is new.
     */
    public void pushNotification(String notificationID) {
        NotificationList.removeNotification(notificationID);
        ma.updateResults();
        if (!NotificationList.hasNew()) {
            NotifyUnreadMessage.getInstance(this).stopNotifyTimer();
        }
    }

    /**
     * Marks the entry as the staff member's own, then applies the same refresh and stop check as
     * pushNotification.
     */
    public void markNotificationIsOwn(String notificationID) {
        NotificationList.markNotificationIsOwn(notificationID);
        ma.updateResults();
        if (!NotificationList.hasNew()) {
            NotifyUnreadMessage.getInstance(this).stopNotifyTimer();
        }
    }


    /**
     * The first back press sends the whole task to the background instead of finishing, so this
     * activity, its receivers and alarms stay alive; held-key repeats and other keys go to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {

            moveTaskToBack(true);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }


    /**
     * A touch-down that no child view consumed restores full brightness and restarts the 20-second
     * dim countdown, and all events are reported as handled. On non-watch builds this activity
     * registers no backStack receiver, so only the brightness change shows.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            RegisterAlarmBroadcast();

        }
        return true;
    }


    /**
     * The last dim alarm, kept so RegisterAlarmBroadcast can cancel it before arming the next.
     */
    PendingIntent pi;
    AlarmManager am;


    /**
     * Brightens the window and arms the dim alarm: after the call, 20 seconds without another
     * touch-down lets the backStack broadcast reach mReceiver, which calls dimScreen.
     */
    public void RegisterAlarmBroadcast() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getWindow().setAttributes(lp);

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, 20);
        //cancel any pending alarms
        if (pi != null)
            am.cancel(pi);
        // am is fetched only after the cancel above; this works because pi is null on the first
        // call, so cancel never runs before am is set. Request code 0 with the same action yields
        // the same PendingIntent each time.
        pi = PendingIntent.getBroadcast(MainScreen.this, 0, new Intent(
                "backStack"), 0);
        am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);


    }


    /**
     * Lowers this window's brightness to 20 percent; the system brightness setting is untouched.
     */
    public void dimScreen() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = 0.2f;
        getWindow().setAttributes(lp);


    }


    static boolean isNeededToCheckAutoUpdate = true;

    @Override
    protected void onStart() {
        super.onStart();

        // -- auto update
        // only checked once per process
        if (isNeededToCheckAutoUpdate) {
            // The listener is set before checkRevision so the version result can call back into
            // this activity.
            AppsAutoUpdateManager.getInstance(MainScreen.this).setAppsAutoUpdateListener(this);
            AppsAutoUpdateManager.getInstance(MainScreen.this).checkRevision();
            isNeededToCheckAutoUpdate = false;
        }
        // -- auto update
    }

    /**
     * Detaches this activity from the unread reminder and stops its timer; onResume re-attaches
     * the listener but leaves the timer stopped until appendMessage next finds new entries.
     */
    @Override
    protected void onPause() {
        super.onPause();

        NotifyUnreadMessage.getInstance(this).setCallbackListener(null);
        NotifyUnreadMessage.getInstance(this).stopNotifyTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Releases the wake lock that wakeDevice took to turn the screen on, once the activity is
        // visible again.
        if (acquireWakeUp.isHeld())
            acquireWakeUp.release();
        NotifyUnreadMessage.getInstance(this).setCallbackListener(this);
    }

    @Override
    protected void onDestroy() {

        // Tears down in reverse of onCreate: EventBus, then the MQTT binding when it was made,
        // then the watch-only receiver.
        EventBus.getDefault().unregister(this);

        if (!demoMode)
            MQTTManager.getShared().doUnbind();

        if (mReceiver != null)
            unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Turns the screen on by acquiring the wake lock only while the screen is off; the lock stays
     * held until onResume releases it.
     */
    public void wakeDevice() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();
        if (!isScreenOn) {
            acquireWakeUp.acquire();
        }
    }


    public void initDemoData() {
        // Seeds three sample messages only when the shared list is empty, so recreating the
        // activity does not duplicate them; each asks for vibration.
        if (NotificationList.getNotificationList().size() == 0) {
            addMessage("demo001", "88", "お茶入れ", "12:00:00", false, true);
            addMessage("demo002", "88", "お会計", "12:00:00", false, true);
            addMessage("demo003", "88", "サービス", "12:00:00", false, true);
        }

    }

    // -- auto update
    @Override
    public void newApkVersionDetected() {
        // A newer version triggers installation immediately.
        Log.d(TAG, "!!! newApkVersionDetected");
        AppsAutoUpdateManager.getInstance(MainScreen.this).installNewApkVersion();
    }

    @Override
    public void sameApkVersionDetected() {
        Log.d(TAG, "!!! sameApkVersionDetected");
    }
    // -- auto update

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Two or more pointers start a five-second restart timer unless one is already running;
        // dropping below two pointers interrupts and discards it. Every event still goes on to
        // normal dispatch.
        if (ev.getPointerCount() >= 2 && longClickSensor == null) {
            longClickSensor = new Thread(new DelayedAction());
            longClickSensor.start();
        }
        if (ev.getPointerCount() < 2 && longClickSensor != null) {
            longClickSensor.interrupt();
            longClickSensor = null;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Runs on its own thread: it sleeps, and if not interrupted, schedules SplashScreen and ends
     * the process. An interrupt during the sleep makes run return without restarting.
     */
    class DelayedAction implements Runnable {

        /**
         * Default time delay in milliseconds.
         */
        private final long delayMs;

        /**
         * Constructor. Sets the delay time in default ms, which is 5000 ms.
         */
        DelayedAction() {
            super();
            this.delayMs = 5000;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            try {
                Thread.sleep(this.delayMs);
                //restart the app
                Intent intent = new Intent(MainScreen.this, SplashScreen.class);
                PendingIntent mPendingIntent = PendingIntent.getActivity(MainScreen.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager mgr = (AlarmManager) MainScreen.this.getSystemService(Context.ALARM_SERVICE);
                // The relaunch alarm is set 100 ms ahead so it fires after System.exit has ended
                // this process; RTC does not wake a sleeping device.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                System.exit(0);
            } catch (InterruptedException e) {
                return;
            }

        }

    }

    /**
     * Restarts the app the same way as DelayedAction, scheduling SplashScreen 100 ms ahead and
     * then exiting the process.
     */
    @Override
    public void idleTimeoutOccurred() {
        //restart the app
        Log.d("TEST", "RESTART APP");
        Intent intent = new Intent(this, SplashScreen.class);
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }

    /**
     * Null until onCreate sets it, so onUserInteraction checks before forwarding.
     */
    private ActiveActivityUserInteractionCallbackListener activeActivityUserInteractionCallbackListener = null;

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (activeActivityUserInteractionCallbackListener != null) {
            activeActivityUserInteractionCallbackListener.activeActivityUserInteractionOccurred();
        }
    }

    /**
     * Each unread reminder repeats the same preference-based vibration.
     */
    @Override
    public void unreadTimeoutOccurred() {
        vibrateNow();
    }

    /**
     * Delivered on the main thread, so the banner view can be changed directly; connected hides it
     * and disconnected shows it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MQTTManager.Event.ConnectionStatus status) {
        TextView offlineBannerTextView = findViewById(R.id.textView_offline_banner);
        offlineBannerTextView.setVisibility(status.isConnected() ? View.GONE : View.VISIBLE);
    }
}
