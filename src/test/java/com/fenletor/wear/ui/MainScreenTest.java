/*
 * Drives MainScreen against a real broker. The app asks for the request list, receives it on a
 * response topic, turns each request into a row, and reports taps and swipes back on update
 * topics. request builds one request in JSON, with the table and timestamp seconds derived from
 * the id, and list wraps requests in the msg array the app reads. Most tests use the shared broker
 * on port 1883 through startConnectedMainScreen. The first test runs its own mosquitto on a free
 * port so it can read the broker log and then kill the broker.
 */
package com.fenletor.wear.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.fenletor.mqtt.MQTTManager;
import com.fenletor.wear.AppTestBase;
import com.fenletor.wear.R;
import com.fenletor.wear.core.ConfigManager;
import com.fenletor.wear.model.Notification;
import com.fenletor.wear.model.NotificationList;
import com.kevincheng.papercupphone.PaperCupPhone;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVibrator;

public class MainScreenTest extends AppTestBase {
    /**
     * The topic the app reads lists from; publishing here is how the tests feed rows.
     */
    private static final String RESPONSE = "wo/dice/broadcastMessageResponse/";

    private static String request(String id, String action, String staff, String extra) {
        // The table is T plus the id, and the seconds are the id minus its first character:
        // request("c05", ...) gives tableno Tc05 and date 2026-12-17T09:00:05.000Z. A null staff
        // leaves the field out, and extra is raw JSON that starts with a comma.
        return "{\"id\":\"" + id + "\",\"action\":\"" + action + "\",\"tableno\":\"T" + id + "\",\"date\":\"2026-12-17T09:00:" + id.substring(1)
                + ".000Z\"" + (staff == null ? "" : ",\"staff\":\"" + staff + "\"") + extra + "}";
    }

    private static String list(String... requests) {
        return "{\"msg\":[" + String.join(",", requests) + "]}";
    }

    private Set<String> contents() {
        Set<String> contents = new HashSet<>();
        // Own rows get an "(own)" suffix, so one set comparison checks both text and ownership.
        // Rows with the same text collapse into one entry, so the set can be smaller than the row
        // count.
        for (Notification n : NotificationList.getNotificationList()) contents.add(n.getContent() + (n.isOwn() ? " (own)" : ""));
        return contents;
    }

    private boolean rows(int count) throws Exception {
        // True once the list holds exactly count rows within 10 seconds, with the looper running
        // while it waits.
        return host.runUntil(() -> NotificationList.getNotificationList().size() == count, 10000);
    }

    @Test
    public void connectsUnderItsDeviceIdSubscribesAsksForTheListAndShowsTheBannerOnlyWhileOffline() throws Exception {
        int port;
        // Binds port 0 to learn a free port, then releases it so mosquitto can take it. The -v
        // flag makes mosquitto log each connect with its client id.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        java.io.File log = java.io.File.createTempFile("broker", ".log");
        Process broker = new ProcessBuilder("mosquitto", "-v", "-p", String.valueOf(port)).redirectErrorStream(true).redirectOutput(log).start();
        try {
            while (!reachable(port)) Thread.sleep(50);
            org.eclipse.paho.client.mqttv3.MqttClient client = new org.eclipse.paho.client.mqttv3.MqttClient(
                    "tcp://127.0.0.1:" + port, "test-listener", new org.eclipse.paho.client.mqttv3.persist.MemoryPersistence());
            client.connect();
            BlockingQueue<String> requests = new java.util.concurrent.LinkedBlockingQueue<>();
            client.subscribe("wo/dice/broadcastMessageRequest/", (t, m) -> requests.add(new String(m.getPayload(), "UTF-8")));
            configPrefs().edit().putString(ConfigManager.PREF_MQTT_BROKER_URL, "tcp://127.0.0.1:" + port).commit();
            host.launch(new Intent(app, MainScreen.class));
            View banner = host.current(MainScreen.class).findViewById(R.id.textView_offline_banner);
            // The banner shows at launch, before any connection is made.
            assertEquals(View.VISIBLE, banner.getVisibility());

            assertTrue(host.runUntil(() -> banner.getVisibility() == View.GONE, 15000));
            // each watch has its own session, so two watches on one broker don't displace each other
            assertTrue(readFile(log.getPath()).contains(" as " + OWN_ID + " ("));
            // The app asks for the list by sending an empty JSON object on the request topic.
            assertEquals("{}", next(requests));
            // A list sent on the device's own topic, wo/dice/<id>/, also becomes rows.
            client.publish("wo/dice/" + OWN_ID + "/", list(request("o1", "callService", "", "")).getBytes(), 1, false);
            assertTrue(rows(1));
            client.disconnect();

            // Killing the broker must bring the banner back.
            broker.destroy();
            assertTrue(host.runUntil(() -> banner.getVisibility() == View.VISIBLE, 15000));
        } finally {
            // Runs in finally so mosquitto does not outlive a failed assertion.
            broker.destroyForcibly();
        }
    }

    private static boolean reachable(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void aListBecomesThisDevicesRowsAndALaterListUpdatesThem() throws Exception {
        MainScreen screen = startConnectedMainScreen();
        // Fourteen requests, from which 12 rows are expected. The Z999 item appears in no expected
        // row, and c14 becomes own through its watchId instead of through staff.
        List<String> first = new ArrayList<>(Arrays.asList(
                request("c01", "callService", "", ""), request("c02", "checkout", "", ""),
                request("c03", "refillTea", "", ""), request("c04", "tea", "", ""),
                request("c05", "addDish", "", ",\"itemCode\":\"A002\",\"dish\":\"3\""),
                request("c06", "addSoup", "", ",\"itemCode\":\"S002\""), request("c07", "addSoup", "", ",\"itemCode\":\"\""),
                request("c08", "lowBattery", "", ""), request("c09", "error", "", ",\"errorMsg\":\"Printer\""),
                request("c10", "showFlag", "", ",\"flag\":\"red\""), request("c11", "addMessage", "", ",\"message\":\"Hello\""),
                request("c12", "addDish", "", ",\"itemCode\":\"Z999\""), request("c13", "callService", "OTHER", ""),
                request("c14", "callService", null, ",\"watchId\":\"" + OWN_ID + "\"")));
        publish(RESPONSE, list(first.toArray(new String[0])));

        assertTrue(rows(12));
        assertEquals(new HashSet<>(Arrays.asList("查詢", "埋單", "加茶水", "魚蛋\nQuantity: 3", "清湯", "加湯", "平板冇電", "Printer",
                "FLAG:red", "Hello", "查詢 (own)")), contents());
        // numOfNotifications counts every row, and numOfNew counts rows that are not own: 12 rows
        // minus the one own row gives 11.
        assertEquals("12", ((android.widget.TextView) screen.findViewById(R.id.numOfNotifications)).getText().toString());
        assertEquals("11", ((android.widget.TextView) screen.findViewById(R.id.numOfNew)).getText().toString());

        // Removing index 4 drops c05, and its row must disappear. c01 now names this device as
        // staff, so it becomes own. That leaves 11 rows, two of them own (c01 and c14), and 9 new.
        first.remove(4);
        first.set(0, request("c01", "callService", OWN_ID, ""));
        publish(RESPONSE, list(first.toArray(new String[0])));
        assertTrue(rows(11));
        // Waits until the second list's ownership change has reached the list before reading the
        // new-row counter.
        assertTrue(host.runUntil(() -> !NotificationList.hasNew() || NotificationList.getNotificationList().get(0).isOwn(), 5000));
        assertFalse(contents().contains("魚蛋\nQuantity: 3"));
        assertEquals("9", ((android.widget.TextView) screen.findViewById(R.id.numOfNew)).getText().toString());
    }

    @Test
    public void aNewRequestVibratesWakesTheScreenAndRemindsUntilNoneIsNew() throws Exception {
        // Duration 2 and repeat 2 give the pattern {100, 2000, 100, 2000}: each repeat is a 100 ms
        // pause followed by 2000 ms of vibration.
        configPrefs().edit().putInt(ConfigManager.PREF_VIBRATE_DURATION, 2).putInt(ConfigManager.PREF_VIBRATE_REPEAT, 2).commit();
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // The screen is off, so the new row must take a wake lock.
        shadowOf(power).setIsInteractive(false);
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        startConnectedMainScreen();

        publish(RESPONSE, list(request("v01", "callService", "", "")));
        assertTrue(rows(1));
        assertTrue(Arrays.equals(new long[]{100, 2000, 100, 2000}, vibrator.getPattern()));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Clears the recorded pattern, so the next check sees only the reminder.
        ShadowVibrator.reset();
        // One unread interval later the reminder vibrates again, because the row is still new.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ConfigManager.NOTIFY_UNREAD_INTERVAL));
        assertTrue(Arrays.equals(new long[]{100, 2000, 100, 2000}, vibrator.getPattern()));

        // Claiming v01 for this device makes it own, so no row is new and no reminder fires even
        // across three intervals.
        publish(RESPONSE, list(request("v01", "callService", OWN_ID, "")));
        assertTrue(host.runUntil(() -> !NotificationList.hasNew(), 10000));
        ShadowVibrator.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * ConfigManager.NOTIFY_UNREAD_INTERVAL));
        assertEquals(null, vibrator.getPattern());
    }

    @Test
    public void rebootOnTheAllTopicRebootsTheDevice() throws Exception {
        startConnectedMainScreen();
        // A reboot action on the all topic must reach PowerManager exactly once.
        publish("wo/gm/all", "{\"action\":\"reboot\"}");
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        assertTrue(host.runUntil(() -> shadowOf(power).getTimesRebooted() == 1, 10000));
    }

    private static void swipe(ListView list, int position) {
        View row = list.getChildAt(position);
        // Every event stays at the row's vertical centre. x goes from 5 to the list width minus 5,
        // with a short first move to 60, making a full left-to-right swipe.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, list.getWidth() - 5, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, list.getWidth() - 5, y, 0));
    }

    @Test
    public void tapClaimsARowAndOnlyAnOwnRowCanBeSwipedAway() throws Exception {
        MainScreen screen = startConnectedMainScreen();
        BlockingQueue<String> updates = listen("wo/dice/updateMessageRequest/");
        publish(RESPONSE, list(request("s01", "callService", "", ""), request("s02", "checkout", OWN_ID, "")));
        assertTrue(rows(2));
        ListView list = screen.findViewById(R.id.messageList);
        assertTrue(host.runUntil(() -> list.getChildCount() == 2, 5000));

        // Row 0 is not own, so swiping it leaves both rows in place.
        swipe(list, 0);
        assertEquals(2, NotificationList.getNotificationList().size());
        // A tap publishes a claim that names this device as staff, with isDelete false.
        list.performItemClick(list.getChildAt(0), 0, 0);
        JSONObject claim = new JSONObject(next(updates));
        assertEquals("pushNotification", claim.getString("action"));
        assertEquals("s01", claim.getString("id"));
        assertEquals(OWN_ID, claim.getString("staff"));
        assertFalse(claim.getBoolean("isDelete"));

        // Row 1 (s02) is own, so swiping it removes the row and publishes a delete.
        swipe(list, 1);
        assertEquals(1, NotificationList.getNotificationList().size());
        JSONObject delete;
        // Skips other update messages until the delete arrives.
        do {
            delete = new JSONObject(next(updates));
        } while (!"deleteNotification".equals(delete.getString("action")));
        assertEquals("s02", delete.getString("id"));
        assertTrue(delete.getBoolean("isDelete"));
    }

    @Test
    public void demoModeShowsTheSampleRowsAndNeverConnects() throws Exception {
        // Demo mode is stored in the default preferences, not in the app's config preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_demoMode), true).commit();
        MainScreen screen = startMainScreen();
        assertEquals(3, NotificationList.getNotificationList().size());
        // runUntil returning false after two seconds shows that no connection was made.
        assertFalse(host.runUntil(MQTTManager::getConnectedToBroker, 2000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textView_offline_banner).getVisibility());
    }

    @Test
    public void incomingListRules() throws Exception {
        startConnectedMainScreen();
        TimeZone zone = TimeZone.getDefault();
        // A fixed zone keeps the times predictable: 20:30Z shows as 04:30:00 the next day at
        // GMT+8, and 01:05Z shows as 09:05:00.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        try {
            // Posted straight to EventBus, so the rows are read right afterwards without waiting.
            // r1 has a null watchId and stays unclaimed, r2 names this device and is own, and r3
            // names another watch and is expected to be absent.
            EventBus.getDefault().post(new PaperCupPhone.Event.IncomingMessage(RESPONSE, new JSONObject(list(
                    "{\"id\":\"r1\",\"action\":\"callService\",\"tableno\":\"1\",\"date\":\"2026-12-17T20:30:00Z\",\"watchId\":null}",
                    "{\"id\":\"r2\",\"action\":\"checkout\",\"tableno\":\"2\",\"date\":\"2026-12-17T01:05:00Z\",\"watchId\":\"" + OWN_ID + "\",\"staff\":\"\"}",
                    "{\"id\":\"r3\",\"action\":\"checkout\",\"tableno\":\"3\",\"date\":\"2026-12-17T01:05:00Z\",\"watchId\":\"OTHER\"}"))));
        } finally {
            // Restores the default zone even if posting fails, so later tests keep their own zone.
            TimeZone.setDefault(zone);
        }
        List<Notification> rows = NotificationList.getNotificationList();
        assertEquals(2, rows.size());
        assertEquals("04:30:00", rows.get(0).getTime());
        assertFalse(rows.get(0).isOwn());
        assertEquals("09:05:00", rows.get(1).getTime());
        assertTrue(rows.get(1).isOwn());

        // A message with no msg array leaves the rows unchanged, and so does non-JSON. The next
        // valid list replaces all rows, leaving only r4.
        EventBus.getDefault().post(new PaperCupPhone.Event.IncomingMessage(RESPONSE, new JSONObject("{\"list\":[]}")));
        assertEquals(2, NotificationList.getNotificationList().size());
        publish(RESPONSE, "not json");
        publish(RESPONSE, list(request("r4", "callService", "", "")));
        assertTrue(host.runUntil(() -> NotificationList.getNotificationList().get(0).getId().equals("r4"), 10000));
        assertEquals(1, NotificationList.getNotificationList().size());
    }
}
