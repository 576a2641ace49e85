/*
 * Robolectric tests of GameActivity behavior, exercised through GameActivityAUS started by
 * GameLauncher. They check that bundled assets are copied into the data dir under new names once
 * per build, guarded by files_copied.flag, which holds the build info string. They also check the
 * device configuration handed to the engine, which ShadowGameActivity.deviceConfiguration captures
 * as a static list overwritten on each start. The rest covers window flags, the home intent, the
 * low-memory dialog, external browser intents and string lookup by name.
 */
package com.meldalia.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.game.client.GameActivityAUS;
import com.game.client.GameLauncher;
import com.game.client.Utilities;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * The test compares with equals, so one extra or missing flag fails it.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private final Context app = RuntimeEnvironment.getApplication();
    private final File data = new File(Utilities.getExternalDirPath(app));

    /**
     * The bundled source bytes, to compare against the copies in the data dir.
     */
    private byte[] asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Decodes with the platform default charset, which is enough for the ASCII contents compared
     * here.
     */
    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(data, path).toPath()));
    }

    @Test
    public void bundledFiles_copiedOnceABuild_againForAnotherBuild() throws Exception {
        GameLauncher.start();
        // Assets are copied under new names: bin/config.ini becomes bin/Settings.ini, and
        // bin/key.pem becomes bin/ca.pem.
        assertArrayEquals(asset("bin/config.ini"), Files.readAllBytes(new File(data, "bin/Settings.ini").toPath()));
        assertArrayEquals(asset("bin/key.pem"), Files.readAllBytes(new File(data, "bin/ca.pem").toPath()));
        assertArrayEquals(asset("resources/gShellEssential.res"), Files.readAllBytes(new File(data, "resources/gShellEssential.res").toPath()));
        assertEquals(GameBuildInfo.BUILD_INFO, read("files_copied.flag"));

        // While the flag matches the current build, a restart must not overwrite a local change.
        Files.write(new File(data, "bin/Settings.ini").toPath(), "changed".getBytes());
        GameLauncher.start();
        assertEquals("changed", read("bin/Settings.ini"));

        // A different flag content stands for another build, which forces a fresh copy over the
        // changed file.
        Files.write(new File(data, "files_copied.flag").toPath(), "another build".getBytes());
        GameLauncher.start();
        assertArrayEquals(asset("bin/config.ini"), Files.readAllBytes(new File(data, "bin/Settings.ini").toPath()));
        assertEquals(GameBuildInfo.BUILD_INFO, read("files_copied.flag"));
    }

    @Test
    public void bundledFiles_failedCopyWritesNoFlag() throws Exception {
        data.mkdirs();
        // A plain file named bin blocks creating the bin directory, so the bin copies fail. Other
        // files are still copied, but the flag is not written, so the copy is not marked done.
        new File(data, "bin").createNewFile(); // a file where the folder must go
        GameLauncher.start();
        assertFalse(new File(data, "files_copied.flag").exists());
        assertTrue(new File(data, "resources/gShellEssential.res").exists());
    }

    @Test
    public void start_handsDeviceConfigurationToEngine() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3221225472 bytes is 3 × 1024 × 1024 × 1024, and the expected value at index 8 is 3072,
        // that is total memory divided by 1024 × 1024.
        memory.totalMem = 3221225472L;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ShadowBuild.setManufacturer("Acme");
        // The model already starts with the manufacturer, and the expected name is not prefixed
        // again.
        ShadowBuild.setModel("Acme X1");
        GameActivityAUS activity = GameLauncher.start();

        List<Object> got = ShadowGameActivity.deviceConfiguration;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        assertEquals(Build.VERSION.RELEASE, got.get(0));
        assertEquals("Acme X1", got.get(1));
        String uuid = (String) got.get(2);
        // Expected as 40 lowercase hex characters.
        assertTrue(uuid.matches("[0-9a-f]{40}"));
        assertEquals(metrics.widthPixels, got.get(3));
        assertEquals(metrics.heightPixels, got.get(4));
        // Physical size in inches is pixels divided by dpi; for example, 1080 px at 440 dpi gives
        // about 2.45.
        assertEquals(metrics.widthPixels / metrics.xdpi, (Float) got.get(5), 0.001f);
        assertEquals(metrics.heightPixels / metrics.ydpi, (Float) got.get(6), 0.001f);
        assertEquals(new WebView(activity).getSettings().getUserAgentString(), got.get(7));
        assertEquals(3072L, got.get(8));

        // The model now lacks the manufacturer, and the expected name gets the manufacturer and a
        // space in front, giving the same name as before.
        ShadowBuild.setModel("X1");
        GameLauncher.start();
        assertEquals("Acme X1", ShadowGameActivity.deviceConfiguration.get(1));
        // The ID stays the same across starts because it is saved in the "default.settings"
        // preferences under "UUID".
        assertEquals(uuid, ShadowGameActivity.deviceConfiguration.get(2));
        assertEquals(uuid, app.getSharedPreferences("default.settings", 0).getString("UUID", null));
    }

    @Test
    public void start_keepsScreenOnAndImmersive_againOnFocus() throws Exception {
        GameActivityAUS activity = GameLauncher.start();
        View decor = activity.getWindow().getDecorView();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        // Clearing the flags and then gaining focus must restore the full immersive set.
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
    }

    @Test
    public void goHome_startsHomeScreen() throws Exception {
        GameActivityAUS activity = GameLauncher.start();
        // A static call, so it needs no activity reference. The flags must be exactly
        // FLAG_ACTIVITY_NEW_TASK.
        GameActivity.GoHome();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
    }

    @Test
    public void lowMemory_showsNoticeTitledWithTopTask_noneWithoutTask() throws Exception {
        GameActivityAUS activity = GameLauncher.start();
        // With no running task reported, no dialog is shown.
        activity.onLowMemory();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(activity, GameActivityAUS.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        activity.onLowMemory();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_memory_message), shadowOf(dialog).getMessage());
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle());
        // The dialog cannot be dismissed by cancel.
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void loadUrlExternalBrowser_opensViewIntent_fromActivityAndOverlay() throws Exception {
        GameActivityAUS activity = GameLauncher.start();
        activity.loadUrlExternalBrowser("https://example.com/a");
        ShadowGameWebView.webView.loadUrlExternalBrowser("https://example.com/b");
        // The overlay's intent is taken first because the shadow returns the most recently started
        // activity first.
        Intent fromOverlay = shadowOf(activity).getNextStartedActivity();
        Intent fromActivity = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fromActivity.getAction());
        assertEquals(Uri.parse("https://example.com/a"), fromActivity.getData());
        assertEquals(Intent.ACTION_VIEW, fromOverlay.getAction());
        assertEquals(Uri.parse("https://example.com/b"), fromOverlay.getData());
    }

    @Test
    public void getStringResourceByName_givesAppStringOrNull() throws Exception {
        GameActivityAUS activity = GameLauncher.start();
        assertEquals(activity.getString(R.string.no_memory_message), GameHelper.getStringResourceByName(activity, "no_memory_message"));
        // An unknown name gives null rather than an exception.
        assertNull(GameHelper.getStringResourceByName(activity, "no_such_string"));
    }
}
