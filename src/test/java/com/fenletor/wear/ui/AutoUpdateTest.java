/*
 * Covers the update check that MainScreen starts when isNeededToCheckAutoUpdate is set. The app
 * fetches /apk/revision.json from the download URL and downloads /apk/wear.apk only for a higher
 * version code. In these tests a code of 2 downloads, while 1, 0, a non-number, non-JSON and a
 * missing file do not. The package manager shadow is told which archive each path holds and which
 * signature the installed app carries. With a matching signature, the APK moves from the download
 * folder to the APK folder and an install intent follows. With a different signature, the APK is
 * deleted.
 */
package com.fenletor.wear.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.fenletor.autoupdate.AppsAutoUpdateManager;
import com.fenletor.wear.AppTestBase;
import com.fenletor.wear.core.ConfigManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AutoUpdateTest extends AppTestBase {
    private static final String BUFFERED = ConfigManager.LOCAL_DOWNLOAD_DIR + ConfigManager.APK_FILE_NAME;
    private static final String DOWNLOADED = ConfigManager.LOCAL_APK_DIR + ConfigManager.APK_FILE_NAME;
    /**
     * The installed app's signature in every test. Archives signed with any other value count as
     * foreign.
     */
    private static final Signature APP_KEY = new Signature("30820102");

    /** The package manager's part: the installed app's signature and what the archives hold. */
    private void archive(String path, int versionCode, Signature signature) throws Exception {
        PackageManager pm = app.getPackageManager();
        PackageInfo installed = pm.getPackageInfo(app.getPackageName(), 0);
        // Re-registers the app's own package with APP_KEY, so the signature comparison has an
        // installed signature to compare against.
        installed.signatures = new Signature[]{APP_KEY};
        shadowOf(pm).installPackage(installed);
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.versionCode = versionCode;
        archive.signatures = new Signature[]{signature};
        // From here on, any file at this path reports this package, version code and signature.
        shadowOf(pm).setPackageArchiveInfo(path, archive);
    }

    private MainScreen startWithRevision(String revision) throws Exception {
        served.put("/apk/revision.json", revision.getBytes(StandardCharsets.UTF_8));
        served.put("/apk/wear.apk", "apk".getBytes(StandardCharsets.UTF_8));
        configPrefs().edit().putString(ConfigManager.PREF_SERVER_DOWNLOAD_URL, serverUrl).commit();
        // MainScreen reads this static flag when it starts, so it must be set before launch or no
        // check runs.
        MainScreen.isNeededToCheckAutoUpdate = true;
        return startMainScreen();
    }

    @Test
    public void aHigherRevisionOnFirstStartDownloadsTheApk() throws Exception {
        startWithRevision("{\"versionCode\":2}");
        assertTrue(host.runUntil(() -> requested.contains("/apk/wear.apk"), 10000));
        // The revision file is requested before the APK.
        assertEquals("/apk/revision.json", requested.get(0));
    }

    @Test
    public void aNewerApkSignedLikeTheAppIsMovedAndHandedToTheInstaller() throws Exception {
        archive(BUFFERED, 2, APP_KEY);
        archive(DOWNLOADED, 2, APP_KEY);
        startWithRevision("{\"versionCode\":2,\"versionName\":\"2.0\"}");
        // systemIntents collects intents aimed outside the app; here that is the package
        // installer.
        assertTrue(host.runUntil(() -> !host.systemIntents.isEmpty(), 10000));

        Intent install = host.systemIntents.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("file://" + DOWNLOADED, install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(DOWNLOADED).exists());
        // The buffered copy is moved rather than left behind.
        assertFalse(new File(BUFFERED).exists());
    }

    @Test
    public void anApkNotSignedLikeTheAppIsDeletedAndNeverInstalled() throws Exception {
        archive(BUFFERED, 2, new Signature("30820999"));
        MainScreen screen = startWithRevision("{\"versionCode\":2,\"versionName\":\"2.0\"}");
        // Waits for this log message as the sign that the check has finished, and only then checks
        // the files.
        assertTrue(host.runUntil(() -> ShadowLog.getLogsForTag("MainScreen").stream()
                .anyMatch(log -> log.msg.contains("sameApkVersionDetected")), 10000));
        assertFalse(new File(BUFFERED).exists());
        assertFalse(new File(DOWNLOADED).exists());
        assertTrue(host.systemIntents.isEmpty());

        // Puts a foreign-signed file straight into the APK folder, to show that
        // installNewApkVersion refuses it when called on its own.
        writeFile(DOWNLOADED, "apk");
        archive(DOWNLOADED, 2, new Signature("30820999"));
        AppsAutoUpdateManager.getInstance(screen).installNewApkVersion();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void revisionRules() throws Exception {
        MainScreen screen = startWithRevision("{\"versionCode\":1,\"versionName\":\"1.0\"}");
        for (String revision : new String[]{"{\"versionCode\":1,\"versionName\":\"1.0\"}", "{\"versionCode\":0,\"versionName\":\"0.9\"}",
                "{\"versionCode\":\"x\"}", "not json", null}) {
            if (revision == null) served.remove("/apk/revision.json");
            else served.put("/apk/revision.json", revision.getBytes(StandardCharsets.UTF_8));
            // Counts earlier fetches so that each round waits for its own request.
            int checks = Collections.frequency(requested, "/apk/revision.json");
            AppsAutoUpdateManager.getInstance(screen).checkRevision();
            assertTrue(host.runUntil(() -> Collections.frequency(requested, "/apk/revision.json") > checks, 10000));
            // Runs the looper another 300 ms so that any download the check starts has time to
            // show up in requested.
            host.runUntil(() -> false, 300);
        }
        assertFalse(requested.contains("/apk/wear.apk"));
    }
}
