/*
 * Prepares files before the SDL native engine starts, then sets up the device and window. onCreate
 * reads a flag file in the data directory and compares it with the build string. When they differ,
 * it copies three bundled assets and writes the flag only if all copies succeed. It then compares
 * the installed build info with the one packed in the apk and reinstalls it when the apk is newer,
 * before super.onCreate loads the libraries. Afterwards it passes device facts to native code,
 * creates the web overlay that is asked first on back presses, and keeps the screen awake in
 * immersive mode.
 */
package com.meldalia.client;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.zip.ZipFile;

import com.game.client.Utilities;

import org.libsdl.app.SDLActivity;

// Your class needs to extend SDLActivity
public class GameActivity extends SDLActivity
{
	private static String TAG = "GameActivity";
	/**
	 * Holds, inside the data directory, the build string of the last copy in which every asset
	 * succeeded.
	 */
	private static final String FILES_COPIED_FLAG_FILE = "files_copied.flag";
	private static final String APP_PREFERENCES = "GameSettings";

	/**
	 * Created in onCreate after super.onCreate, and consulted on each back press before the
	 * default handling.
	 */
	private GameWebView m_web_view_manager;

	// Data dir of the bundled files and of the installed build info; set by onCreate.
	protected String mExternalDataDir;
	protected Utilities.BuildInfo mInstalledBuildInfo;

	/**
	 * Implemented in the native library, so it can only be called once super.onCreate has loaded
	 * that library; memory is passed as the megabyte count from GameHelper.getAvailableMemory.
	 */
	private static native void setDeviceConfiguration(String os, String deviceModel, String uuid, int windowWidth, int windowHeight, float widthInches, float heightInches, String userAgent, long freeMemory);

	/**
	 * mSingleton is the SDL base class's instance and is null until one is created, in which case
	 * only a log line is written; the activity itself is not finished.
	 */
	public static final void GoHome() {
    	if (mSingleton == null) {
            Log.d(TAG, "main activity is null.");
    	} else {
    		Intent i = new Intent(Intent.ACTION_MAIN);
    		i.addCategory(Intent.CATEGORY_HOME);
    		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		mSingleton.startActivity(i);
    	}
    }
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "Started samplebrand " + GameBuildInfo.BUILD_INFO);
		
		// copy bundled files to storage before super.onCreate
		// Prefers app-specific external storage when it is mounted, else internal storage.
		String dataPath = Utilities.getExternalDirPath(this);
		mExternalDataDir = dataPath;

		// The contents of this file, compared with BUILD_INFO, decide whether the assets must be
		// copied again.
		File flagFile = new File(dataPath, FILES_COPIED_FLAG_FILE);

		try {
			String copiedInfo = null;
			{
				if (flagFile.exists()) {
					FileInputStream fstream = new FileInputStream(flagFile);
					BufferedReader br = new BufferedReader(new InputStreamReader(fstream));					
					StringBuilder sb = new StringBuilder();
					
					String strLine;
					boolean firstLine = true;
					// Joins lines with newlines only between them, so a flag written without a
					// trailing newline reads back exactly equal to BUILD_INFO.
					while ((strLine = br.readLine()) != null) {
						if (firstLine) {
							sb.append(strLine);
							firstLine = false;
						} else {
							sb.append("\n").append(strLine);
						}
					}
					copiedInfo = sb.toString();
					
					br.close();
					fstream.close();
				}
				
				// copiedInfo stays null when no flag exists, so equals returns false and the copy
				// runs on a first start; it also runs when the recorded build string differs.
				if (!GameBuildInfo.BUILD_INFO.equals(copiedInfo)) {
					// files of this build have not been copied yet
					Log.d(TAG, "First start. Copy files to external storage.");

					// every file is copied, even after an earlier one failed
					boolean copied = GameHelper.copyFile(this, "bin/config.ini", dataPath + "/bin/Settings.ini");
					// Keeping copyFile on the left of && is what makes this call run even when
					// copied is already false.
					copied = GameHelper.copyFile(this, "bin/key.pem", dataPath + "/bin/ca.pem") && copied;
					copied = GameHelper.copyFile(this, "resources/gShellEssential.res", dataPath + "/resources/gShellEssential.res") && copied;

					// A partial copy leaves no flag, so all three assets are copied again on the
					// next start.
					if (copied) {
						FileOutputStream fout = new FileOutputStream(flagFile);
						fout.write(GameBuildInfo.BUILD_INFO.getBytes());
						fout.close();
					} else {
						Log.d(TAG, "Cannot copy files");
					}
				}
			}
		} catch (Exception e) {
			// Any exception, from reading the flag or writing it, is logged and startup continues
			// without a flag.
			Log.d(TAG, "Cannot copy files, exception " + e);
		}

		// Order matters: the build info is checked and installed before super.onCreate hands
		// control to SDL.
		onBeforeCallCreate();
		super.onCreate(savedInstanceState);

		GameHelper.getAppShortName(this);
		
		// Runs after super.onCreate because setDeviceConfiguration is a native method of the
		// library loaded there.
		setupDeviceConfiguration();
		
		m_web_view_manager = new GameWebView(this);

		// do not go to sleep
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setImmersiveModeWindowFlags();
	}

	/**
	 * The sticky flag lets a swipe reveal the status and navigation bars briefly before they hide
	 * again; below KitKat no flags are set.
	 */
	private void setImmersiveModeWindowFlags() {
		// immersive sticky mode is available from KitKat on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_FULLSCREEN |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	/**
	 * Runs just before SDL loads the libraries. Installs the internal files on the first start and
	 * after a newer apk was installed.
	 */
	protected void onBeforeCallCreate() {
		// Must come first, since the comparison below reads mInstalledBuildInfo.
		initBuildInfo();
		// publicSourceDir is the installed apk's path, read as a zip to get the build info packed
		// inside it.
		Utilities.BuildInfo apkBuildInfo = Utilities.initBuildInfoFromZip(this, getApplicationInfo().publicSourceDir);
		// Newer means a higher Java code version, or an equal one with a higher build number; e.g.
		// installed 5/120 against apk 5/121 reinstalls, while 6/1 against 5/999 does not.
		if (mInstalledBuildInfo.ANDROID_JAVA_CODE_VERSION < apkBuildInfo.ANDROID_JAVA_CODE_VERSION ||
				(mInstalledBuildInfo.ANDROID_JAVA_CODE_VERSION == apkBuildInfo.ANDROID_JAVA_CODE_VERSION &&
				mInstalledBuildInfo.BUILD_NUMBER < apkBuildInfo.BUILD_NUMBER)) {
			// Passing null makes initFiles read from this app's own assets.
			initFiles(null);
		}
	}

	/**
	 * Installs the build info into mExternalDataDir from the zip's assets, or from the app's own
	 * apk when zip is null. Returns true on success.
	 */
	protected boolean initFiles(ZipFile zip) {
		InputStream in = null;
		FileOutputStream out = null;
		try {
			in = zip != null ? zip.getInputStream(zip.getEntry("assets/GameBuildInfo.json")) : getAssets().open("GameBuildInfo.json");
			// Overwrites any build info file installed earlier.
			out = new FileOutputStream(new File(mExternalDataDir, "GameBuildInfo.json"));
			Utilities.copy(in, out);
			return true;
		} catch (Exception e) {
			Log.d(TAG, "Cannot install build info, exception " + e);
			return false;
		} finally {
			// Both streams are closed on success and failure alike; either may still be null if
			// opening failed.
			Utilities.closeSilently(in);
			Utilities.closeSilently(out);
		}
	}

	protected void initBuildInfo() {
		// Reads GameBuildInfo.json from the data directory, the same file initFiles writes.
		mInstalledBuildInfo = Utilities.initBuildInfoFromExternalStorage(this, mExternalDataDir);
	}

	// The engine asks for updates; this activity has no updater.
	public boolean checkNewVersion() {
		return false;
	}

	public void installNewVersion() {
	}

	/**
	 * Schedules the app's launch and kills this process.
	 */
	protected void restartApplication() {
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		// FLAG_CANCEL_CURRENT replaces any earlier pending launch; FLAG_IMMUTABLE is required for
		// PendingIntents on recent Android versions.
		PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The alarm fires about 100 ms later, after killProcess below has ended this process, so
		// the app starts as a fresh process.
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pending);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	// Names of the shared libraries SDL loads before starting.
	@Override
	protected String[] getLibraries() {
		// Each name is loaded as a native library, so it must match the library file name without
		// the lib prefix and .so suffix.
		return new String[] { "game" };
	}

	@Override
	public void onLowMemory() {
		// Failures while building or showing the dialog are ignored, so super.onLowMemory is
		// reached either way.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.no_memory_message);
			// The title is the label of the app whose activity is on top of the running task.
			builder.setTitle(getTopActivityStackName());
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// Do nothing.
				}
			});
			// Back presses and outside touches do not dismiss it; only the OK button closes it.
			builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Exception e) {}
		super.onLowMemory();
	}

	/**
	 * Resolves the top task's package to its application label, or returns "(unknown)" when the
	 * package lookup fails.
	 */
	private String getTopActivityStackName() {
		ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		PackageManager packageManager = this.getPackageManager();
		List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
		String packageName = taskInfo.get(0).topActivity.getPackageName();
		ApplicationInfo info = null;
		try {
			info = packageManager.getApplicationInfo(packageName, 0);
		} catch (Exception e) {}
		return (String) (info != null ? packageManager.getApplicationLabel(info) : "(unknown)");
	}

	/**
	 * Gathers device facts through GameHelper and hands them to native code in one call: pixel
	 * width and height, then the same in inches.
	 */
	private void setupDeviceConfiguration() {
		String deviceModel = GameHelper.getDeviceName();
		String uuid = GameHelper.getUuid(this);
		String userAgent = GameHelper.getUserAgent(this);
		long freeMemory = GameHelper.getAvailableMemory(this);
		PointF screenInchSize = GameHelper.getDisplayInchSize(this);
		Point screenPixelSize = GameHelper.getDisplayPixelSize(this);
		setDeviceConfiguration(Build.VERSION.RELEASE, deviceModel, uuid, screenPixelSize.x, screenPixelSize.y, screenInchSize.x, screenInchSize.y, userAgent, freeMemory);
	}

	@Override
	public void onBackPressed() {
		// The overlay consumes the press when its page history can go back; otherwise the default
		// handling runs.
		if (!m_web_view_manager.processBackPress()) {
			super.onBackPressed();
		}
	}

	/**
	 * Hands the URL to whichever app handles ACTION_VIEW; startActivity throws if no app can
	 * handle it.
	 */
	public void loadUrlExternalBrowser (String url) {
		Log.d(TAG, "Opening url: " + url);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}

	// reapply immersive mode when the window regains focus
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			setImmersiveModeWindowFlags();
		}
	}
}
