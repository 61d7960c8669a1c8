/*
 * Shows a pulsing splash image while a background thread with its own Looper prepares Wi-Fi, picks
 * a server download URL and decides whether the config and menu files must be fetched. If the URL
 * is unchanged and both files already exist locally, it runs InitCheckAsync on the UI thread,
 * which loads the config, builds the menu and opens MainScreen. Otherwise DownloadFileTask fetches
 * both files. On success the files are moved into place and a relaunch is scheduled before the
 * process exits. On failure or cancel the files are moved and startup continues through
 * InitCheckAsync.
 */
package com.fenletor.wear.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenletor.download.DownloadFileTask;
import com.fenletor.download.DownloadTask;
import com.fenletor.utils.Utils;
import com.fenletor.wear.R;
import com.fenletor.wear.core.ConfigManager;
import com.fenletor.wear.core.ResponseListener;
import com.fenletor.wear.model.MenuHelper;
import com.fenletor.wear.network.WifiHelper;

import java.io.File;

public class SplashScreen extends Activity {

	static final String TAG = "SplashScreen";

	/**
	 * Milliseconds; used only as the deadline for the Wi-Fi waits, since the splash animation
	 * loops until the activity finishes.
	 */
	protected int _splashTime = 5000;
	/**
	 * Shared by the UI-thread path and the download callbacks; an AsyncTask instance can be
	 * executed once.
	 */
	private InitCheckAsync initCheckTask = null;

	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);

		Utils.setOrientation(this);

		// Must be created before the thread starts, because the thread and its callbacks call
		// execute on it.
		initCheckTask = new InitCheckAsync();

		// The project folders must exist before a found wificonfig file is moved into
		// LOCAL_PROJECT_DIR.
		ConfigManager.initProjectFolders();

		new Thread(new Runnable() {
			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			public void run() {
				// Gives this thread a Looper so the Toast and the tasks started here can run;
				// Looper.loop at the end keeps the thread serving them.
				Looper.prepare();
				
				// Matches wificonfig.xml and variants with digits or hyphens before the extension,
				// such as wificonfig-2.xml.
				File[] wificonfigList = Utils.listFilesMatching(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "wificonfig([0-9-]+|).xml");
				if (wificonfigList != null && wificonfigList.length > 0) {
					Log.d(TAG, "wificonfig found!");

					for (File file : wificonfigList) {
						Log.d(TAG, file.getAbsolutePath());
					}
					// When several files match, only the last element of the returned array is
					// moved, so its order decides which config wins.
					File wificonfigFile = wificonfigList[wificonfigList.length - 1];
					File targetFile = new File(ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.WIFI_CONFIG_FILE_NAME);
					wificonfigFile.renameTo(targetFile);
				}
				
				WifiHelper.setWifiNetwork();
				WifiHelper.setChannelMapping(getResources());
				// check wifi connected?
				WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				// Extra Wi-Fi configurations are added only when no network is available, then a
				// short pause lets them apply.
				if (!Utils.isNetworkAvailable(getApplicationContext())) {
					WifiHelper.addWifiConfigures(wifiManager);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}

				// Stays false when there is no active network; if reading the type throws, the
				// network is treated as Wi-Fi and the waits below are skipped.
				boolean wifiConnected = false;
				NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				if (info != null) {
					try {
						wifiConnected = info.getType() == ConnectivityManager.TYPE_WIFI;
					} catch (Exception e) {
						wifiConnected = true;
						Log.e(TAG, "check wifi", e);
					}
				}

				if (!wifiConnected) {

					Log.d(TAG, "turn on wifi");

					// Polls every 100 ms until Wi-Fi reports enabled or the deadline passes,
					// whichever comes first.
					wifiManager.setWifiEnabled(true);

					// wait for wifi no longer than the splash time, as it may be refused or never connect
					long waitEnd = System.currentTimeMillis() + _splashTime;
					while (!wifiManager.isWifiEnabled() && System.currentTimeMillis() < waitEnd) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					// Waits for a connection only when some network was active at first; it shares
					// waitEnd, so both waits together take at most about _splashTime.
					if (info != null) {
						Log.d(TAG, "connecting to wifi");
						while ((info == null || !info.isConnected()) && System.currentTimeMillis() < waitEnd) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
						}
					}
					
				}

				SharedPreferences pref = getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE);
				SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(SplashScreen.this);

				SharedPreferences.Editor editor = pref.edit();
				SharedPreferences.Editor defaultEditor = defaultPref.edit();

				// When local settings are on, the URL from the settings screen is kept as is.
				boolean useSetting = defaultPref.getBoolean(getString(R.string.pref_useLocalSettings), false);
				String defUrl = defaultPref.getString(getString(R.string.pref_serverDownloadUrl), getString(R.string.def_serverDownloadUrl));
				// Read before the commits below, so the check further down can detect a changed
				// URL.
				String oldUrl = pref.getString(ConfigManager.PREF_SERVER_DOWNLOAD_URL, getString(R.string.def_serverDownloadUrl));

				String tempUrl = defUrl;

				Log.d(TAG, "downloadUrl : " + defUrl);

				if (!useSetting && Utils.isNetworkAvailable(SplashScreen.this)) {
					String localIpAddress = WifiHelper.getLocalIpAddress();
					if (localIpAddress != null && !localIpAddress.isEmpty()) {
						tempUrl = "http://" + localIpAddress.replaceFirst(".[0-9]+$", String.format(".%1$s", "51"));
						Log.d(TAG, String.format("tempUrl : %1$s", tempUrl));
					}
				}

				// The URL is stored in both preference files so that the private prefs and the
				// settings screen agree.
				editor.putString(ConfigManager.PREF_SERVER_DOWNLOAD_URL, tempUrl).commit();
				defaultEditor.putString(getString(R.string.pref_serverDownloadUrl), tempUrl).commit();

				Toast.makeText(getApplicationContext(), "Connected to " + tempUrl, Toast.LENGTH_LONG).show();

				File menuFile = new File(ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.MENU_FILE_NAME);
				File configFile = new File(ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.CONFIG_FILE_NAME);

				// Downloading is skipped only when the URL is the same as last time and both files
				// are already present.
				if (oldUrl.equals(tempUrl) && configFile.exists() && menuFile.exists()) {

					runOnUiThread(new Runnable() {
						public void run() {
							initCheckTask.execute();
						}
					});

				} else {

					// Reads back the URL just committed, so it equals tempUrl.
					String serverUrl = pref.getString(ConfigManager.PREF_SERVER_DOWNLOAD_URL, ConfigManager.DEF_SERVER_DOWNLOAD_URL);
					String serverPath = pref.getString(ConfigManager.PREF_SERVER_DOWNLOAD_FOLDER, ConfigManager.DEF_SERVER_DOWNLOAD_FOLDER);

					DownloadTask[] downloadTaskList = { new DownloadTask(serverUrl + serverPath + ConfigManager.CONFIG_FILE_NAME, ""),
							new DownloadTask(serverUrl + serverPath + ConfigManager.MENU_FILE_NAME, "") };

					DownloadFileTask downloadFileTask = new DownloadFileTask(SplashScreen.this, null, false);
					downloadFileTask.setResponseListener(new ResponseListener() {

						@Override
						public void responseSuccessfully() {
							for (int n = 0; n < downloadTaskList.length; n++) {
								File downloadingFile = new File(downloadTaskList[n].downloadingPath);
								File desFile = new File(downloadTaskList[n].destinationPath);

								Log.d(TAG, "replace file to : " + desFile.getAbsolutePath());
								// The renameTo result is ignored; a missing download leaves the
								// destination unchanged.
								downloadingFile.renameTo(desFile);
							}

							// restart the app shortly after exiting so the new files are loaded
							Intent mStartActivity = new Intent(SplashScreen.this, SplashScreen.class);
							// Request code for the PendingIntent; FLAG_CANCEL_CURRENT replaces any
							// earlier one with the same code.
							int mPendingIntentId = 123456;
							PendingIntent mPendingIntent = PendingIntent.getActivity(SplashScreen.this, mPendingIntentId, mStartActivity,
									PendingIntent.FLAG_CANCEL_CURRENT);
							AlarmManager mgr = (AlarmManager) SplashScreen.this.getSystemService(Context.ALARM_SERVICE);
							// The RTC alarm fires 100 ms later and starts SplashScreen in a new
							// process after System.exit, so the new files are read from scratch.
							mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
							System.exit(0);
						}

						@Override
						public void responseFailed(String errMsg) {
							for (int n = 0; n < downloadTaskList.length; n++) {
								File downloadingFile = new File(downloadTaskList[n].downloadingPath);
								File desFile = new File(downloadTaskList[n].destinationPath);

								Log.d(TAG, "replace file to : " + desFile.getAbsolutePath());
								downloadingFile.renameTo(desFile);
							}

							// Startup continues with whichever config and menu files are now in
							// place.
							initCheckTask.execute();
						}

						@Override
						public void onCancelled() {
							for (int n = 0; n < downloadTaskList.length; n++) {
								File downloadingFile = new File(downloadTaskList[n].downloadingPath);
								File desFile = new File(downloadTaskList[n].destinationPath);

								Log.d(TAG, "replace file to : " + desFile.getAbsolutePath());
								downloadingFile.renameTo(desFile);
							}

							initCheckTask.execute();
						}
					});

					downloadFileTask.execute(downloadTaskList);
				}

				Looper.loop();
			}
		}).start();

		final ImageView splash = findViewById(R.id.splash);
		final Animation fadein = new AlphaAnimation(0.0f, 1.0f);
		final Animation fadeout = new AlphaAnimation(1.0f, 0.0f);

		// Each animation starts the other when it ends, so the image pulses on a 4-second cycle
		// until the activity finishes.
		fadein.setDuration(2000);
		fadein.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				splash.startAnimation(fadeout);
			}
		});

		fadeout.setDuration(2000);
		fadeout.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				splash.startAnimation(fadein);
			}
		});

		// Starts fully visible and fades out first.
		splash.startAnimation(fadeout);

	}

	/**
	 * Final startup step: loads the config, builds the menu, then replaces the splash with
	 * MainScreen.
	 */
	public class InitCheckAsync extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// onPreExecute runs on the UI thread, so the config is loaded before doInBackground
			// starts.
			ConfigManager configManager = new ConfigManager(SplashScreen.this);
			configManager.InitConfig();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Builds the menu off the UI thread.
			MenuHelper.setMenu();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Records that startup completed at least once; this flag is set only on the normal
			// path.
			PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("initialized", true).commit();
			Intent mainIntent = new Intent(getBaseContext(), MainScreen.class);// MainScreen
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Finishing first takes the splash off the back stack, so Back from MainScreen does
			// not return here.
			finish();
			startActivity(mainIntent);

			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// On cancel MainScreen is still opened, but the initialized flag is not written.
			Intent mainIntent = new Intent(getBaseContext(), MainScreen.class);// MainScreen
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			finish();
			startActivity(mainIntent);
		}

	}
}
