/*
 * Reads Wi-Fi network definitions from an XML file in the local project folder into a shared
 * static list, then registers each entry with WifiManager. setWifiNetwork has to run before
 * addWifiConfigures, because the latter uses whatever list is current at the time. Each load
 * replaces the whole list rather than adding to it. The class also keeps channel frequencies
 * loaded from a resource array, and it formats the device's current IPv4 address. All of this
 * state is static, so every caller shares it.
 */
package com.fenletor.wear.network;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.util.Xml;

import com.fenletor.wear.R;
import com.fenletor.wear.core.ConfigManager;
import com.fenletor.wear.core.GoWearApplication;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Wi-Fi networks from the local wificonfig.xml, one element per network:
 * {@code <network ssid="..." password="..." security="WPA|WEP|NONE"/>}.
 */
public class WifiHelper {
    private static final String TAG = "WifiHelper";

    /**
     * Replaced as a whole by setWifiNetwork. It starts empty, so addWifiConfigures adds nothing
     * until the first load.
     */
    static List<WifiNetwork> wifiNetworks = new ArrayList<>();
    /**
     * Stays empty until setChannelMapping loads the resource array.
     */
    static int[] channelFrequencies = new int[0];

    /** A missing or malformed file leaves no networks. */
    public static void setWifiNetwork() {
        // Built in a local list and assigned only at the end, so readers of the shared list never
        // see it half filled.
        List<WifiNetwork> networks = new ArrayList<>();
        File file = new File(ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.WIFI_CONFIG_FILE_NAME);
        if (file.exists()) {
            try (FileInputStream stream = new FileInputStream(file)) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(stream, null);
                // Walks every parser event up to the end of the document. An attribute missing
                // from a network element comes back as null.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG && "network".equals(parser.getName())) {
                        networks.add(new WifiNetwork(parser.getAttributeValue(null, "ssid"),
                                parser.getAttributeValue(null, "password"),
                                parser.getAttributeValue(null, "security")));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "wifi config not read", e);
                // A parse error discards the networks already read, so the file counts all or
                // nothing and the shared list ends up empty.
                networks.clear();
            }
        }
        wifiNetworks = networks;
    }

    public static void addWifiConfigures(WifiManager wifiManager) {
        for (WifiNetwork network : wifiNetworks) {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = quote(network.SSID);
            // The mode match ignores case. A null or unknown mode falls through to the
            // open-network branch, and because WPA is matched by prefix, a value such as WPA2 also
            // takes the WPA branch.
            String mode = network.securityMode == null ? "" : network.securityMode.toUpperCase(Locale.ROOT);
            if (mode.startsWith("WPA")) {
                config.preSharedKey = quote(network.password);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            } else if (mode.equals("WEP")) {
                // Puts the quoted key in slot 0 and makes it the transmit key, with no key
                // management and WEP40 as the group cipher.
                config.wepKeys[0] = quote(network.password);
                config.wepTxKeyIndex = 0;
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            } else {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }
            int networkId = wifiManager.addNetwork(config);
            // addNetwork returns -1 when the network is rejected, so that entry is skipped.
            // Passing false to enableNetwork leaves the other configured networks enabled.
            if (networkId != -1) {
                wifiManager.enableNetwork(networkId, false);
            }
        }
    }

    private static String quote(String value) {
        return "\"" + value + "\"";
    }

    public static void setChannelMapping(Resources resources) {
        channelFrequencies = resources.getIntArray(R.array.wifi_channel_frequencies);
    }

    /** The device's Wi-Fi IPv4 address, or null when it has none. */
    public static String getLocalIpAddress() {
        WifiManager wifiManager = (WifiManager) GoWearApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null || wifiManager.getConnectionInfo() == null) return null;
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        // 0 means the connection has no address assigned.
        if (ip == 0) return null;
        // getIpAddress packs the address with the first octet in the low byte. For example,
        // 0x0100A8C0 is printed as 192.168.0.1.
        return String.format(Locale.ROOT, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }
}
