/*
 * Finds the app's data directory and the path of a downloaded update apk, and reads two build
 * version numbers from GameBuildInfo.json, either from a directory or from the assets of an apk.
 * Both readers hand their stream to readBuildInfo, which copies it into memory and parses the
 * JSON. A missing file, a missing apk entry or unparsable JSON is logged and gives a BuildInfo
 * with zeros instead of an exception, so callers can compare versions without handling errors.
 * closeSilently and copy are the stream helpers those readers use.
 */
package com.game.client;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipFile;

/**
 * Paths and build info shared by the auto update system.
 */
public class Utilities {
    private static final String TAG = "Utilities";
    /**
     * The same name is used directly inside a data directory and under "assets/" inside an apk.
     */
    private static final String BUILD_INFO_FILE = "GameBuildInfo.json";

    /**
     * Versions of a build; 0 when unknown.
     */
    public static class BuildInfo {
        public int ANDROID_JAVA_CODE_VERSION;
        public int BUILD_NUMBER;
    }

    /**
     * The data dir of GameActivity: app-specific external storage when mounted, else internal.
     */
    public static String getExternalDirPath(Context context) {
        // getExternalFilesDir can still return null while storage is mounted, so the null check
        // below falls through to internal storage as well.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File dir = context.getExternalFilesDir(null);
            if (dir != null)
                return dir.getAbsolutePath();
        }
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Where the engine's updater puts a downloaded apk.
     */
    public static String getDownloadedApkPath(Context context) {
        // Built on getExternalDirPath, so it moves to internal storage whenever that method does.
        return getExternalDirPath(context) + "/update.apk";
    }

    /**
     * Reads dir/GameBuildInfo.json. An IOException from opening or reading the file is logged at
     * debug level and gives zero versions.
     */
    public static BuildInfo initBuildInfoFromExternalStorage(Context context, String dir) {
        InputStream in = null;
        try {
            in = new FileInputStream(new File(dir, BUILD_INFO_FILE));
            return readBuildInfo(in);
        } catch (IOException e) {
            Log.d(TAG, "No build info in " + dir + ": " + e);
            return new BuildInfo();
        } finally {
            // in is still null if the FileInputStream constructor threw, and closeSilently accepts
            // null.
            closeSilently(in);
        }
    }

    /**
     * Catches every Exception, not just IOException, so a missing entry also gives zero versions:
     * getEntry returns null and getInputStream then throws. A path that is not a zip gives zeros
     * too.
     */
    public static BuildInfo initBuildInfoFromZip(Context context, String apkPath) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(apkPath);
            return readBuildInfo(zip.getInputStream(zip.getEntry("assets/" + BUILD_INFO_FILE)));
        } catch (Exception e) {
            Log.d(TAG, "No build info in " + apkPath + ": " + e);
            return new BuildInfo();
        } finally {
            // Closing the ZipFile also closes the entry stream that was opened from it.
            closeSilently(zip);
        }
    }

    /**
     * Read errors reach the caller as IOException, while JSON errors are swallowed and leave
     * zeros. optInt gives 0 for an absent key, so {"BUILD_NUMBER": 2} yields
     * ANDROID_JAVA_CODE_VERSION 0 and BUILD_NUMBER 2.
     */
    private static BuildInfo readBuildInfo(InputStream in) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        copy(in, text);
        BuildInfo info = new BuildInfo();
        try {
            JSONObject json = new JSONObject(text.toString("UTF-8"));
            info.ANDROID_JAVA_CODE_VERSION = json.optInt("ANDROID_JAVA_CODE_VERSION");
            info.BUILD_NUMBER = json.optInt("BUILD_NUMBER");
        } catch (Exception e) {
            Log.d(TAG, "Unreadable build info: " + e);
        }
        return info;
    }

    /**
     * Accepts null, and ignores an IOException thrown by close.
     */
    public static void closeSilently(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    /**
     * Neither stream is flushed or closed here, which stays the caller's job. A read may return
     * fewer than 8192 bytes, so the total counts what was actually read: a 20000-byte stream
     * returns 20000.
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
        }
        return total;
    }
}
