/*
 * Static helpers used by the activity and the web overlay. They copy an asset to a file, read
 * display, memory and device facts, build a persistent device ID, read the default user agent, and
 * look up string resources and manifest metadata. None keeps state except getUuid, which stores
 * its result in shared preferences so that later calls return the same value.
 */
package com.meldalia.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Formatter;
import java.util.UUID;

public class GameHelper {

	/**
	 * Copies one asset to copyPath, creating parent folders and truncating any existing file;
	 * returns false on an IOException, with the streams still closed.
	 */
	public static boolean copyFile(Context context, String assetName, String copyPath) {
		InputStream in = null;
		OutputStream out = null;
		boolean success = true;
		try {
			in = context.getAssets().open(assetName);
			File copyFile = new File(copyPath);
			// The result of mkdirs is not checked; a folder that cannot be created surfaces as an
			// IOException from createNewFile.
			new File(copyFile.getParent()).mkdirs();
			copyFile.createNewFile();
			out = new FileOutputStream(copyFile, false);
			byte[] buffer = new byte[1024];
			int read;
			// Reads up to 1024 bytes per pass; -1 at end of stream ends the loop.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);// write
			}
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return success;
	}

	public static Point getDisplayPixelSize(Activity activity) {
		Point point = new Point();
		final Display display = activity.getWindowManager().getDefaultDisplay();
		// getSize is used from API 13 on; older versions fall back to the deprecated width and
		// height getters.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(point);
		} else {
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		return point;
	}

	public static PointF getDisplayInchSize(Activity activity) {
		PointF screenSizeInInches = new PointF();
		final Display display = activity.getWindowManager().getDefaultDisplay();
		final DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		Point pixelSize = getDisplayPixelSize(activity);
		// Inches are pixels divided by dots per inch, e.g. 1080 px at 420 dpi gives about 2.57
		// inches.
		screenSizeInInches.x = pixelSize.x/metrics.xdpi;
		screenSizeInInches.y = pixelSize.y/metrics.ydpi;
		return screenSizeInInches;
	}

	public static long getAvailableMemory(Context context) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// Total memory in bytes, converted to whole megabytes by integer division, e.g. 3221225472
		// becomes 3072.
		return (mi.totalMem / 1048576L);    // (1048576 = 1024 * 1024)
	}

	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the maker when the model string already begins with it.
		if (model.startsWith(manufacturer)) {
			return model;
		} else {
			return manufacturer + " " + model;
		}
	}

	/**
	 * Returns the stored ID when present. Otherwise it takes the Android ID, or a random UUID when
	 * that is null or the listed value, hashes it with SHA-1 into 40 hex characters, and stores
	 * the result.
	 */
	public static String getUuid(Context context) {
		SharedPreferences settings = context.getSharedPreferences("default.settings", 0);
		String uuid = settings.getString("UUID", null);
		if (uuid == null) {
            uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (uuid == null || uuid.equals("9774d56d682e549c")) { // this fixed ID is treated as missing
				uuid = UUID.randomUUID().toString();
			}
            try {
				MessageDigest md = MessageDigest.getInstance("SHA-1");
	            byte[] bytes = md.digest(uuid.getBytes());
	            uuid = byteArray2Hex(bytes);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("UUID", uuid);
				// commit writes synchronously, so the ID is persisted before the method returns.
				editor.commit();
            } catch (Exception e) {
            	// fall back to the unhashed ID
            }
        }
		return uuid;
	}

	/**
	 * Two lowercase hex digits per byte, negative bytes included, so a 20-byte SHA-1 digest yields
	 * 40 characters.
	 */
	private static String byteArray2Hex(final byte[] hash) {
		Formatter formatter = new Formatter();
		for (byte b : hash) {
			formatter.format("%02x", b);
		}
        return formatter.toString();
	}

	public static String getUserAgent(Context context) {
		// A throwaway WebView is built only to read the default user agent; WebView creation needs
		// the UI thread.
		WebView wv = new WebView(context);
		WebSettings ws = wv.getSettings();
		return ws.getUserAgentString();
	}

	@SuppressWarnings("unused")
	public static String getStringResourceByName(Context context, String name) {
		String packageName = context.getPackageName();
		int resId = context.getResources().getIdentifier(name, "string", packageName);
		// getIdentifier returns 0 when no string resource has that name, which maps to null.
		if (resId == 0) {
			return null;
		} else {
			return context.getResources().getString(resId);
		}
	}

	public static String getAppShortName(Context context) {
		String packageName = context.getPackageName();
		String appName = null;
		try {
			// A missing metaData bundle throws here and, like a missing key, ends as "undefined".
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			appName = ai.metaData.getString("app_short_name");
		} catch (Exception e) {
			appName = null;
		}
		if (appName == null) {
			appName = "undefined";
		}
		return appName;
	}
}
