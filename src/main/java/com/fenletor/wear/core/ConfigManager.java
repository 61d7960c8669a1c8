/*
 * Holds the on-device folder layout under external storage, the names of files exchanged with the
 * download server, and preference keys with their defaults. Static methods create the folders and
 * delete the config and menu files. An instance bound to a Context loads config.json into the
 * "wearConfig" shared preferences. Loading copies only the keys present in the file, so a
 * preference that is absent from the file and from every earlier load stays unset.
 */
package com.fenletor.wear.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Local folders, file names and preference keys with their defaults. InitConfig copies the
 * downloaded config file into the preferences the app reads.
 */
public class ConfigManager {
    private static final String TAG = "ConfigManager";

    /**
     * Each local path builds on this folder and ends in a slash, so a file name is appended
     * directly, as in LOCAL_PROJECT_DIR + CONFIG_FILE_NAME.
     */
    public static final String LOCAL_PROJECT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/wear/";
    public static final String LOCAL_APK_DIR = LOCAL_PROJECT_DIR + "apk/";
    public static final String LOCAL_DOWNLOAD_DIR = LOCAL_PROJECT_DIR + "download/";

    public static final String CONFIG_FILE_NAME = "config.json";
    public static final String MENU_FILE_NAME = "menu.json";
    public static final String WIFI_CONFIG_FILE_NAME = "wificonfig.xml";
    public static final String APK_FILE_NAME = "wear.apk";
    public static final String REVISION_FILE_NAME = "revision.json";
    public static final String REMOTE_APK_FOLDER = "/apk/";

    public static final String PREF_NAME = "wearConfig";
    public static final int PRIVATE_MODE = Context.MODE_PRIVATE;

    public static final String PREF_SERVER_DOWNLOAD_URL = "serverDownloadUrl";
    public static final String DEF_SERVER_DOWNLOAD_URL = "http://127.0.0.1:8000";
    public static final String PREF_SERVER_DOWNLOAD_FOLDER = "serverDownloadFolder";
    public static final String DEF_SERVER_DOWNLOAD_FOLDER = "/download/";
    public static final String PREF_MQTT_BROKER_URL = "mqttBrokerUrl";
    public static final String DEF_MQTT_BROKER_URL = "tcp://127.0.0.1:1883";
    public static final String PREF_VIBRATE_DURATION = "vibrateDuration";
    public static final int DEF_VIBRATE_DURATION = 1;
    public static final String PREF_VIBRATE_REPEAT = "vibrateRepeat";
    public static final int DEF_VIBRATE_REPEAT = 2;
    public static final String PREF_SCHEDULE_PING_INTERVAL = "schedulePingInterval";
    public static final long DEF_SCHEDULE_PING_INTERVAL = 60;
    public static final String PREF_USE_MQTT = "useMqtt";

    /** Milliseconds between two unread reminders. */
    public static final long NOTIFY_UNREAD_INTERVAL = 30 * 1000;
    /** Milliseconds without user interaction before the app restarts. */
    public static final long IDLE_RESTART_PERIOD = 30 * 60 * 1000;

    private final Context context;

    public ConfigManager(Context context) {
        this.context = context;
    }

    public static void initProjectFolders() {
        // mkdirs creates any missing parents and does nothing for a folder that already exists, so
        // calling this again is harmless.
        new File(LOCAL_PROJECT_DIR).mkdirs();
        new File(LOCAL_APK_DIR).mkdirs();
        new File(LOCAL_DOWNLOAD_DIR).mkdirs();
    }

    public static void removeFiles() {
        // Deletes only the config and menu files; the folders, the APK folder and the downloads
        // stay. Deleting a file that is not there just returns false.
        new File(LOCAL_PROJECT_DIR + CONFIG_FILE_NAME).delete();
        new File(LOCAL_PROJECT_DIR + MENU_FILE_NAME).delete();
    }

    /**
     * A missing or unreadable config file leaves the preferences unchanged; keys the file lacks
     * keep their stored values.
     */
    public void InitConfig() {
        File file = new File(LOCAL_PROJECT_DIR + CONFIG_FILE_NAME);
        // With no file there is nothing to load, and the stored preferences keep their earlier
        // values.
        if (!file.exists()) return;
        try (DataInputStream stream = new DataInputStream(new FileInputStream(file))) {
            // The whole file is read into one buffer sized from its length.
            byte[] data = new byte[(int) file.length()];
            stream.readFully(data);
            // A malformed file throws here, before any preference has been edited.
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE).edit();
            // A key is copied only when the file has it. A present key of the wrong type, such as
            // "vibrateDuration": "x", makes getInt throw. Because commit comes last, the edits
            // made before that point are then not saved either.
            if (json.has(PREF_SERVER_DOWNLOAD_FOLDER))
                editor.putString(PREF_SERVER_DOWNLOAD_FOLDER, json.getString(PREF_SERVER_DOWNLOAD_FOLDER));
            if (json.has(PREF_MQTT_BROKER_URL))
                editor.putString(PREF_MQTT_BROKER_URL, json.getString(PREF_MQTT_BROKER_URL));
            if (json.has(PREF_VIBRATE_DURATION))
                editor.putInt(PREF_VIBRATE_DURATION, json.getInt(PREF_VIBRATE_DURATION));
            if (json.has(PREF_VIBRATE_REPEAT))
                editor.putInt(PREF_VIBRATE_REPEAT, json.getInt(PREF_VIBRATE_REPEAT));
            if (json.has(PREF_SCHEDULE_PING_INTERVAL))
                editor.putLong(PREF_SCHEDULE_PING_INTERVAL, json.getLong(PREF_SCHEDULE_PING_INTERVAL));
            if (json.has(PREF_USE_MQTT))
                editor.putBoolean(PREF_USE_MQTT, json.getBoolean(PREF_USE_MQTT));
            // commit writes every edited key together and returns only once they are stored.
            editor.commit();
        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so a bad file never stops the caller.
            Log.e(TAG, "config file not loaded", e);
        }
    }
}
