/*
 * Base class for Robolectric tests that run the app through AppLauncher. Each test gets a local
 * HTTP server that serves every file under stubs/server at its relative path, a prepared device,
 * an empty notification list and a cleared broker flag. Subclasses start screens with
 * startMainScreen, talk to the broker through their own Paho clients via listen and publish, and
 * wait with next or runUntil so the main looper keeps running while they wait. stopHost tears
 * things down in order: test clients, then activities from newest to oldest, then the MQTT
 * service, then a final looper drain, then the server.
 */
package com.fenletor.wear;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import com.fenletor.mqtt.MQTTManager;
import com.fenletor.wear.core.ConfigManager;
import com.fenletor.wear.launcher.AppLauncher;
import com.fenletor.wear.model.NotificationList;
import com.fenletor.wear.ui.MainScreen;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app as AppLauncher does, against a download server over stubs/server on 127.0.0.1 and
 * mosquitto on 127.0.0.1:1883.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The id passed to prepareDevice. OWN_ID is the same text in upper case, and the tests expect
     * the app to use that form in its session, topics and claims.
     */
    protected static final String DEVICE_ID = "a1b2c3d4e5f60718";
    protected static final String OWN_ID = "A1B2C3D4E5F60718";
    protected static final String BROKER = "tcp://127.0.0.1:1883";

    /**
     * Maps request path to response body. The handler reads it on every request, so a test can add
     * or remove entries before the app asks.
     */
    protected final Map<String, byte[]> served = new HashMap<>();
    /**
     * Synchronized because the server's handler thread appends to it while the test thread reads
     * it.
     */
    protected final List<String> requested = Collections.synchronizedList(new ArrayList<>());
    protected HttpServer server;
    protected String serverUrl;
    protected AppLauncher host;
    protected Application app;
    private final List<MqttClient> clients = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        try (Stream<Path> files = Files.walk(Paths.get("stubs/server"))) {
            // Keys are the paths relative to stubs/server, with a leading slash and forward
            // slashes on every OS. For example, stubs/server/download/menu.json is served at
            // /download/menu.json.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                served.put("/" + Paths.get("stubs/server").relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
            }
        }
        // Port 0 lets the OS choose a free port, and serverUrl reads the real one once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            byte[] body = served.get(path);
            // An unknown path gets a 404 with no body, since a length of -1 means no response body
            // is sent.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new AppLauncher();
        app = host.app;
        AppLauncher.prepareDevice(app, serverUrl, DEVICE_ID);
        NotificationList.setNotificationList(new ArrayList<>());
        MQTTManager.setConnectedToBroker(false);
        ConfigManager.initProjectFolders();
    }

    @After
    public void stopHost() throws Exception {
        for (MqttClient client : clients) client.disconnectForcibly(100, 100);
        // Walks from the newest controller to the oldest and skips activities that are already
        // destroyed.
        for (int i = host.controllers.size() - 1; i >= 0; i--) {
            Activity activity = host.controllers.get(i).get();
            if (!activity.isDestroyed()) host.controllers.get(i).pause().stop().destroy();
        }
        MQTTManager.getShared().endService();
        // EventBus stops delivering on the main thread if a delivery it posted is dropped with the
        // looper's queue at the end of a test: let the last ones run.
        for (int i = 0; i < 6; i++) {
            Thread.sleep(50);
            try {
                // idleFor may throw ProcessExit when a queued task ends the app's process, so each
                // round catches it.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            } catch (AppLauncher.ProcessExit e) {
                // the app ended its process; nothing more to deliver
            }
        }
        server.stop(0);
        // Clears any security manager the run left installed, so the next test starts without one.
        System.setSecurityManager(null);
    }

    protected SharedPreferences configPrefs() {
        return app.getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE);
    }

    protected static void writeFile(String path, String text) throws Exception {
        new File(path).getParentFile().mkdirs();
        Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
    }

    protected static String readFile(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /** MainScreen as the splash opens it, with the config's broker and the sample menu loaded. */
    protected MainScreen startMainScreen() throws Exception {
        // Uses commit, not apply, so the broker URL is written before MainScreen reads it.
        configPrefs().edit().putString(ConfigManager.PREF_MQTT_BROKER_URL, BROKER).commit();
        // Copies the served sample menu into the local project folder, so setMenu loads the same
        // data the download server offers.
        writeFile(ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.MENU_FILE_NAME,
                new String(served.get("/download/menu.json"), StandardCharsets.UTF_8));
        com.fenletor.wear.model.MenuHelper.setMenu();
        host.launch(new android.content.Intent(app, MainScreen.class));
        return host.current(MainScreen.class);
    }

    protected MainScreen startConnectedMainScreen() throws Exception {
        MainScreen screen = startMainScreen();
        // Fails if the app has not connected within 15 seconds.
        assertTrue(host.runUntil(MQTTManager::getConnectedToBroker, 15000));
        return screen;
    }

    /** A client of the test's own, subscribed to topic; messages arrive in the returned queue. */
    protected BlockingQueue<String> listen(String topic) throws Exception {
        MqttClient client = connectClient();
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        // The callback runs on a Paho thread, and the queue carries each payload over to the test
        // thread.
        client.subscribe(topic, (t, message) -> queue.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        return queue;
    }

    protected void publish(String topic, String payload) throws Exception {
        // Publishes at QoS 1 and not retained, so subscribers that join later do not receive it
        // again.
        connectClient().publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /** A connected client of the test's own, disconnected after the test. */
    private MqttClient connectClient() throws Exception {
        // The nanosecond suffix keeps client ids distinct, so the test's clients do not displace
        // each other on the broker.
        MqttClient client = new MqttClient(BROKER, "test-" + System.nanoTime(), new MemoryPersistence());
        client.connect();
        clients.add(client);
        return client;
    }

    /** Waits for a message on the queue while the app's main looper runs. */
    protected String next(BlockingQueue<String> queue) throws Exception {
        // A one-slot array lets the lambda store the polled value. The method returns null if
        // nothing arrives within 10 seconds.
        String[] got = new String[1];
        host.runUntil(() -> (got[0] = queue.poll()) != null, 10000);
        return got[0];
    }

    /** Runs the main looper until the app ends its process; false when it did not in time. */
    protected boolean idleUntilExit(long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // Checks the exitRequested flag as well as catching ProcessExit, because an exit can be
        // recorded without that exception reaching this loop.
        while (!AppLauncher.exitRequested && System.currentTimeMillis() < end) {
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            } catch (AppLauncher.ProcessExit e) {
                return true;
            }
            Thread.sleep(50);
        }
        return AppLauncher.exitRequested;
    }
}
