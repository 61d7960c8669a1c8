package com.fenletor.wear.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.fenletor.wear.AppTestBase;
import com.fenletor.wear.R;
import com.fenletor.wear.core.ConfigManager;
import com.fenletor.wear.model.MenuHelper;

import java.io.File;
import java.net.InetAddress;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

public class SplashScreenTest extends AppTestBase {
    private static final String CONFIG = ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.CONFIG_FILE_NAME;
    private static final String MENU = ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.MENU_FILE_NAME;

    /**
     * The config values 3, 4 and 90 are the ones the first test expects in configPrefs, and the
     * menu is a copy of the served one. commit() writes synchronously, so the URL is stored before
     * the splash is launched.
     */
    private void filesInPlace(String url) throws Exception {
        writeFile(CONFIG, "{\"mqttBrokerUrl\":\"tcp://127.0.0.1:1884\",\"vibrateDuration\":3,\"vibrateRepeat\":4,\"schedulePingInterval\":90}");
        writeFile(MENU, new String(served.get("/download/menu.json"), "UTF-8"));
        configPrefs().edit().putString(ConfigManager.PREF_SERVER_DOWNLOAD_URL, url).commit();
    }

    private boolean reachesMainScreen() throws Exception {
        host.launch(new Intent(app, SplashScreen.class));
        // This gives false if MainScreen has not appeared within 15000 ms, which lets a test
        // assert either outcome.
        return host.runUntil(() -> host.current(MainScreen.class) != null, 15000);
    }

    @Test
    public void laterRunLoadsConfigAndMenuAndOpensMainScreen() throws Exception {
        // The stored URL equals serverUrl, so the local files are used as they are and config.json
        // is never requested.
        filesInPlace(serverUrl);

        assertTrue(reachesMainScreen());
        assertEquals(3, MenuHelper.getAddonsList().size());
        assertEquals("麻辣湯", MenuHelper.getSoupList().get(0).getNameChi());
        assertEquals("tcp://127.0.0.1:1884", configPrefs().getString(ConfigManager.PREF_MQTT_BROKER_URL, null));
        assertEquals(3, configPrefs().getInt(ConfigManager.PREF_VIBRATE_DURATION, 0));
        assertEquals(4, configPrefs().getInt(ConfigManager.PREF_VIBRATE_REPEAT, 0));
        assertEquals(90, configPrefs().getLong(ConfigManager.PREF_SCHEDULE_PING_INTERVAL, 0));
        assertFalse(requested.contains("/download/config.json"));
    }

    @Test
    public void changedServerUrlDownloadsBothFilesSchedulesRestartAndEndsProcess() throws Exception {
        // The stored URL differs from serverUrl, so the splash downloads both files, and the
        // stored URL is replaced by serverUrl.
        filesInPlace("http://127.0.0.1:1");

        host.launch(new Intent(app, SplashScreen.class));
        // On this path the splash ends the process instead of opening MainScreen.
        assertTrue(idleUntilExit(15000));

        assertEquals(new String(served.get("/download/config.json"), "UTF-8"), readFile(CONFIG));
        assertEquals(new String(served.get("/download/menu.json"), "UTF-8"), readFile(MENU));
        assertEquals(serverUrl, configPrefs().getString(ConfigManager.PREF_SERVER_DOWNLOAD_URL, null));
        // The alarm's PendingIntent must point at SplashScreen, so the restarted app goes through
        // the splash again with the new files.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(SplashScreen.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void failedDownloadKeepsTheFilesThereAndOpensMainScreen() throws Exception {
        filesInPlace("http://127.0.0.1:1");
        // With menu.json gone from the server its download fails; the local menu is replaced by a
        // one-soup menu so the assertion below can tell which copy was loaded.
        served.remove("/download/menu.json");
        writeFile(MENU, "{\"addons\":[],\"soupBases\":[{\"code\":\"S9\",\"name\":{\"001\":\"舊湯\",\"002\":\"Old\"}}]}");

        assertTrue(reachesMainScreen());
        assertEquals("舊湯", MenuHelper.getSoupList().get(0).getNameChi());
        assertTrue(new File(CONFIG).exists());
        // This shows the fetch was tried and that its failure, not a skipped download, left the
        // old file in place.
        assertTrue(requested.contains("/download/menu.json"));
    }

    @Test
    public void newestWifiConfigIsMovedInAndItsNetworksAddedWithoutNetwork() throws Exception {
        filesInPlace(serverUrl);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        writeFile(downloads + "/wificonfig-2.xml", "<networks><network ssid=\"Old\" password=\"x\" security=\"WPA\"/></networks>");
        writeFile(downloads + "/wificonfig-1.xml", "<networks><network ssid=\"Floor\" password=\"secret12\" security=\"WPA\"/>"
                + "<network ssid=\"Kitchen\" security=\"NONE\"/></networks>");
        // wificonfig-2 is made 60 s older, so wificonfig-1 is the newest by modification time
        // despite its lower number, and only it should be moved in.
        new File(downloads, "wificonfig-2.xml").setLastModified(System.currentTimeMillis() - 60000);
        // With no active network the splash turns to the wifi config file.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

        assertTrue(reachesMainScreen());
        assertTrue(readFile(ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.WIFI_CONFIG_FILE_NAME).contains("Kitchen"));
        assertTrue(new File(downloads, "wificonfig-2.xml").exists());
        assertEquals(2, wifi.getConfiguredNetworks().size());
        // WifiConfiguration keeps ASCII SSIDs and keys wrapped in double quotes, hence the escaped
        // quotes. Floor comes first because it is listed first in the file.
        assertEquals("\"Floor\"", wifi.getConfiguredNetworks().get(0).SSID);
        assertEquals("\"secret12\"", wifi.getConfiguredNetworks().get(0).preSharedKey);
    }

    @Test
    public void aRefusedWifiSwitchStillOpensMainScreen() throws Exception {
        filesInPlace(serverUrl);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShadowWifiManager wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
        // Wifi is off and can't be switched on, so enabling it fails; the splash must still go on
        // to MainScreen.
        wifi.setWifiState(WifiManager.WIFI_STATE_DISABLED);
        wifi.setWifiModifiable(false);

        assertTrue(reachesMainScreen());
    }

    @Test
    public void theSplashWaitsForAMobileNetworkThatIsDownUntilWifiConnects() throws Exception {
        filesInPlace(serverUrl);
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // A mobile network that is down leaves the splash waiting; it logs "connecting to wifi",
        // and MainScreen must not appear within the next 500 ms.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        host.launch(new Intent(app, SplashScreen.class));
        assertTrue(host.runUntil(() -> ShadowLog.getLogsForTag("SplashScreen").stream().anyMatch(l -> l.msg.equals("connecting to wifi")), 10000));
        assertFalse(host.runUntil(() -> host.current(MainScreen.class) != null, 500));

        // Once a connected wifi network is reported, MainScreen must follow within 3000 ms.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // well within the splash time, after which the splash would go on anyway
        assertTrue(host.runUntil(() -> host.current(MainScreen.class) != null, 3000));
    }

    @Test
    public void withoutLocalSettingsTheServerIsTheWifiAddressEndingIn51() throws Exception {
        filesInPlace(serverUrl);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_useLocalSettings), false).commit();
        WifiInfo info = Shadow.newInstanceOf(WifiInfo.class);
        ((ShadowWifiInfo) Shadow.extract(info)).setInetAddress(InetAddress.getByName("127.0.0.5"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        assertTrue(reachesMainScreen());
        assertEquals("http://127.0.0.51", configPrefs().getString(ConfigManager.PREF_SERVER_DOWNLOAD_URL, null));
        assertEquals("http://127.0.0.51", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.pref_serverDownloadUrl), null));
    }

    @Test
    public void menuRules() throws Exception {
        // A menu with addons but no soupBases is rejected as a whole, so both lists come out
        // empty.
        writeFile(MENU, "{\"addons\":[{\"code\":\"A1\",\"name\":{\"001\":\"牛\",\"002\":\"Beef\"}}]}");
        MenuHelper.setMenu();
        assertTrue(MenuHelper.getAddonsList().isEmpty());
        assertTrue(MenuHelper.getSoupList().isEmpty());

        // An addon without a name is dropped while the named one is kept, and an empty soupBases
        // array is accepted.
        writeFile(MENU, "{\"addons\":[{\"code\":\"A1\"},{\"code\":\"A2\",\"name\":{\"001\":\"蝦\",\"002\":\"Prawn\"}}],\"soupBases\":[]}");
        MenuHelper.setMenu();
        assertEquals(1, MenuHelper.getAddonsList().size());
        assertEquals("A2", MenuHelper.getAddonsList().get(0).getCode());
    }
}
