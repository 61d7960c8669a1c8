/*
 * Static helpers for screen orientation, network state, rebooting, local IP lookup, HTTP fetches
 * and small array operations. copyUrl is the one HTTP routine: getUrlResponse buffers its output
 * into a string, and DownloadFileTask streams it into a file. The array helpers return arrays of
 * the input's own runtime type by passing an empty copy of the input to toArray.
 */
package com.fenletor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.fenletor.wear.network.WifiHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

public class Utils {

    public static void setOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /** Files in dir whose whole name matches regex, oldest first; null when dir can't be listed. */
    public static File[] listFilesMatching(File dir, final String regex) {
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // String.matches must match the whole name, so the regex "log.*" takes "log1" but
                // not "old.log".
                return file.isFile() && file.getName().matches(regex);
            }
        });
        if (files != null) {
            // Sorts by last-modified time so the oldest file comes first; the object sort is
            // stable, so files with equal times keep the order listFiles gave.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
        }
        return files;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the absence of an active network both count as
        // offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void rebootDevice(Context context) {
        ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot(null);
    }

    public static String getLocalIpAddress() {
        return WifiHelper.getLocalIpAddress();
    }

    /** The response body as text, or null when the request fails. */
    public static String getUrlResponse(String url) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            copyUrl(url, output);
            // The body is always decoded as UTF-8, whatever the response declares.
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure gives null, including a status other than 200, so callers cannot tell a
            // network error from a bad status.
            return null;
        }
    }

    /** Writes the body of a GET of url to output; anything but HTTP 200 throws. */
    public static void copyUrl(String url, OutputStream output) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connect and read each time out after 10 seconds, so a stalled server throws instead
            // of blocking the calling thread indefinitely.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Only exactly 200 is accepted: any other status, including other 2xx codes, throws
            // before the body is read, and output receives nothing.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Copies in 4096-byte chunks until read returns -1 at the end of the stream;
                // output is left open for the caller to close.
                for (int n; (n = input.read(buffer)) != -1; ) {
                    output.write(buffer, 0, n);
                }
            }
        } finally {
            // The finally block disconnects on success and on failure alike.
            connection.disconnect();
        }
    }

    public static <T> T[] concat(T[] first, T[] second) {
        // copyOf keeps the runtime type of first and pads the tail with nulls, which arraycopy
        // then overwrites: {a,b} and {c} give {a,b,c}.
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /** The distinct elements, in their first order. */
    public static <T> T[] unique(T[] array) {
        // The LinkedHashSet drops repeats by equals and keeps the order in which values were first
        // seen: {x,y,x} gives {x,y}.
        return new LinkedHashSet<>(Arrays.asList(array)).toArray(Arrays.copyOf(array, 0));
    }

    /** The elements of array that are not in remove. */
    public static <T> T[] removeAllMatch(T[] array, T[] remove) {
        List<T> kept = new ArrayList<>(Arrays.asList(array));
        // removeAll drops every occurrence of each listed value, not just one: {a,b,a} minus {a}
        // gives {b}.
        kept.removeAll(Arrays.asList(remove));
        return kept.toArray(Arrays.copyOf(array, 0));
    }
}
