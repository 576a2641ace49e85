/*
 * Runs an auto-update flow for a game activity that loads its native library from the app's
 * private "lib" directory rather than from the system library path. Before creation, the installed
 * build info is compared with build info read from a downloaded APK. A higher Java code version
 * starts a full APK install through the system installer. A higher build number alone only
 * extracts the shared object from that APK, and only after checking that it carries the running
 * package's signatures. initFiles copies the library with retries and then refreshes build info
 * through initBuildInfo, which is the only place mExternalBuildInfo is assigned here.
 */
package com.game.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.meldalia.client.GameActivity;
import com.meldalia.client.GameHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Activity for Auto Update System
 */

public class GameActivityAUS extends GameActivity {
    private static final String TAG = "GameActivityAUS";
    /**
     * Keeps the installer from being launched more than once; set only when installNewApkVersion
     * goes on to copy the APK, and never cleared in this class.
     */
    private boolean mInstallNewVersionRequested = false;
    private static final String mSharedObjectFileName = "libgame.so";
    /**
     * Build info read from the downloaded APK and compared with the parent's mInstalledBuildInfo.
     */
    private Utilities.BuildInfo mExternalBuildInfo;

    @Override
    protected void onBeforeCallCreate() {
        super.onBeforeCallCreate();
        // The Java code version is checked first because a newer Java layer needs a full APK
        // install; a newer build number alone swaps just the native library. Example: installed
        // (3, 120) against downloaded (3, 125) extracts the .so, while against (4, 100) it
        // installs the APK.
        if (mInstalledBuildInfo.ANDROID_JAVA_CODE_VERSION < mExternalBuildInfo.ANDROID_JAVA_CODE_VERSION)
            installNewApkVersion();
        else if (mInstalledBuildInfo.BUILD_NUMBER < mExternalBuildInfo.BUILD_NUMBER)
            installNewSoVersion();
    }

    @Override
    public void loadLibraries()
    {
        String libs[] = getLibraries();
        for (String lib : libs) {
            try {
                // Loads by absolute path, so each entry must be a full file path as built by
                // getLibraries; failures are only logged, so a missing library shows up later
                // rather than here.
                System.load(lib);
            } catch (Throwable e) {
                Log.d(TAG, "Exception: " + e.toString());
            }
        }
    }

    @Override
    protected String getMainSharedObject() {
        String libs[] = getLibraries();
        // The last entry is taken as the main library; an empty list yields a placeholder name.
        return libs.length > 0 ?
                libs[libs.length - 1] : "libnotfound.so";
    }

    @Override
    protected String[] getLibraries() {
        String ret[] = super.getLibraries();
        // Only a single-library list from the parent is mapped into the private directory; any
        // other count returns an empty array, so loadLibraries loads nothing. Example: ["game"]
        // becomes "<private lib dir>/libgame.so".
        if (ret.length == 1) {
            String libsPath = getDir("lib", MODE_PRIVATE).getAbsolutePath() + "/";
            return new String[]{
                        libsPath + "lib" + ret[0] + ".so"
                };
        }

        return new String[] {};
    }

    @Override
    public boolean checkNewVersion()
    {
        Log.d(TAG, "checkNewVersion");

        String externalDirPath = Utilities.getExternalDirPath(this);
        String APKPath = Utilities.getDownloadedApkPath(this);

        Utilities.BuildInfo installedBuildInfo = Utilities.initBuildInfoFromExternalStorage(this, externalDirPath);
        Utilities.BuildInfo downloadedBuildInfo = Utilities.initBuildInfoFromZip(this, APKPath);

        // Reports no update only when neither field of the downloaded APK is greater; the
        // installed side here is read from external storage, not from mInstalledBuildInfo.
        if (installedBuildInfo.ANDROID_JAVA_CODE_VERSION >= downloadedBuildInfo.ANDROID_JAVA_CODE_VERSION &&
                installedBuildInfo.BUILD_NUMBER >= downloadedBuildInfo.BUILD_NUMBER)
            return false;

        Log.d(TAG, "New version available!");
        return true;
    }

    @Override
    public void installNewVersion()
    {
        Log.d(TAG, "installNewVersion");

        if (mInstallNewVersionRequested) {
            Log.d(TAG, "Installing new apk has already requested");
            return;
        }

        // This path only restarts; the install decision is made again in onBeforeCallCreate on the
        // next start.
        restartApplication();
    }

    private void installNewApkVersion()
    {
        Log.d(TAG, "install new apk");

        if (mInstallNewVersionRequested) {
            Log.d(TAG, "Installing new apk has already requested");
            return;
        }

        // Repeats the version comparison because this method is also reached from the initFiles
        // failure path, where the downloaded APK may not be newer in either field.
        if (mInstalledBuildInfo.ANDROID_JAVA_CODE_VERSION >= mExternalBuildInfo.ANDROID_JAVA_CODE_VERSION &&
                mInstalledBuildInfo.BUILD_NUMBER >= mExternalBuildInfo.BUILD_NUMBER) {
            Log.d(TAG, "Cannot install new apk: already has been installed new version.");
            return;
        }

        mInstallNewVersionRequested = true;

        String APKPath = Utilities.getDownloadedApkPath(this);
        installApk(new File(APKPath));
    }

    private void installNewSoVersion()
    {
        Log.d(TAG, "install new shared object");

        String APKPath = Utilities.getDownloadedApkPath(this);
        File apkFile = new File(APKPath);

        try {
            ZipFile zip = new ZipFile(apkFile);
            // Extraction is refused when the archive's signatures differ from those of the running
            // package, so an APK signed differently cannot replace the native library.
            if (!hasInstalledPackageSignature(APKPath)) {
                Log.w(TAG, "install new shared object: apk signature does not match installed package");
                Utilities.closeSilently(zip);
                return;
            }
            // With a non-null zip, a failed copy inside initFiles falls back to a full APK
            // install.
            initFiles(zip);
            Utilities.closeSilently(zip);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean hasInstalledPackageSignature(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Requires a parsed archive with at least one signature, the same package name and an
            // identical signature array in the same order; any exception counts as a mismatch.
            return archive != null && archive.signatures != null && archive.signatures.length > 0
                    && getPackageName().equals(archive.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            Log.d(TAG, "Signature check failed: " + e.toString());
            return false;
        }
    }

    @Override
    protected boolean initFiles(ZipFile zip) {
        if (!super.initFiles(zip))
            return false;

        boolean result = installLibrary(zip, mSharedObjectFileName,
                getDir("lib", MODE_PRIVATE).getAbsolutePath() + "/" + mSharedObjectFileName);
        if (!result) {
            // Deleting the external GameBuildInfo.json keeps the next version check from reading
            // build info for a library that was not copied.
            File externalBuildInfoFile = new File(mExternalDataDir + "/GameBuildInfo.json");
            if (externalBuildInfoFile.exists()) externalBuildInfoFile.delete();
            Toast.makeText(this, "Cannot copy internal files.\nPlease try again or reinstall app", Toast.LENGTH_SHORT).show();

            // A non-null zip means the library came from the downloaded APK, so a full APK install
            // is tried instead.
            if (zip != null) {
                installNewApkVersion();
                return false;
            }
            // if !zip then app is already installed new apk version and internal files must be re-installed from base.apk
        }

        // Reached on success and also on failure when zip is null, so build info is refreshed in
        // both cases.
        initBuildInfo();

        return true;
    }

    @Override
    protected void initBuildInfo() {
        Log.d(TAG, "init build info");
        super.initBuildInfo();
        // Re-reads whatever file is currently at the download path each time.
        mExternalBuildInfo = Utilities.initBuildInfoFromZip(this, Utilities.getDownloadedApkPath(this));
    }

    private boolean installLibrary(ZipFile zip, String libName, String dstPath) {
        Log.d(TAG, "installLibrary: src=" + libName + " dst=" + dstPath );

        File dstFile = new File(dstPath);

        // Copy shared object from apk file to internal files directory
        InputStream src = null;
        FileOutputStream dst = null;
        ZipEntry srcEntry = null;

        // Try to copy several times.
        final int installAttempts = 5;
        // Each pass deletes and recreates the destination first, so partial output from an earlier
        // pass never survives; at most five passes run before giving up.
        for (int i = 0; i < installAttempts; i++)
        {
            try {
                if (dstFile.exists() && !dstFile.delete()) {
                    Log.d(TAG, "installLibrary: cannot delete destination");
                    continue;
                }
                if (!dstFile.exists() && !dstFile.createNewFile()) {
                    Log.d(TAG, "installLibrary: cannot create destination");
                    continue;
                }
            } catch (IOException e) {
                Log.d(TAG, "installLibrary: IOException=" + e.toString());
                continue;
            }

            try
            {
                // Without a zip, the library is taken from the platform's extracted native library
                // directory. If it is not there, base.apk is opened and the pass ends, so the next
                // pass reads it through the zip branch; that switch uses up one of the five
                // attempts.
                if (zip == null){
                    ApplicationInfo ai = getApplicationInfo();
                    String soPath = ai.nativeLibraryDir + "/" + libName;
                    Log.d(TAG, "installLibrary: soPath=" + soPath);
                    File soFile = new File(soPath);

                    if (soFile.exists()) {
                        src = new FileInputStream(soFile);
                    } else {
                        String APK = getApplicationInfo().publicSourceDir;
                        Log.d(TAG, "installLibrary: so file not found. Try get it from base.apk=" + APK);
                        File apkFile = new File(APK);
                        if (!apkFile.exists()) {
                            Log.w(TAG, "installLibrary: base.apk not found");
                            continue;
                        }

                        zip = new ZipFile(apkFile);
                        // The library is extracted from base.apk on the next attempt
                        continue;
                    }
                }

                if (zip != null) {
                    // Try to extract the library for the exact ABI.
                    final String exactAbiPath = "lib";

                    String[] abis = supportedAbis();
                    Log.d(TAG, "Supported ABIs: " + Arrays.toString(abis));
                    // ABIs are tried in the device's preference order, and the first one with a
                    // matching entry wins, e.g. lib/arm64-v8a/libgame.so before
                    // lib/armeabi-v7a/libgame.so.
                    for (String abi : abis) {
                        String exactAbiFullPath = exactAbiPath + "/" + abi + "/" + libName;
                        srcEntry = zip.getEntry(exactAbiFullPath);
                        if (srcEntry != null) {
                            Log.d(TAG, "Selected ABI: " + abi);
                            break;
                        }
                    }

                    src = zip.getInputStream(srcEntry);
                }

                dst = new FileOutputStream(dstFile);
                long bytesCopied = Utilities.copy(src, dst);
                // Syncing flushes the data to disk before the byte count is compared with the file
                // length; a mismatch retries the whole pass.
                dst.getFD().sync();
                if (bytesCopied != dstFile.length()) {
                    Log.d(TAG, "installLibrary: File was not written entirely... Try again");
                    continue;
                }
            }
            catch (FileNotFoundException e) {
                Log.d(TAG, "installLibrary: " + e.toString() + "\nTry again");
                continue;
            }
            catch (Exception e) {
                Log.d(TAG, "installLibrary: " + e.toString() + "\nTry again");
                continue;
            }
            finally {
                // Streams are closed and reset on every pass so the next pass opens fresh handles;
                // the ZipFile itself stays open across passes.
                Utilities.closeSilently(src);
                Utilities.closeSilently(dst);

                src = null;
                srcEntry = null;
                dst = null;
            }

            // Change permissions to rwxr-xr-x
            Log.d(TAG, "installLibrary: Change permission to rwxr-xr-x");
            // Readable and executable by everyone, writable by the owner, which gives rwxr-xr-x.
            dstFile.setReadable(true, false);
            dstFile.setExecutable(true, false);
            dstFile.setWritable(true);

            return true;
        }

        Log.e(TAG, "FATAL! Couldn't install the library " + libName);

        return false;
    }

    private void installApk(File APKFile)
    {
        // The installer is handed a copy placed in the app's private files directory, not the
        // downloaded file itself.
        String installFilePath = getFilesDir() + "/install.apk";
        FileInputStream src = null;
        FileOutputStream dst = null;
        try {
            src = new FileInputStream(APKFile);

            File dstFile = new File(installFilePath);
            dstFile.createNewFile();
            // Opened without append, so an older install.apk is overwritten.
            dst = new FileOutputStream(dstFile, false);
            Utilities.copy(src, dst);
            dst.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
            // On a copy error the installer is not started, but mInstallNewVersionRequested stays
            // true for the rest of this instance.
            return;
        } finally {
            Utilities.closeSilently(src);
            Utilities.closeSilently(dst);
        }

        // Start activity to install APK
        startActivity(getApkInstallIntent(this, new File(installFilePath)));
    }

    private static Intent getApkInstallIntent(Context context, File file)
    {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // Above API 23 a FileProvider content URI with a read grant is used; the authority, app
        // short name plus ".update.provider", must match a provider the app declares.
        if (Build.VERSION.SDK_INT > 23) {
            Uri fileURI = FileProvider.getUriForFile(context, GameHelper.getAppShortName(context) + ".update.provider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(fileURI, "application/vnd.android.package-archive");
        } else {
            Uri fileUri = getApkUri(file);
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        }

        return intent;
    }

    private static Uri getApkUri(File file) {
        try {
            // chmod 644 makes the private copy readable by other processes so the installer can
            // open a plain file URI; the process is not awaited and errors are ignored.
            String[] command = {"chmod", "644", file.toString()};
            new ProcessBuilder(command).start();
        } catch (IOException e) {
        }
        return Uri.fromFile(file);
    }

    private String[] supportedAbis() {
        // SUPPORTED_ABIS is used on Lollipop and later; otherwise CPU_ABI is used, followed by
        // CPU_ABI2 when it is set.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP &&
                Build.SUPPORTED_ABIS.length > 0)
            return Build.SUPPORTED_ABIS;
        else if (Build.CPU_ABI2 != null && Build.CPU_ABI2.length() > 0)
            return new String[] {Build.CPU_ABI, Build.CPU_ABI2};

        return new String[] {Build.CPU_ABI};
    }
}
