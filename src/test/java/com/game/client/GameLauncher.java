/*
 * The start: plays the host's part for the app's launcher activity, GameActivityAUS, under
 * Robolectric. Like Android's installer it puts a placeholder libgame.so in the app's native library
 * dir, then starts the activity and prints what the engine stand-in received and the files that the
 * start installed. Run it with: mvn -B test -Dtest=GameLauncher
 */
package com.game.client;

import android.content.pm.ApplicationInfo;

import com.meldalia.client.ShadowGameActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
    public static final byte[] LIBRARY = "placeholder libgame.so".getBytes();

    /** Installs the placeholder library as Android's installer would and starts the app. */
    public static GameActivityAUS start() throws IOException {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        File libDir = new File(info.dataDir, "native");
        libDir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(libDir, "libgame.so"))) {
            out.write(LIBRARY);
        }
        info.nativeLibraryDir = libDir.getAbsolutePath();
        return Robolectric.buildActivity(GameActivityAUS.class).setup().get();
    }

    @Test
    public void start_printsWhatTheEngineGotAndTheInstalledFiles() throws IOException {
        ShadowLog.stream = System.out;
        GameActivityAUS activity = start();
        System.out.println("Engine got setDeviceConfiguration " + ShadowGameActivity.deviceConfiguration);
        print(new File(Utilities.getExternalDirPath(activity)), "data folder");
        print(activity.getDir("lib", 0), "lib folder");
    }

    private static void print(File dir, String name) {
        System.out.println(name + " " + dir + ":");
        for (File file : dir.listFiles()) {
            if (file.isDirectory())
                print(file, name + "/" + file.getName());
            else
                System.out.println("  " + file.getName() + " (" + file.length() + " bytes)");
        }
    }
}
