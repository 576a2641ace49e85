/*
 * Robolectric tests of the auto update path in GameActivityAUS. Each test starts the app through
 * GameLauncher.start, which puts a placeholder libgame.so into the native library dir. A first
 * start is expected to copy that library into the app's private "lib" dir and record build info in
 * the data dir. downloadApk and sign then prepare an update apk and package manager signatures
 * before a second start. The tests check that a newer build number with a matching signature swaps
 * the library, that another signature is refused, and that a newer Java code version copies the
 * apk to install.apk and starts the installer.
 */
package com.game.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Process;

import com.meldalia.client.ShadowGameActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameActivityAUSTest {
    /**
     * Used for both the archive's PackageInfo and the installed package record, so the signatures
     * in sign are compared for the same package.
     */
    private static final String PACKAGE = "com.meldalia.client";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same data directory the code under test uses, so GameBuildInfo.json is looked up where
     * it is written.
     */
    private final String data = Utilities.getExternalDirPath(app);
    /**
     * The library is expected to end up in the app-private "lib" dir, not in nativeLibraryDir.
     */
    private final File library = new File(app.getDir("lib", Context.MODE_PRIVATE), "libgame.so");

    /** Writes the engine's downloaded update apk: build info, and a library for each ABI. */
    private String downloadApk(int javaCodeVersion, int buildNumber, String... abis) throws Exception {
        // Writes to the exact path from getDownloadedApkPath, where the activity looks for an
        // update.
        String path = Utilities.getDownloadedApkPath(app);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path))) {
            zip.putNextEntry(new ZipEntry("assets/GameBuildInfo.json"));
            // For example, downloadApk(1, 2) writes {"ANDROID_JAVA_CODE_VERSION": 1,
            // "BUILD_NUMBER": 2}, which initBuildInfoFromZip reads back.
            zip.write(("{\"ANDROID_JAVA_CODE_VERSION\": " + javaCodeVersion + ", \"BUILD_NUMBER\": " + buildNumber + "}").getBytes());
            for (String abi : abis) {
                zip.putNextEntry(new ZipEntry("lib/" + abi + "/libgame.so"));
                // Each library's bytes are its ABI name, so reading the installed file shows which
                // ABI entry was chosen.
                zip.write(abi.getBytes());
            }
        }
        return path;
    }

    /**
     * Gives the archive at path the given signature and pins the installed package's signature to
     * "cafe", so only "cafe" makes the two match.
     */
    private void sign(String path, String archiveSignature) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = PACKAGE;
        archive.signatures = new Signature[] { new Signature(archiveSignature) };
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(path, archive);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).signatures = new Signature[] { new Signature("cafe") };
    }

    private Utilities.BuildInfo installed() {
        // The build info recorded in the data dir after a start, with zeros if none was written.
        return Utilities.initBuildInfoFromExternalStorage(app, data);
    }

    @Test
    public void launch_handsEngineTheDevice_installsBundledAndInternalFiles() throws Exception {
        GameLauncher.start();
        assertNotNull(ShadowGameActivity.deviceConfiguration);
        for (String file : new String[] { "bin/Settings.ini", "bin/ca.pem", "resources/gShellEssential.res", "files_copied.flag", "GameBuildInfo.json" })
            assertTrue(file, new File(data, file).exists());
        assertTrue(library.exists());
    }

    @Test
    public void firstStart_installsLibraryFromNativeDirAndLoadsItFromThere_once() throws Exception {
        GameActivityAUS activity = GameLauncher.start();
        assertArrayEquals(GameLauncher.LIBRARY, Files.readAllBytes(library.toPath()));
        // Build number 1 is the bundled build, since nothing has been downloaded yet.
        assertEquals(1, installed().BUILD_NUMBER);
        assertEquals(Arrays.asList(library.getAbsolutePath()), Arrays.asList(activity.getLibraries()));
        assertEquals(library.getAbsolutePath(), activity.getMainSharedObject());

        // The library is deleted and the app started again: with build info already recorded, the
        // copy is not repeated, so the file stays missing.
        library.delete();
        GameLauncher.start();
        assertFalse(library.exists());
    }

    @Test
    public void firstStart_withoutNativeLibrary_takesOwnApks_elseRemovesBuildInfoToRetry() throws Exception {
        // The cache dir holds no libgame.so. The first start must then leave no
        // GameBuildInfo.json, so that a later start tries the install again.
        app.getApplicationInfo().nativeLibraryDir = app.getCacheDir().getAbsolutePath();
        Robolectric.buildActivity(GameActivityAUS.class).setup();
        assertFalse(new File(data, "GameBuildInfo.json").exists());

        // With the native dir still empty, the library has to come from the apk at
        // publicSourceDir, using the entry for the first supported ABI.
        app.getApplicationInfo().publicSourceDir = downloadApk(1, 1, android.os.Build.SUPPORTED_ABIS[0]);
        Robolectric.buildActivity(GameActivityAUS.class).setup();
        assertEquals(1, installed().BUILD_NUMBER);
        assertArrayEquals(android.os.Build.SUPPORTED_ABIS[0].getBytes(), Files.readAllBytes(library.toPath()));
    }

    @Test
    public void newerBuild_signedLikeInstalled_installsApkLibraryForFirstSupportedAbi() throws Exception {
        GameLauncher.start();
        // The device prefers x86_64, but the apk has only armeabi-v7a and arm64-v8a. The expected
        // arm64-v8a is the first device ABI that the apk contains, taken in device order rather
        // than apk order.
        ShadowBuild.setSupportedAbis(new String[] { "x86_64", "arm64-v8a", "armeabi-v7a" });
        // Same Java code version (1) and newer build (2), so this is a library-only update.
        sign(downloadApk(1, 2, "armeabi-v7a", "arm64-v8a"), "cafe");
        GameLauncher.start();
        assertArrayEquals("arm64-v8a".getBytes(), Files.readAllBytes(library.toPath()));
        assertEquals(2, installed().BUILD_NUMBER);
    }

    @Test
    public void newerBuild_signedOtherwise_isRefused() throws Exception {
        GameLauncher.start();
        // "beef" differs from the installed "cafe", so the placeholder library and build 1 must
        // remain.
        sign(downloadApk(1, 2, android.os.Build.SUPPORTED_ABIS), "beef");
        GameLauncher.start();
        assertArrayEquals(GameLauncher.LIBRARY, Files.readAllBytes(library.toPath()));
        assertEquals(1, installed().BUILD_NUMBER);
    }

    @Test
    public void newerJavaCode_copiesApkAndStartsInstallerOnce() throws Exception {
        GameLauncher.start();
        // Java code version 2 is above the installed 1. That needs a full reinstall rather than a
        // library swap.
        String apk = downloadApk(2, 1);
        GameActivityAUS activity = GameLauncher.start();
        assertArrayEquals(Files.readAllBytes(new File(apk).toPath()), Files.readAllBytes(new File(app.getFilesDir(), "install.apk").toPath()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("samplebrand.update.provider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Once the installer has been started, installNewVersion neither kills the process nor
        // schedules a relaunch.
        activity.installNewVersion();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    @Test
    public void newerJavaCode_belowApi24_installerMayReadTheCopyButNotReplaceIt() throws Exception {
        GameLauncher.start();
        downloadApk(2, 1);
        Path copy = new File(app.getFilesDir(), "install.apk").toPath();
        // Pre-creates the copy as owner-only so the test can see the permissions change.
        Files.createFile(copy, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        // API 23 selects the file: URI branch instead of the content provider.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        GameActivityAUS activity = GameLauncher.start();
        assertEquals("file", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        // Waits up to 100 × 50 ms = 5 s, because the permission change may finish after start
        // returns.
        for (int i = 0; i < 100 && !Files.getPosixFilePermissions(copy).contains(PosixFilePermission.OTHERS_READ); i++)
            Thread.sleep(50);
        // Readable by others so an outside installer can open it, but not writable by them.
        assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(copy)));
    }

    @Test
    public void checkNewVersion_trueOnlyForNewerDownload() throws Exception {
        GameActivityAUS activity = GameLauncher.start();
        // No download yet, so false.
        assertFalse(activity.checkNewVersion());
        downloadApk(1, 1);
        // (1, 1) equals the installed build, so false.
        assertFalse(activity.checkNewVersion());
        downloadApk(1, 2);
        // (1, 2): a newer build number alone is enough.
        assertTrue(activity.checkNewVersion());
        downloadApk(2, 1);
        // (2, 1): a newer Java code version is enough even though the build number is equal.
        assertTrue(activity.checkNewVersion());
    }

    @Test
    public void installNewVersion_schedulesRelaunchAndKillsProcess() throws Exception {
        // No update is prepared, so installNewVersion is expected to schedule the relaunch and
        // kill the process.
        GameActivityAUS activity = GameLauncher.start();
        activity.installNewVersion();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(GameActivityAUS.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
