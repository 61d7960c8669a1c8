/*
 * Keeps the installed Android app current by polling a server for a newer build, downloading it
 * and installing it. A shared instance holds the latest Activity, the listener and the polling
 * timer. startProcessing schedules checkRevision every ten minutes. checkRevision reads the remote
 * revision JSON on its own thread and, when its versionCode beats the installed one, downloads the
 * package into a buffer folder. The download callback moves a newer, identically signed package
 * into the download folder, then tells the listener on the main thread whether a newer build
 * waits. installNewApkVersion is called separately to install it.
 */
package com.fenletor.autoupdate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;
import com.fenletor.utils.Utils;
import com.fenletor.wear.R;
import com.fenletor.wear.core.ConfigManager;
import com.fenletor.wear.model.DownloadUrlPostExecuteInterface;
import com.fenletor.wear.model.DownloadUrlRequest;
import com.fenletor.wear.model.WebServiceWorkflowHelper;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class AppsAutoUpdateManager {
	static final String TAG = "AppsAutoUpdateManager :: ";
	/**
	 * One shared instance per process; getInstance creates it lazily under the class lock.
	 */
	private static AppsAutoUpdateManager instance = null;
	/**
	 * Replaced on every getInstance call, so all methods use the Activity passed most recently.
	 */
	Activity context = null;
	/**
	 * Set only by checkRevision; downloadRemoteApkFile reads it, so checkRevision must have run
	 * first.
	 */
	Thread checkUpdateThread;
	/**
	 * Null means results are logged but no one is notified.
	 */
	AppsAutoUpdateListener appsAutoUpdateListener = null;
	/**
	 * Null whenever polling is stopped; startProcessing cancels any earlier timer before making a
	 * new one.
	 */
	Timer apkCheckVersionTimer = null;
	
	public static synchronized AppsAutoUpdateManager getInstance(Activity context)
	{
		if( instance == null)
			instance = new AppsAutoUpdateManager();

		instance.context = context;
		return instance;
	}
	
	/**
	 * Validates the freshly downloaded package in the buffer folder and either discards it or
	 * moves it into the download folder, where installation and the version checks look for it.
	 */
	public void updateApkFileFromBufferFolderToDownloadFolder() {
		String buffered_apk_file_path = getBufferedApkLocalPath();
		String download_apk_file_path = getDownloadApkLocalPath();
		File buffer_apk_file = new File(buffered_apk_file_path);
		
		// buffered apk file not exists ? => QUIT
		if( buffer_apk_file.exists() == false ) return;

		int current_version_code = getCurrentAppPackageVersionCode();
		int buffered_apk_version_code = getApkPackageVersionCode(buffered_apk_file_path);

		// Only a strictly higher version is kept: with 12 installed, a buffered 12 or 11 is
		// deleted, while 13 goes on to the signature check. An unreadable archive yields -1 and is
		// deleted too.
		if( buffered_apk_version_code <= current_version_code ) {
			Log.d(TAG, "no need copy apk file to download folder");
			// remove the buffered apk file
			buffer_apk_file.delete();
		}
		else if( !isApkSignedAsCurrentApp(buffered_apk_file_path) ) {
			Log.d(TAG, "apk package or signature does not match current app");
			// remove the buffered apk file
			buffer_apk_file.delete();
		}
		else {
			Log.d(TAG, "need copy apk file to download folder");
			// copy apk file into download folder
			try {
				// renameTo moves the file rather than copying it, so the buffered copy ends up at
				// the download path.
				buffer_apk_file.renameTo(new File(download_apk_file_path));
			}
			catch(Exception e) {
				Log.d(TAG, "copy apk file failed : " + e.toString());
			}
		}
		
		// After a successful move the buffered path no longer exists, so the buffered version
		// logged below reads -1.
		Log.d(TAG, "buffered_apk_file_path : " + buffered_apk_file_path);
		Log.d(TAG, "buffered_apk_version_code : " + getApkPackageVersionCode(buffered_apk_file_path));
		Log.d(TAG, "download_apk_file_path : " + download_apk_file_path);
		Log.d(TAG, "download_apk_version_code : " + getApkPackageVersionCode(download_apk_file_path));
	}
	
	/**
	 * Starts the asynchronous download of the remote package into the buffer folder; the attached
	 * callback then runs the move and the listener notification.
	 */
	public void downloadRemoteApkFile() {
		// If the revision-check thread is still alive it is interrupted before the download is
		// queued.
		if( checkUpdateThread.isAlive() ) {
			checkUpdateThread.interrupt();
		}

		DownloadUrlRequest request = new DownloadUrlRequest();
		request.setRemoteFullURLPath(getRemoteApkURL());
		request.setLocalFullDestinationPath(getBufferedApkLocalPath());
		
		request.setDownloadUrlPostExecute(new DownloadUrlRequestPostExecute());
		
		Log.d(TAG, "RemoteFullURLPath : " + request.getRemoteFullURLPath());
		Log.d(TAG, "LocalFullDestinationPath : " + request.getLocalFullDestinationPath());
		
		new WebServiceWorkflowHelper.AsyncDownloadUrlWebServiceTask().execute(request);
	}
	
	/**
	 * Each call starts one check on a new background thread, keeping the network request off the
	 * caller's thread.
	 */
	public void checkRevision() {
		// PRELOAD REMOTE REVISION FILE
		checkUpdateThread = new Thread(new Runnable(){
			public void run(){
				String urlResponse = Utils.getUrlResponse(getRemoteRevisionURL());
				JSONObject json;
				boolean responseFlag = false;
				
				try {
					// Any failure here, such as an unreachable server, malformed JSON or a missing
					// versionCode key, is swallowed and leaves responseFlag false, so nothing is
					// downloaded. Example: remote 13 against installed 12 sets the flag; remote 12
					// does not.
					json = new JSONObject(urlResponse);
					int versionCode = json.getInt("versionCode");
					
					if (versionCode > context.getPackageManager().getPackageInfo(
							context.getPackageName(), 0).versionCode) {
						responseFlag = true;
					} else {
						responseFlag = false;
					}
				} catch (Exception e) {
				}

				if (responseFlag) {
					downloadRemoteApkFile();
				}
			}
		});
		
		checkUpdateThread.start();
	}
	
	/**
	 * The listener is stored before the old timer is stopped; calling this again replaces the
	 * schedule instead of adding a second one.
	 */
	public void startProcessing(AppsAutoUpdateListener _listener) {
		appsAutoUpdateListener = _listener;
		stopProcessing();
		apkCheckVersionTimer = new Timer();
		TimerTask doAsyncTask = new TimerTask() {
			@Override
			public void run() {
				checkRevision();
			}
		};
		// 1000*60*10 is 600000 ms: the first check runs ten minutes after start and then every ten
		// minutes, on the timer's thread, which spawns the check thread.
		apkCheckVersionTimer.schedule(doAsyncTask, 1000*60*10, 1000*60*10);
	}
	
	public void stopProcessing() {
		if( apkCheckVersionTimer != null ) {
			apkCheckVersionTimer.cancel();
			apkCheckVersionTimer = null;
		}
	}

	/**
	 * Installs the package in the download folder. The signature check repeats the one done before
	 * the move, so a file placed there by other means is refused too.
	 */
	public void installNewApkVersion() {
		if( !isApkSignedAsCurrentApp(getDownloadApkLocalPath()) ) {
			Log.d(TAG, "apk package or signature does not match current app");
			return;
		}
		// With root, installation runs silently through a root shell; without it the user is shown
		// the system installer.
		if(RootTools.isRootAvailable()) {
			// Install the new version
			try {
				final ProgressDialog installProgress = 
						new ProgressDialog(context, 0);
				installProgress
						.setMessage(context.getString(R.string.sys_updateApp_installing));
				installProgress.setCancelable(false);
				installProgress.show();

				final String pathToPackageFile = ConfigManager.LOCAL_APK_DIR
						+ ConfigManager.APK_FILE_NAME;
				// pm install -r replaces the installed app and -d allows a lower version code.
				// commandCompleted relaunches the app by its launcher component via am start; both
				// completion and termination dismiss the progress dialog.
				Command installAppCommand = new Command(0, 
						new String[] { "pm install -r -d "+ pathToPackageFile
						}) {
					@Override
					public void commandCompleted(int i, int j) {
						super.commandCompleted(i, j);
						Log.d("Install", "Install success");

						if (installProgress != null) {
							installProgress.dismiss();
						}

						// START APP
						Intent i1 = context
								.getPackageManager()
								.getLaunchIntentForPackage(
										context.getPackageName());
						Command startAppCommand = new Command(0,
								new String[] { "am start -n "
										+ i1.getComponent().flattenToString() });
						try {
							RootTools.runShellCommand(RootTools.getShell(true),
									startAppCommand);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void commandTerminated(int i, String s) {
						super.commandTerminated(i, s);
						Log.d("Install", "Install terminated");
						
						if (installProgress != null) {
							installProgress.dismiss();
						}
					}
				};

				RootTools.runShellCommand(RootTools.getShell(true),
						installAppCommand);

				// START APP
				Intent i = context.getPackageManager()
						.getLaunchIntentForPackage(context.getPackageName());
				Command startAppCommand = new Command(0, new String[] { "am start -n "
						+ i.getComponent().flattenToString() });
				RootTools.runShellCommand(RootTools.getShell(true),
						startAppCommand);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			// Opens the file with the package-archive MIME type so the system installer handles
			// it; NEW_TASK lets it start in its own task.
			Intent promptInstall = new Intent();
			promptInstall.setAction(android.content.Intent.ACTION_VIEW);
			promptInstall.setDataAndType(
							Uri.parse("file://" + getDownloadApkLocalPath()),
							"application/vnd.android.package-archive");
			promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(promptInstall);
		}
	}
	
	/**
	 * Callback attached to each download request: one method runs the buffered-file move, the
	 * other the version comparison that notifies the listener.
	 */
	class DownloadUrlRequestPostExecute implements DownloadUrlPostExecuteInterface {
		@Override
		public void executeBackground() {
			AppsAutoUpdateManager.this.updateApkFileFromBufferFolderToDownloadFolder();
		}

		@Override
		public void executeForeground() {
			AppsAutoUpdateManager.this.checkApplicationUpdate();
		}
	}
	
	/**
	 * Compares the installed version with the file in the download folder and posts the result to
	 * the listener on the main thread. Whenever the result is reported as same, that file is
	 * deleted after the listener runs, so only a newer package stays there.
	 */
	public void checkApplicationUpdate() {
		int current_version_code = getCurrentAppPackageVersionCode();
		int download_apk_version_code = getApkPackageVersionCode(getDownloadApkLocalPath());
		final String download_apk_file_path = getDownloadApkLocalPath();
		final File download_apk_file = new File(download_apk_file_path);

		// -1 means a version could not be read, for example a missing download file; this counts
		// as no update.
		if( (current_version_code == -1) || (download_apk_version_code == -1) ) {
			// NO NEED AUTO UPDATE
			Log.d(TAG,"SAME APK DETECTED...!!!");
			if( appsAutoUpdateListener != null ) {
				Handler mHandler = new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						appsAutoUpdateListener.sameApkVersionDetected();
						download_apk_file.delete();
						super.handleMessage(msg);
					}
				};

				mHandler.sendMessage(mHandler.obtainMessage());
			}
		}
		else if(current_version_code == download_apk_version_code) {
			// NO NEED AUTO UPDATE
			Log.d(TAG,"SAME APK DETECTED...!!!");
			if( appsAutoUpdateListener != null ) {
				Handler mHandler = new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						appsAutoUpdateListener.sameApkVersionDetected();
						download_apk_file.delete();
						super.handleMessage(msg);
					}
				};

				mHandler.sendMessage(mHandler.obtainMessage());
			}
		}
		else if( current_version_code < download_apk_version_code ){
			Log.d(TAG,"NEW APK DETECTED...!!!");
			if( appsAutoUpdateListener != null ) {
				Handler mHandler = new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						appsAutoUpdateListener.newApkVersionDetected();
						super.handleMessage(msg);
					}
				};

				mHandler.sendMessage(mHandler.obtainMessage());
			}
		}
		else {
			Log.d(TAG,"SAME APK DETECTED...!!!");
			if( appsAutoUpdateListener != null ) {
				Handler mHandler = new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						appsAutoUpdateListener.sameApkVersionDetected();
						download_apk_file.delete();
						super.handleMessage(msg);
					}
				};

				mHandler.sendMessage(mHandler.obtainMessage());
			}
		}
	}
	
	/**
	 * Unlike checkApplicationUpdate, this only logs and compares: true when a version is
	 * unreadable or both match, false for any difference in either direction, so an older download
	 * (11 vs 12) also returns false. Nothing is deleted or notified.
	 */
	public boolean isApkVersionSame() {
		boolean ret = false;
		
		Log.d(TAG, "current app name : " + getCurrentAppPackageName());
		Log.d(TAG, "current apk path : " + getCurrentApkLocalPath());
		Log.d(TAG, "download apk path : " + getDownloadApkLocalPath());
		Log.d(TAG, "current apk version : " + getCurrentAppPackageVersionCode());
		
		File download_apk_file = new File(getDownloadApkLocalPath());
		
		if( download_apk_file.exists() ) {
			Log.d(TAG, "download apk version : " + getApkPackageVersionCode(getDownloadApkLocalPath()));
		}
		else {
			Log.d(TAG, "download apk version : file not exists");
		}
		
		// DOUBLE CHECK
		int current_version_code = getCurrentAppPackageVersionCode();
		int download_apk_version_code = getApkPackageVersionCode(getDownloadApkLocalPath());
		
		if( (current_version_code == -1) || (download_apk_version_code == -1) ) {
			// NO NEED AUTO UPDATE
			ret = true;
		}
		else if(current_version_code == download_apk_version_code) {
			// NO NEED AUTO UPDATE
			ret = true;
		}
		else {
			ret = false;
		}
		
		return ret;
	}

	/**
	 * getPackageArchiveInfo returns null for a missing or unparsable file, which becomes -1;
	 * callers treat -1 as no update.
	 */
	public int getApkPackageVersionCode(String apkPath) {
		int ret = -1;

		PackageInfo packageInfo = context.getPackageManager()
				.getPackageArchiveInfo(apkPath, 0);
		if (packageInfo == null)
			return ret;

		ret = packageInfo.versionCode;
		Log.d(TAG, String.format(
				"Apk package latest version & Current Code : %1$s(%2$d)!",
				packageInfo.versionName, packageInfo.versionCode));

		return ret;
	}

	/**
	 * True only when the archive declares the same package name and its signature set equals the
	 * installed app's; HashSet comparison ignores order and duplicates. A missing archive, no
	 * signatures on either side, or the app not found all give false.
	 */
	private boolean isApkSignedAsCurrentApp(String apkPath) {
		PackageManager m = context.getPackageManager();
		PackageInfo archive = m.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getCurrentAppPackageName().equals(archive.packageName))
			return false;
		try {
			PackageInfo current = m.getPackageInfo(getCurrentAppPackageName(), PackageManager.GET_SIGNATURES);
			if (current.signatures == null || current.signatures.length == 0)
				return false;
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(current.signatures)));
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Returns -1 if the package manager cannot find the app's own package.
	 */
	public int getCurrentAppPackageVersionCode() {
		int ret = -1;

		PackageManager m = context.getPackageManager();

		try {
			PackageInfo p = m.getPackageInfo(getCurrentAppPackageName(), 0);
			ret = p.versionCode;
		} 
		catch (PackageManager.NameNotFoundException e) {
			// do not update
		}
		return ret;
	}

	public String getCurrentAppPackageName() {
		return context.getApplicationContext().getPackageName();
	}

	public String getDownloadApkLocalPath() {
		return ConfigManager.LOCAL_APK_DIR + ConfigManager.APK_FILE_NAME;
	}

	public String getBufferedApkLocalPath() {
		return ConfigManager.LOCAL_DOWNLOAD_DIR + ConfigManager.APK_FILE_NAME;
	}
	
	/**
	 * Scans installed applications for this package and returns its sourceDir, or null if none
	 * matches; here it is used only for logging.
	 */
	public String getCurrentApkLocalPath() {
		PackageManager packageManager = context.getPackageManager();
		List<ApplicationInfo> packages = packageManager
				.getInstalledApplications(0);
		for (ApplicationInfo packageInfo : packages) {
			if (packageInfo.packageName.equals(getCurrentAppPackageName())) {
				return packageInfo.sourceDir;
			}
		}
		return null;
	}

	// ------------------ Getter ---------------------------------------------
	public String getRemoteApkURL() {
		// The parts are joined by plain concatenation, so any separators must already be part of
		// the configured values.
		return getURL() + ConfigManager.REMOTE_APK_FOLDER
				+ ConfigManager.APK_FILE_NAME;
	}

	public String getRemoteRevisionURL() {
		return getURL() + ConfigManager.REMOTE_APK_FOLDER
				+ ConfigManager.REVISION_FILE_NAME;
	}

	/**
	 * Base server address from private shared preferences, falling back to the configured default
	 * when none is stored.
	 */
	public String getURL() {
		return context
				.getSharedPreferences(ConfigManager.PREF_NAME,
						ConfigManager.PRIVATE_MODE)
				.getString(ConfigManager.PREF_SERVER_DOWNLOAD_URL,
						ConfigManager.DEF_SERVER_DOWNLOAD_URL);
	}

	// ------------------ Listener -------------------------------------------
	public AppsAutoUpdateListener getAppsAutoUpdateListener() {
		return appsAutoUpdateListener;
	}
	public void setAppsAutoUpdateListener(
			AppsAutoUpdateListener appsAutoUpdateListener) {
		this.appsAutoUpdateListener = appsAutoUpdateListener;
	}
}
