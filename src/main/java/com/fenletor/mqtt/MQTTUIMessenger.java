/*
 * Bridges the UI and MQTTService through a pair of Messengers: the UI binds to the service, and
 * outgoing requests become Bundles that a background thread sends once the binding is live. Every
 * message carries mMessenger as its reply address, so the service's replies arrive at
 * IncomingHandler, which hands them to MainScreen methods. The static fields mService, mIsBound
 * and mContext are shared by every instance, thread and the handler. getInstance(Context) must run
 * before any call that uses mContext, and doBindService before messages can flow. doUnbindService
 * undoes the binding, the alarm and the receiver. When the MQTT preference is on, a repeating
 * alarm republishes the device status.
 */
package com.fenletor.mqtt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenletor.utils.Utils;
import com.fenletor.wear.core.ConfigManager;
import com.fenletor.wear.model.Notification;
import com.fenletor.wear.model.NotificationList;
import com.fenletor.wear.ui.MainScreen;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MQTTUIMessenger {

    private static final String TAG = MQTTUIMessenger.class.getSimpleName();

    /**
     * Set true by doBindService right after bindService, and again by onServiceConnected; volatile
     * so that sender threads polling it see changes made on other threads.
     */
    static volatile boolean mIsBound;
    static TextView downloadFileTextView = null;
    static ViewGroup downloadFileViewGroup = null;

    /**
     * Sent as the "available" field of every status JSON built by publishStatus.
     */
    static boolean downloadAvailable = true;

    /**
     * Stays null until onServiceConnected wraps the binder, and is cleared again on disconnect;
     * sender threads wait on this rather than on mIsBound alone.
     */
    static volatile Messenger mService = null;
    /**
     * Set as replyTo on every message sent to the service. Handler's no-argument constructor ties
     * it to the looper of whichever thread first initialises this class.
     */
    static final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * The same action string names the alarm's broadcast Intent and the receiver's IntentFilter,
     * so both must stay identical for pings to arrive.
     */
    public static final String ACTION_INTERVAL_PING = "com.fenletor.wear.MQTT_INTERVAL_PING";

    /**
     * Compared against msg.what in IncomingHandler: 4, 12 and 13 are handled before the duplicate
     * check, 6 reaches the switch but matches no case, and the rest go through it.
     */
    public static final int MQTT_ACTION_ADD_DISH=1;
    public static final int MQTT_ACTION_ADD_SOUP=2;
    public static final int MQTT_ACTION_CALL_SERVICE=3;
    public static final int MQTT_ACTION_PUSH_NOTIFICATION=4;
    public static final int MQTT_ACTION_CHECK_OUT=5;
    public static final int MQTT_ACTION_UPDATE_NOTIFICATION=6;
    public static final int MQTT_ACTION_ERROR=7;
    public static final int MQTT_ACTION_REFILL_TEA=8;
    public static final int MQTT_ACTION_TEST_FLAG=9;
    public static final int MQTT_ACTION_LOW_BATTERY=10;
    public static final int MQTT_ACTION_ADD_MESSAGE=11;
    public static final int MQTT_ACTION_MARK_IS_OWN=12;
    public static final int MQTT_ACTION_REBOOT=13;

    /**
     * Repeat period in milliseconds (1000*30 = 30 s), read only when setIntervalPing schedules the
     * alarm; changing it later has no effect until the alarm is rescheduled.
     */
    public static int pingInterval = 1000*30;

    private static volatile MQTTUIMessenger instance;
    private static Context mContext;

    PendingIntent pi;
    AlarmManager am;
    BroadcastReceiver receiver;

    /**
     * Returns null until getInstance(Context) has been called at least once.
     */
    public static MQTTUIMessenger getInstance() {
        return instance;
    }

    /**
     * mContext is replaced on every call, even when the instance already exists, so the latest
     * caller's context wins; IncomingHandler casts it to MainScreen, so it must be that activity.
     */
    public static MQTTUIMessenger getInstance(Context context) {
        if(instance == null) {
            instance = new MQTTUIMessenger();
        }

        mContext = context;

        return instance;
    }


    public static void publishStatus() {
        publishStatus("");
    }

    public static void publishStatus(String action){
        publishStatus(action, "");
    }

    /**
     * Builds a JSON object with ip, action, detail and available and publishes it to "wo/dice/";
     * if building the JSON throws, nothing is sent.
     */
    public static void publishStatus(String action, String detail) {

        Bundle bundle = new Bundle();
        bundle.putString("topic", "wo/dice/");

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ip", Utils.getLocalIpAddress());
            jsonObject.put("action", action);
            jsonObject.put("detail", detail);
            jsonObject.put("available", downloadAvailable);

            bundle.putString("message", jsonObject.toString());

            Log.d(TAG, "message " + jsonObject.toString());

            sendMessageThread(MQTTService.MSG_PUBLISH_TO_BROKER, bundle);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The payload is an empty JSON object ("{}"); only the topic carries meaning.
     */
    public static void publishUpdateNotification(){
        Log.d(TAG, "publishUpdateNotification");

        Bundle bundle = new Bundle();
        bundle.putString("topic", "wo/dice/broadcastMessageRequest/");

        JSONObject jsonObject = new JSONObject();

        bundle.putString("message", jsonObject.toString());
        sendMessageThread(MQTTService.MSG_PUBLISH_NOTIFICATION_TO_TOPIC, bundle);
    }

    /**
     * Asks the broker side to push a notification by id; staff is the device's ANDROID_ID
     * upper-cased, which reads mContext, so getInstance(Context) must have run first.
     */
    public static void publishNotificationToTopic(String msgID){
        Bundle bundle = new Bundle();
        bundle.putString("topic", "wo/dice/updateMessageRequest/");

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "pushNotification");
            jsonObject.put("id", msgID);
            String android_id = Settings.System.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            android_id = android_id.toUpperCase(Locale.getDefault());
            jsonObject.put("staff", android_id);
            jsonObject.put("isDelete", false);

            bundle.putString("message", jsonObject.toString());

            Log.d(TAG, "message " + jsonObject.toString());

            sendMessageThread(MQTTService.MSG_PUBLISH_NOTIFICATION_TO_TOPIC, bundle);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same payload shape as publishNotificationToTopic, differing only in action
     * "deleteNotification" and isDelete true.
     */
    public static void publishDeleteToTopic(String msgID){
        Bundle bundle = new Bundle();
        bundle.putString("topic", "wo/dice/updateMessageRequest/");

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "deleteNotification");
            jsonObject.put("id", msgID);
            String android_id = Settings.System.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            android_id = android_id.toUpperCase(Locale.getDefault());
            jsonObject.put("staff", android_id);
            jsonObject.put("isDelete", true);

            bundle.putString("message", jsonObject.toString());

            Log.d(TAG, "message " + jsonObject.toString());

            sendMessageThread(MQTTService.MSG_PUBLISH_NOTIFICATION_TO_TOPIC, bundle);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an empty JSON object to the remove-all topic.
     */
    public static void publishRemoveAllNotifications(){
        Bundle bundle = new Bundle();
        bundle.putString("topic", "wo/dice/removeAllNotificationsRequest/");

        JSONObject jsonObject = new JSONObject();

        bundle.putString("message", jsonObject.toString());
        sendMessageThread(MQTTService.MSG_PUBLISH_NOTIFICATION_TO_TOPIC, bundle);
    }

    /**
     * Each call starts its own thread so the caller, often the UI thread, never blocks in the wait
     * loop; because the lock is not fair, messages sent in quick succession may reach the service
     * in a different order.
     */
    private static void sendMessageThread(final int message, final Bundle data) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                sendMessageToService(message, data);
            }
        }).start();

    }

    /**
     * Static synchronized, so only one sender polls and sends at a time; the other threads block
     * on the class lock behind it.
     */
    private static synchronized void sendMessageToService(int message, Bundle data){
        // Wait until the service is bound before sending
        while (!mIsBound || mService == null) {
            // Polls every 100 ms, logging the pending bundle each time, with no time limit; an
            // interrupt is only printed and the loop keeps waiting.
            Log.d(TAG, data.toString());
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Checked again because onServiceDisconnected can clear the fields between the loop's exit
        // and this point.
        if (mIsBound && mService != null) {
            try {
                Message msg = Message.obtain(null, message);
                msg.replyTo = mMessenger;
                msg.setData(data);
                mService.send(msg);

            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has crashed.
            }
        }
    }

    /**
     * Publishes one status immediately, then schedules a repeating broadcast whose receiver
     * publishes status again on each delivery.
     */
    private void setIntervalPing() {

        publishStatus();

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                publishStatus();
            }
        };

        // On a repeat call the existing alarm is cancelled before being rescheduled with the same
        // PendingIntent.
        if (am != null && pi != null){ am.cancel(pi);}
        // Created only once (request code 1001, FLAG_UPDATE_CURRENT) and reused on later calls, so
        // cancel and setRepeating act on the same alarm.
        if (pi == null){pi = PendingIntent.getBroadcast(mContext, 1001, new Intent(ACTION_INTERVAL_PING), PendingIntent.FLAG_UPDATE_CURRENT);}
        am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        // The first trigger is the current time, so together with the direct publishStatus above
        // two status messages go out almost at once; RTC_WAKEUP lets the alarm fire while the
        // device sleeps.
        am.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pingInterval, pi);

        mContext.registerReceiver(receiver, new IntentFilter(ACTION_INTERVAL_PING));
    }

    /**
     * Sends an empty bundle; the request type alone tells the service to reconnect.
     */
    public void ConnectToBroker() {

        sendMessageThread(MQTTService.MSG_RECONNECT_TO_BROKER, new Bundle());

    }

    /**
     * The topics are recorded in MQTTTopicFactory before the request is queued, so the local topic
     * list changes even while the service is still unbound.
     */
    public void subscribeToBroker(String[] topic) {
        MQTTTopicFactory topicFactory = MQTTTopicFactory.getInstance(mContext);
        topicFactory.appendTopic(topic);

        Bundle data = new Bundle();
        data.putStringArray("topic", topic);

        sendMessageThread(MQTTService.MSG_SUBSCRIBE_TO_BROKER, data);

    }

    public void unsubscribeToBroker(String[] topic) {

        MQTTTopicFactory topicFactory = MQTTTopicFactory.getInstance(mContext);
        topicFactory.removeTopic(topic);

        Bundle data = new Bundle();
        data.putStringArray("topic", topic);

        sendMessageThread(MQTTService.MSG_UNSUBSCRIBE_TO_BROKER, data);

    }

    /**
     * Uses replyWhat 0.
     */
    public void publishToBroker(String topic, String message) {
        publishToBroker(topic, message, 0);
    }

    public void publishToBroker(String topic, String message, int replyWhat) {

        Bundle data = new Bundle();
        data.putString("topic", topic);
        data.putString("message", message);
        data.putInt("replyWhat", replyWhat);

        sendMessageThread(MQTTService.MSG_PUBLISH_TO_BROKER, data);

    }

    /**
     * Only onServiceConnected makes mService usable, which releases any sender threads waiting in
     * sendMessageToService.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {

            mService = new Messenger(service);
            mIsBound = true;
            Log.d(TAG, "Attached.");
            try {
                // Register this client with the service
                Message msg = Message.obtain(null, MQTTService.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            }

        }

        // Clearing both fields makes later sends wait again until the service reconnects.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected - process crashed.
            mService = null;
            mIsBound = false;
            Log.d(TAG, "Disconnected.");
        }
    };

    /**
     * mIsBound is set before the connection exists, so senders keep waiting on mService instead.
     * The ping alarm starts only when PREF_USE_MQTT is true; it defaults to false.
     */
    public void doBindService() {

        Log.d(TAG, "Binding.");
        mContext.bindService(new Intent(mContext, MQTTService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;

        boolean useMqtt  = mContext.getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE).
                getBoolean(ConfigManager.PREF_USE_MQTT, false);

        if (useMqtt){
            setIntervalPing();
        }

    }

    /**
     * Tears down in order: unregister the client while the Messenger still works, unbind, then
     * cancel the alarm and remove the ping receiver.
     */
    public void doUnbindService() {

        if (mIsBound) {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, MQTTService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                }
            }

            // Detach our existing connection.
            mContext.unbindService(mConnection);
            mIsBound = false;
        }

        if (am != null && pi != null) {
            am.cancel(pi);
        }

        if (receiver != null){
            mContext.unregisterReceiver(receiver);
        }

        Log.d(TAG, "Unbinding.");
    }





    /**
     * Runs for every message the service sends to mMessenger and turns it into a call on
     * MainScreen.
     */
    static class IncomingHandler extends Handler {

        @Override
        public synchronized void handleMessage(Message msg) {

            ((MainScreen)mContext).wakeDevice();

            ArrayList<Notification> notificationList = NotificationList.getNotificationList();
            boolean isRepeat = false;

            Log.d(TAG, "handleMessage " + msg.what);

            // Push, mark-own and reboot act on their id directly and skip the duplicate check.
            if(msg.what == MQTT_ACTION_PUSH_NOTIFICATION) {

                String id = msg.getData().getString("id");

                ((MainScreen)mContext).pushNotification(id);

            } else if(msg.what == MQTT_ACTION_MARK_IS_OWN) {

                String id = msg.getData().getString("id");

                ((MainScreen) mContext).markNotificationIsOwn(id);

            } else if(msg.what == MQTT_ACTION_REBOOT) {

                Utils.rebootDevice(mContext);

            } else {

                String id = msg.getData().getString("id");
                String tableNum = msg.getData().getString("tableNum");
                String time = msg.getData().getString("time");
                boolean isOwn = msg.getData().getBoolean("isOwn");
                boolean vibrate = msg.getData().getBoolean("vibrate");

                // An incoming item counts as a repeat when its id equals that of any notification
                // already in the list; a null id never matches, so it is not treated as a repeat.
                for(Notification notification : notificationList) {
                    if(notification.getId().equals(id)) {
                        isRepeat = true;
                        break;
                    }
                }

                // Repeats are dropped silently: nothing is converted or shown.
                if(!isRepeat) {

                    // Convert the UTC hour and minute of the time string to local time
                    if(time != null){
                        // time is expected to start "HH:mm"; everything after the fifth character
                        // is kept unchanged.
                        TimeZone tz = TimeZone.getDefault();
                        Date now = new Date();
                        // getOffset at the current instant includes daylight saving, converted
                        // from ms to minutes, e.g. UTC+8 gives 480.
                        int offsetFromUtc = tz.getOffset(now.getTime()) / 1000 / 60;// in minutes
                        // Example: "23:30:00" at offset 480 gives 1410 + 480 = 1890, and 1890 mod
                        // 1440 = 450, which becomes "07:30:00". At offset -300, "00:15" gives
                        // -285; Java's % keeps the sign, so adding 1440 and reducing again gives
                        // 1155, which is 19:15.
                        int tzval = Integer.parseInt(time.substring(0,2)) * 60 + Integer.parseInt(time.substring(3,5));
                        tzval = tzval + offsetFromUtc;
                        tzval = (tzval % 1440 + 1440) % 1440;

                        // Locale.ROOT keeps the digits ASCII whatever the device locale.
                        time = String.format(Locale.ROOT, "%02d:%02d", tzval / 60, tzval % 60) + time.substring(5);
                    }

                    // Codes without a case here, such as MQTT_ACTION_UPDATE_NOTIFICATION, fall
                    // through and do nothing.
                    switch (msg.what) {

                        case MQTT_ACTION_ADD_DISH:

                            String itemCode = msg.getData().getString("code");
                            // Quantity arrives as a string and is passed on unparsed.
                            String itemQty = msg.getData().getString("qty");

                            ((MainScreen) mContext).addDish(id, tableNum, itemCode, itemQty, time, isOwn, vibrate);

                            break;

                        case MQTT_ACTION_ADD_SOUP:

                            itemCode = msg.getData().getString("code");

                            ((MainScreen) mContext).addSoup(id, tableNum, itemCode, time, isOwn, vibrate);

                            break;

                        case MQTT_ACTION_CALL_SERVICE:

                            ((MainScreen) mContext).callService(id, tableNum, time, isOwn, vibrate);

                            break;

                        case MQTT_ACTION_CHECK_OUT:

                            ((MainScreen) mContext).checkout(id, tableNum, time, isOwn, vibrate);

                            break;

                        case MQTT_ACTION_ERROR:

                            String errMsg = msg.getData().getString("msg");

                            ((MainScreen) mContext).errorMessage(id, tableNum, errMsg, time, isOwn, vibrate);

                            break;

                        case MQTT_ACTION_REFILL_TEA:

                            ((MainScreen) mContext).refillTea(id, tableNum, time, isOwn, vibrate);

                            break;

                        // Test flags are shown through the same errorMessage path as
                        // MQTT_ACTION_ERROR, with their text taken from "msg".
                        case MQTT_ACTION_TEST_FLAG:

                            String message = msg.getData().getString("msg");

                            ((MainScreen) mContext).errorMessage(id, tableNum, message, time, isOwn, vibrate);

                            break;

                        case MQTT_ACTION_LOW_BATTERY:

                            ((MainScreen) mContext).lowBattery(id, tableNum, time, isOwn, vibrate);

                            break;

                        case MQTT_ACTION_ADD_MESSAGE:

                            String msgText = msg.getData().getString("msg");

                            ((MainScreen) mContext).addMessage(id, tableNum, msgText, time, isOwn, vibrate);

                            break;

                    }
                }

            }

        }
    }

}
