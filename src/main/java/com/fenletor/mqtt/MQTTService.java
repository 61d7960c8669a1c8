/*
 * Runs a bound and started Android service that keeps one Paho async MQTT client connected to a
 * broker whose URL is read from shared preferences. onCreate starts a background HandlerThread and
 * seeds the topic store with fixed topics plus one built from the device client id. Each
 * onStartCommand posts a job to that thread, which retries connectToBroker until it succeeds and
 * then subscribes to the stored topics at defQOS. Bound clients send requests through a Messenger
 * to IncomingHandler, which can subscribe, unsubscribe, publish or restart the connect loop.
 * sendMessageToUI pushes bundles back to registered messengers, and onDestroy stops the loop, then
 * disconnects and closes the client.
 */
package com.fenletor.mqtt;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.fenletor.wear.core.ConfigManager;
import com.fenletor.wear.ui.MainScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPublish;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public class MQTTService extends Service {

    private final static String TAG = MQTTService.class.getSimpleName();
    // Prefix for the per-device topic built in onCreate: the client id and a trailing slash are
    // appended to it.
    public final static String MAIN_TOPIC = "wo/dice/";
    // Request codes that clients put in Message.what; IncomingHandler switches on them, and any
    // other code falls to Handler's default handling.
    static final int MSG_REGISTER_CLIENT = 1;
    static final int MSG_UNREGISTER_CLIENT = 2;
    static final int MSG_SUBSCRIBE_TO_BROKER = 3;
    static final int MSG_UNSUBSCRIBE_TO_BROKER = 4;
    static final int MSG_PUBLISH_TO_BROKER = 5;
    static final int MSG_RECONNECT_TO_BROKER = 6;
    static final int MSG_PUBLISH_NOTIFICATION_TO_TOPIC = 7;
    // Its binder is returned from onBind, so every bound client's Message lands in IncomingHandler
    // on the looper of the thread that constructed the service.
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    // Static, and overwritten from preferences both in onCreate and on every connect attempt.
    public static String BROKER_URL = "";

    // Stays null until the first connectToBroker call; each attempt that finds it disconnected
    // replaces it with a new client.
    public MqttAsyncClient mqttClient;
    public MqttPublish mqttPublish;
    private MqttConnectOptions mqttConnectOptions;

    private MQTTPushCallBack mPushCallBack;

    // Starts as the four seeded topics and is later replaced with the stored list on each
    // subscribe or unsubscribe call; unsubscribeAllTables filters this copy, not the store.
    public String[] topic = new String[] {};
    public int[] qos = new int[] {};
    // QoS 2, MQTT's exactly-once level, used for subscriptions that give no QoS and for every
    // publishToTopic call.
    int defQOS = 2;

    // generateClientId cuts the client id to this many characters.
    public static final int MAX_MQTT_CLIENTID_LENGTH = 22;
    // Static, so the id is computed once and then shared by every instance in the process.
    public static String mqttClientId = null;

    // Filled by MSG_REGISTER_CLIENT; registering the same messenger twice adds two entries, and
    // one unregister removes only one of them.
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    // Set by onDestroy; the retry loop reads it only after a failed connect, to stop retrying.
    private boolean isDestroy = false;
    // Pause in milliseconds between failed connect attempts; 10000 fits within the short range.
    private short retryToBroker = 10000;
    // Passed to setKeepAliveInterval, which takes seconds.
    private short keepAliveInterval = 30;
    private ServiceHandler mServiceHandler;
    // Volatile because the background thread compares its own looper with this field after a
    // reconnect request has replaced it from another thread.
    private volatile Looper mServiceLooper;

    class IncomingHandler extends Handler { // Handler of incoming messages from clients.
        @Override
        public void handleMessage(Message msg) {
            // Every branch below runs inside one catch-all, so a malformed request, such as a
            // missing topic array, is only logged and the service keeps running.
            Log.e(TAG, "handleMessage");
            try {
                switch (msg.what) {
                    case MSG_REGISTER_CLIENT: {
                        mClients.add(msg.replyTo);
                        break;
                    }
                    case MSG_UNREGISTER_CLIENT: {
                        mClients.remove(msg.replyTo);
                        break;
                    }
                    case MSG_SUBSCRIBE_TO_BROKER: {
                        String[] subTopic = msg.getData().getStringArray("topic");
                        int[] subQOS = msg.getData().getIntArray("qos");
                        // Without a qos array each topic gets defQOS, e.g. topics {"a","b"} become
                        // qos {2,2}; a missing topic array throws and ends in the catch.
                        if (subQOS == null) {
                            subQOS = new int[subTopic.length];
                            for (int i = 0; i < subTopic.length; i++) {
                                subQOS[i] = defQOS;
                            }
                        }
                        subscribeToTopic(subTopic, subQOS);
                        break;
                    }
                    case MSG_UNSUBSCRIBE_TO_BROKER: {
                        String[] unsubTopic = msg.getData().getStringArray("topic");
                        unsubscribeToTopic(unsubTopic);
                        break;
                    }
                    case MSG_PUBLISH_TO_BROKER: {
                        boolean status = false;
                        String pubTopic = msg.getData().getString("topic");
                        String pubMessage = msg.getData().getString("message");
                        // getInt returns 0 when the key is absent, and 0 means the caller wants no
                        // reply.
                        int replyWhat = msg.getData().getInt("replyWhat");

                        status = publishToTopic(pubTopic, pubMessage);
                        // A reply is sent only on failure, always with status false, so
                        // msg.replyTo must be set whenever replyWhat is non-zero.
                        if (replyWhat != 0 && !status) {
                            Message replyMsg = Message.obtain(null, replyWhat);
                            Bundle replyData = new Bundle();
                            replyData.putBoolean("status", status);
                            replyMsg.setData(replyData);
                            msg.replyTo.send(replyMsg);
                        }
                        break;
                    }
                    // A new background thread and handler replace the old ones only when the
                    // client is not connected; the old loop ends after its current attempt. The
                    // empty message starts the same retry loop that onStartCommand starts.
                    case MSG_RECONNECT_TO_BROKER: {
                        if (!isAlreadyConnected()) {
                            mServiceLooper.quit();
                            HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
                            thread.start();
                            mServiceLooper = thread.getLooper();
                            mServiceHandler = new ServiceHandler(mServiceLooper);
                            // Start the connect loop on the new handler
                            mServiceHandler.sendMessage(mServiceHandler.obtainMessage());
                        }
                        break;
                    }
                    // Unlike MSG_PUBLISH_TO_BROKER, this has no connected check and uses the
                    // client's default QoS. Any failure, including a null client or message, ends
                    // in the outer catch.
                    case MSG_PUBLISH_NOTIFICATION_TO_TOPIC: {
                        String notiTopic = msg.getData().getString("topic");
                        String notiMessage = msg.getData().getString("message");
                        // getBytes encodes with the platform default charset.
                        MqttMessage mqttMessage = new MqttMessage(notiMessage.getBytes());
                        mqttClient.publish(notiTopic, mqttMessage);
                        break;
                    }
                    default:
                        super.handleMessage(msg);
                }
            } catch (Exception e) {
                Log.d(TAG, "IncomingHandler", e);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }


    // Brings MainScreen forward when another package is on top, then sends one fresh Message per
    // client, all sharing the same Bundle; FLAG_ACTIVITY_NEW_TASK is required to start an activity
    // from a Service context.
    public void sendMessageToUI(int message, Bundle data) {
        Log.e(TAG, "sendMessageToUI");
        if (!isForeground(this.getPackageName())) {
            Intent intent = new Intent(this, MainScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }

        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                // A new Message is needed for each client because a Message can be sent only once.
                Message msg = Message.obtain(null, message);

                msg.setData(data);
                mClients.get(i).send(msg);
            } catch (RemoteException e) {
                // The client is dead. Remove it from the list; we are going through the list from back to front so this is safe to do inside the loop.
                mClients.remove(i);
            }
        }
    }

    // Looks only at the top activity of the most recent running task and compares its package name
    // with the argument.
    public boolean isForeground(String PackageName) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> task = manager.getRunningTasks(1);
        ComponentName componentInfo = task.get(0).topActivity;
        return componentInfo.getPackageName().equals(PackageName);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The default implementation returns false, so onRebind is not called when clients bind
        // again.
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        // The handler thread is created before anything else because onStartCommand, which always
        // follows onCreate, posts to mServiceHandler.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        // One callback object is created here and reused for every client that connectToBroker
        // creates.
        MQTTService.this.mPushCallBack = new MQTTPushCallBack(MQTTService.this);
        SharedPreferences pref = getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE);
        MQTTService.BROKER_URL = pref.getString(ConfigManager.PREF_MQTT_BROKER_URL, ConfigManager.DEF_MQTT_BROKER_URL);

        // setTopic replaces the stored list, so topics appended during an earlier run are dropped
        // on each create; with client id "ABC" the third topic is "wo/dice/ABC/".
        topic = new String[] { "wo/dice/updateMessageResponse/", "wo/dice/broadcastMessageResponse/", MAIN_TOPIC + generateClientId() + "/", "wo/gm/all" };
        MQTTTopicFactory.getInstance(this).setTopic(topic);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        Toast.makeText(this, "service starting", Toast.LENGTH_SHORT).show();

        // For each start request, send a message to start a job and deliver the start ID
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);

        // If we get killed, don't restart until explicitly started again
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The flag is set before quitting the looper because quit does not stop a job in progress;
        // a retry loop notices the flag only after its next failed attempt.
        this.isDestroy = true;
        mServiceLooper.quit();
        if (isAlreadyConnected()) {
            try {
                // Passing 0 gives the disconnect no quiesce time, and waitForCompletion blocks the
                // calling thread until it finishes.
                mqttClient.disconnect(0).waitForCompletion();
                Toast.makeText(this, "mqtt disconnect", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "mqtt disconnect");
            } catch (MqttException e) {
                Toast.makeText(getApplicationContext(), "Something went wrong!" + e.getMessage(), Toast.LENGTH_LONG).show();
                Log.e(TAG, "Something went wrong!", e);
            }
        } else {
            Log.e(TAG, "Unable to disconnect as we are not connected");
        }
        try {
            // The client is closed whether or not the disconnect ran or succeeded.
            if (mqttClient != null) {
                mqttClient.close();
            }
        } catch (MqttException e) {
            Log.e(TAG, "close", e);
        }
    }

    // Blocks until the connect completes or fails, so it must only run on the background handler.
    // The broker URL is re-read on each attempt, so a changed preference applies to the next try.
    // A connected client is kept, and the client of a failed attempt is closed before the next.
    // The method also returns true when an exception is thrown but the client still reports it is
    // connected.
    public boolean connectToBroker() {
        // Starts true, so only a caught MqttException with the client still disconnected turns the
        // result false.
        boolean status = true;
        try {
            if (isAlreadyConnected()) {
                return true;
            }
            if (mqttClient != null) {
                mqttClient.close();
            }
            SharedPreferences pref = getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE);
            BROKER_URL = pref.getString(ConfigManager.PREF_MQTT_BROKER_URL, ConfigManager.DEF_MQTT_BROKER_URL);
            // MemoryPersistence keeps in-flight QoS 1 and 2 state only in memory, so it is lost
            // when the process dies.
            mqttClient = new MqttAsyncClient(BROKER_URL, generateClientId(), new MemoryPersistence());

            Log.d(TAG, "start to connect broker : " + BROKER_URL);
            mqttConnectOptions = new MqttConnectOptions();
            mqttConnectOptions.setKeepAliveInterval(keepAliveInterval);
            // The callback is set before connect so that messages arriving right after the connect
            // are handled.
            mqttClient.setCallback(mPushCallBack);
            IMqttToken connectToken = mqttClient.connect(mqttConnectOptions);
            // waitForCompletion throws MqttException when the connect fails, which the catch below
            // turns into false.
            connectToken.waitForCompletion();
        } catch (MqttException e) {
            if (!isAlreadyConnected()) {
                Log.e(TAG, "connect broker " + e.toString());
                status = false;
            }
        }
        return status;
    }

    private boolean isAlreadyConnected() {
        return ((mqttClient != null) && (mqttClient.isConnected()));
    }

    // Subscribes every topic at defQOS, e.g. three topics give qos {2,2,2}.
    public void subscribeToTopic(String[] topicName) {
        int[] qualitiesOfService = new int[topicName.length];
        for (int i = 0; i < topicName.length; i++) {
            qualitiesOfService[i] = defQOS;
        }
        subscribeToTopic(topicName, qualitiesOfService);
    }

    // Only the given names are subscribed; the stored list is re-read just to refresh the topic
    // field and log it. The async subscribe returns without waiting for the broker's
    // acknowledgement.
    public void subscribeToTopic(String[] topicName, int[] qualitiesOfService) {
        if (!isAlreadyConnected()) {
            Log.e(TAG, "Unable to subscribe as we are not connected");
        } else {
            try {
                topic = MQTTTopicFactory.getInstance(this).getTopic();
                Log.d(TAG, "TOPIC subscribed");
                for (String T : topic) {
                    Log.d(TAG, T);
                }

                mqttClient.subscribe(topicName, qualitiesOfService);
                Log.d(TAG, "subscribe");

            } catch (IllegalArgumentException e) {
                Log.e(TAG, "subscribe failed - illegal argument", e);
            } catch (MqttException e) {
                Log.e(TAG, "subscribe failed - MQTT exception", e);
            } catch (Exception e) {
                Log.e(TAG, "subscribe failed", e);
            }
        }
    }

    // Like subscribeToTopic, this does nothing but log when disconnected and does not wait for the
    // broker's acknowledgement.
    public void unsubscribeToTopic(String[] topicName) {
        if (!isAlreadyConnected()) {
            Log.e(TAG, "Unable to unsubscribe as we are not connected");
        } else {
            try {
                topic = MQTTTopicFactory.getInstance(this).getTopic();
                Log.d(TAG, "TOPIC subscribed");
                for (String T : topic) {
                    Log.d(TAG, T);
                }
                mqttClient.unsubscribe(topicName);
                Log.d(TAG, "unsubscribe");
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "unsubscribe failed - illegal argument", e);
            } catch (MqttException e) {
                Log.e(TAG, "unsubscribe failed - MQTT exception", e);
            } catch (Exception e) {
                Log.e(TAG, "unsubscribe failed", e);
            }
        }
    }

    // Picks every cached topic containing "table" anywhere, e.g. {"x/table1","y"} unsubscribes
    // only "x/table1"; the stored list is left unchanged, and nothing is sent when no topic
    // matches.
    public void unsubscribeAllTables() {
        ArrayList<String> tableTopics = new ArrayList<String>();
        for (String t : topic) {
            if (t.contains("table")) {
                tableTopics.add(t);
            }
        }
        if (tableTopics.size() > 0) {
            unsubscribeToTopic(tableTopics.toArray(new String[tableTopics.size()]));
        }
    }

    @SuppressLint("DefaultLocale")
    private String generateClientId() {
        if (MQTTService.mqttClientId == null) {
            String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            MQTTService.mqttClientId = android_id.toUpperCase(Locale.getDefault());
            if (MQTTService.mqttClientId.length() > MAX_MQTT_CLIENTID_LENGTH) {
                MQTTService.mqttClientId = MQTTService.mqttClientId.substring(0, MAX_MQTT_CLIENTID_LENGTH);
            }
        }
        return MQTTService.mqttClientId;
    }

    // Publishes at defQOS without the retained flag and blocks the caller for up to 1000 ms; it
    // returns true only if the token reports complete, and every exception path returns false.
    public boolean publishToTopic(String topic, String message) {

        if (!isAlreadyConnected()) {
            Log.e(TAG, "Unable to publish as we are not connected");
        } else {
            try {
                Log.d(TAG, "publish start");
                IMqttDeliveryToken token = mqttClient.publish(topic, message.getBytes(), defQOS, false, null, null);
                token.waitForCompletion(1000);
                Log.d(TAG, "publish complete");
                return token.isComplete();
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "publish failed - illegal argument", e);
            } catch (MqttException e) {
                Log.e(TAG, "publish failed - MQTT exception", e);
            } catch (Exception e) {
                Log.d(TAG, "publish failed", e);
            }
        }
        return false;
    }

    // Bound to one looper; its job connects, subscribes and then announces the start.
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage");
            try {
                // Retries every retryToBroker ms until a connect succeeds. isDestroy, and whether a
                // reconnect has replaced this handler's looper, are checked only after a failed
                // attempt, so a destroy during a successful connect still lets subscription go
                // ahead.
                while (!connectToBroker()) {
                    if (isDestroy || getLooper() != mServiceLooper) {
                        return;
                    }
                    Thread.sleep(retryToBroker);
                }
                // This subscribes to the stored topic list, not the topic field, so topics
                // appended to the store since onCreate are included.
                String[] topic = MQTTTopicFactory.getInstance(getApplicationContext()).getTopic();
                int[] qos = new int[topic.length];
                for (int i = 0; i < topic.length; i++) {
                    qos[i] = defQOS;
                }
                subscribeToTopic(topic, qos);
                Toast.makeText(getApplicationContext(), "Mqtt start normal", Toast.LENGTH_SHORT).show();
                MQTTUIMessenger.getInstance();
                MQTTUIMessenger.publishUpdateNotification();
            } catch (InterruptedException e) {
                Toast.makeText(getApplicationContext(), "Something went wrong!" + e.getMessage(), Toast.LENGTH_LONG).show();
                Log.e(TAG, "Something went wrong!", e);
            }
        }
    }

}
