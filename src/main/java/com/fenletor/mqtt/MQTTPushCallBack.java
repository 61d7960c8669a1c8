/*
 * Receives MQTT events for the service, turns each incoming JSON payload into a Bundle plus an
 * action code, and hands it to MQTTService.sendMessageToUI. The topic picks the parse: "wo/gm/all"
 * carries device commands, "wo/dice/updateMessageResponse/" reports an update to one notification,
 * and any other topic is read as a full list of open notifications. That list is first compared
 * with the local NotificationList, then replayed entry by entry. When the connection drops, the
 * same service object is used to reconnect and resubscribe to the topic from MQTTTopicFactory.
 */
package com.fenletor.mqtt;

import android.content.ContextWrapper;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.fenletor.wear.model.Notification;
import com.fenletor.wear.model.NotificationList;

import java.util.Locale;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONObject;

public class MQTTPushCallBack implements MqttCallback {
    private static final String TAG = MQTTPushCallBack.class.getSimpleName();

    /**
     * Holds the owning service, used for reconnecting, subscribing, reading the content resolver
     * and forwarding parsed messages to the UI.
     */
    private MQTTService mqttService;

    public MQTTPushCallBack(ContextWrapper service) {
        Log.d(TAG, "start MQTTPushCallBack");
        // The cast means this callback can only be built by an MQTTService; any other
        // ContextWrapper throws ClassCastException here.
        mqttService = (MQTTService)service;
    }

    //当mqtt连接丢失时，需要接收服务警报。
    @Override
    public void connectionLost(Throwable cause) {
        Log.e(TAG, "connectionLost ", cause);
        // 重新连接，每两秒重试一次，然后重新订阅主题
        try {
            // Blocks the calling thread until connectToBroker reports success, retrying every two
            // seconds; any exception, including an interrupt during sleep, ends the retry loop
            // early.
            while (!mqttService.connectToBroker()) {
                Thread.sleep(2000);
            }
        } catch (Exception e) {
            Log.e(TAG, "connectionRecover error ", cause);
        }
        // Resubscription runs even when the reconnect loop ended through an exception, so it may
        // be attempted on a client that is not connected; its failure is only logged.
        try {
            mqttService.subscribeToTopic(MQTTTopicFactory
                    .getInstance(mqttService).getTopic());
        } catch (Exception e) {
            Log.e(TAG, "connectionRecover subscribe error ", cause);
        }
    }

    //当接收到订阅主题的消息时，此回调会在客户端中调用。
    @Override
    public synchronized void messageArrived(String topic, MqttMessage message) throws Exception {
        // These locals persist across loop iterations, but each branch below only puts the fields
        // it has just assigned into its Bundle.
        String action, id = "", tableNum = "", time, msg = "", qty = "", code = "", staff = "";

        // Everything sits inside one try, so any parse failure or missing key drops the rest of
        // this message, including all later entries of a list payload.
        try {
            Log.d(TAG, "start message arrived:");
            Log.d(TAG, "message arrived topic : " + topic + " message : " + message);

            //Getting Android ID
            String android_id = Settings.System.getString(mqttService.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Upper-cased so it can be compared with the staff and watch ids in the payload; if
            // the lookup returns null this line throws and the whole message is skipped.
            android_id = android_id.toUpperCase(Locale.getDefault());

            // Device-wide commands: only "reboot" maps to a UI code, and the Bundle sent with it
            // is empty.
            if (topic.equals("wo/gm/all")) {
                JSONObject jsonObject = new JSONObject(message.toString());
                action = jsonObject.getString("action");

                Bundle data = new Bundle();
                int action_message = 0;

                if (action.equals("reboot")) {
                    action_message = MQTTUIMessenger.MQTT_ACTION_REBOOT;
                }

                // An unrecognised action leaves action_message at 0, so nothing is sent to the UI.
                if (!action.isEmpty() && action_message != 0) {
                    mqttService.sendMessageToUI(action_message, data);
                }


            } else if (topic.equals("wo/dice/updateMessageResponse/")) {
                JSONObject jsonMsg = new JSONObject(message.toString());
                JSONObject jsonObject = jsonMsg.getJSONObject("msg");
                // The presence of "watchId" only selects the key: such payloads carry the sender
                // as "staffId", others as "staff".
                if (jsonObject.has("watchId")) {
                    staff = jsonObject.getString("staffId");
                } else {
                    staff = jsonObject.getString("staff");
                }
                Bundle data = new Bundle();
                int action_message;
                // A missing "id" throws before anything is sent, so no UI message goes out for
                // that update.
                id = jsonObject.getString("id");
                data.putString("id", id);
                // MQTT_ACTION_MARK_IS_OWN when this device made the update, otherwise
                // MQTT_ACTION_PUSH_NOTIFICATION, the same code the list sync uses to drop an id.
                if (staff.equals(android_id)) {
                    action_message = MQTTUIMessenger.MQTT_ACTION_MARK_IS_OWN;
                } else {
                    action_message = MQTTUIMessenger.MQTT_ACTION_PUSH_NOTIFICATION;
                }
                mqttService.sendMessageToUI(action_message, data);
            } else {
                // Any other topic is treated as a snapshot whose "msg" is an array of every
                // notification the server still holds.
                JSONObject jsonMsg = new JSONObject(message.toString());
                JSONArray jsonMsgArr = jsonMsg.getJSONArray("msg");
                Log.d(TAG, "Json Array Length: " + jsonMsgArr.length());

                //Checked        -Check if Local Data Match with Server Data
                //                  (If inconsistent, delete the local data)
                for (Notification notification : NotificationList.getNotificationList()) {
                    boolean isMatch = false;
                    for (int i = 0; i < jsonMsgArr.length(); i++) {
                        JSONObject jsonObject = jsonMsgArr.getJSONObject(i);
                        id = jsonObject.getString("id");
                        if (notification.getId().equals(id)) {
                            isMatch = true;
                            break;
                        }
                    }

                    // A local notification absent from the snapshot is reported with topic
                    // "pushNotification" so the UI can remove it.
                    if (!isMatch) {
                        action = "pushNotification";
                        Bundle data = new Bundle();
                        data.putString("topic", action);
                        data.putString("id", notification.getId());
                        int action_message = MQTTUIMessenger.MQTT_ACTION_PUSH_NOTIFICATION;

                        mqttService.sendMessageToUI(action_message, data);
                    }
                }

                //Pushed        -Set Local Data Based on Action
                for (int i = 0; i < jsonMsgArr.length(); i++) {
                    JSONObject jsonObject = jsonMsgArr.getJSONObject(i);

                    if (jsonObject.has("watchId")) {
                        // A JSON null in "watchId" can come back as the literal text "null", which
                        // the regex match below turns back into an empty string.
                        staff = jsonObject.optString("watchId", "");
                        if (staff.matches("null"))
                            staff = "";
                    } else {
                        staff = jsonObject.getString("staff");
                    }

                    // Empty staff means the call is open to anyone, so it vibrates and is marked
                    // not own; a match with this device's id marks it own without vibration.
                    if (staff.equals("") || staff.equals(android_id)) {
                        boolean vibrate = false;
                        if (staff.equals(""))
                            vibrate = true;

                        action = jsonObject.getString("action");
                        Bundle data = new Bundle();
                        data.putString("topic", action);
                        data.putBoolean("vibrate", vibrate);
                        int action_message = 0;

                        Log.d(TAG, "Json Pos " + i + ":" + jsonObject);
                        // Every branch sets "id", "tableNum" and "time"; they differ in the extra
                        // fields and the UI code they choose.
                        if (action.equals("callService")) {
                            id = jsonObject.getString("id");
                            tableNum = jsonObject.getString("tableno");
                            time = jsonObject.getString("date");
                            // Takes the eight characters after the first 'T', e.g. a value whose
                            // tail is "T13:45:07.123Z" gives "13:45:07"; with no 'T' it takes the
                            // first eight characters, and a shorter tail throws, ending the loop.
                            time = time.substring(time.indexOf("T") + 1, time.indexOf("T") + 9);
                            data.putString("id", id);
                            data.putString("tableNum", tableNum);
                            data.putString("time", time);
                            if (staff.equals("")) {
                                data.putBoolean("isOwn", false);
                            } else {
                                data.putBoolean("isOwn", true);
                            }
                            action_message = MQTTUIMessenger.MQTT_ACTION_CALL_SERVICE;

                        } else if (action.equals("checkout")) {
                            id = jsonObject.getString("id");
                            tableNum = jsonObject.getString("tableno");
                            time = jsonObject.getString("date");
                            time = time.substring(time.indexOf("T") + 1, time.indexOf("T") + 9);
                            data.putString("id", id);
                            data.putString("tableNum", tableNum);
                            data.putString("time", time);
                            if (staff.equals("")) {
                                data.putBoolean("isOwn", false);
                            } else {
                                data.putBoolean("isOwn", true);
                            }
                            action_message = MQTTUIMessenger.MQTT_ACTION_CHECK_OUT;


                        } else if (action.equals("tea")) {
                            id = jsonObject.getString("id");
                            tableNum = jsonObject.getString("tableno");
                            time = jsonObject.getString("date");
                            time = time.substring(time.indexOf("T") + 1, time.indexOf("T") + 9);
                            data.putString("id", id);
                            data.putString("tableNum", tableNum);
                            data.putString("time", time);
                            if (staff.equals("")) {
                                data.putBoolean("isOwn", false);
                            } else {
                                data.putBoolean("isOwn", true);
                            }
                            action_message = MQTTUIMessenger.MQTT_ACTION_REFILL_TEA;

                        } else if (action.equals("addDish")) {
                            id = jsonObject.getString("id");
                            tableNum = jsonObject.getString("tableno");
                            code = jsonObject.getString("itemCode");
                            // Quantity is read as a string and defaults to "1" when the "dish" key
                            // is absent.
                            if (jsonObject.has("dish")) {
                                qty = jsonObject.getString("dish");
                            } else {
                                qty = "1";
                            }
                            time = jsonObject.getString("date");
                            time = time.substring(time.indexOf("T") + 1, time.indexOf("T") + 9);

                            data.putString("id", id);
                            data.putString("tableNum", tableNum);
                            data.putString("qty", qty);
                            data.putString("code", code);
                            data.putString("time", time);
                            if (staff.equals("")) {
                                data.putBoolean("isOwn", false);
                            } else {
                                data.putBoolean("isOwn", true);
                            }
                            action_message = MQTTUIMessenger.MQTT_ACTION_ADD_DISH;

                        } else if (action.equals("addSoup")) {
                            id = jsonObject.getString("id");
                            tableNum = jsonObject.getString("tableno");
                            // Unlike addDish, a missing "itemCode" is allowed here and puts a null
                            // "code" into the Bundle.
                            code = jsonObject.optString("itemCode", null);
                            time = jsonObject.getString("date");
                            time = time.substring(time.indexOf("T") + 1, time.indexOf("T") + 9);
                            data.putString("id", id);
                            data.putString("tableNum", tableNum);
                            data.putString("code", code);
                            data.putString("time", time);
                            if (staff.equals("")) {
                                data.putBoolean("isOwn", false);
                            } else {
                                data.putBoolean("isOwn", true);
                            }
                            action_message = MQTTUIMessenger.MQTT_ACTION_ADD_SOUP;

                        } else if (action.equals("lowBattery")) {
                            id = jsonObject.getString("id");
                            tableNum = jsonObject.getString("tableno");
                            time = jsonObject.getString("date");
                            time = time.substring(time.indexOf("T") + 1, time.indexOf("T") + 9);

                            data.putString("id", id);
                            data.putString("tableNum", tableNum);
                            data.putString("time", time);
                            if (staff.equals("")) {
                                data.putBoolean("isOwn", false);
                            } else {
                                data.putBoolean("isOwn", true);
                            }
                            action_message = MQTTUIMessenger.MQTT_ACTION_LOW_BATTERY;
                        } else if (action.equals("error")) {
                            id = jsonObject.getString("id");
                            tableNum = jsonObject.getString("tableno");
                            // Falls back to the text "Error" when the payload has no "errorMsg".
                            if (jsonObject.has("errorMsg")) {
                                msg = jsonObject.getString("errorMsg");
                            } else {
                                msg = "Error";
                            }
                            time = jsonObject.getString("date");
                            time = time.substring(time.indexOf("T") + 1, time.indexOf("T") + 9);

                            data.putString("id", id);
                            data.putString("tableNum", tableNum);
                            data.putString("msg", msg);
                            data.putString("time", time);
                            if (staff.equals("")) {
                                data.putBoolean("isOwn", false);
                            } else {
                                data.putBoolean("isOwn", true);
                            }
                            action_message = MQTTUIMessenger.MQTT_ACTION_ERROR;
                        } else if (action.equals("showFlag")) {
                            id = jsonObject.getString("id");
                            tableNum = jsonObject.getString("tableno");
                            msg = jsonObject.getString("flag");
                            time = jsonObject.getString("date");
                            time = time.substring(time.indexOf("T") + 1, time.indexOf("T") + 9);

                            data.putString("id", id);
                            data.putString("tableNum", tableNum);
                            data.putString("msg", "FLAG:" + msg);
                            data.putString("time", time);
                            data.putBoolean("isOwn", false);
                            action_message = MQTTUIMessenger.MQTT_ACTION_TEST_FLAG;
                        } else if (action.equals("addMessage")) {
                            id = jsonObject.getString("id");
                            tableNum = jsonObject.getString("tableno");
                            msg = jsonObject.getString("message");
                            time = jsonObject.getString("date");
                            time = time.substring(time.indexOf("T") + 1, time.indexOf("T") + 9);

                            data.putString("id", id);
                            data.putString("tableNum", tableNum);
                            data.putString("msg", msg);
                            data.putString("time", time);

                            if (staff.equals("")) {
                                data.putBoolean("isOwn", false);
                            } else {
                                data.putBoolean("isOwn", true);
                            }
                            action_message = MQTTUIMessenger.MQTT_ACTION_ADD_MESSAGE;
                        }
                        // Reached for every forwarded entry, so an action matching none of the
                        // branches is still sent with code 0 and only "topic" and "vibrate" set.
                        mqttService.sendMessageToUI(action_message, data);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "messageArrived", e);
        }
    }

    //当消息传递到目标时将会被调用。
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // Only logs the first topic of the delivered message; getMessage can throw MqttException,
        // which is printed rather than rethrown.
        try {
            Log.d(TAG, "message delivery complete : "
                    + token.getTopics()[0] + " message : "
                    + token.getMessage());
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }
}
