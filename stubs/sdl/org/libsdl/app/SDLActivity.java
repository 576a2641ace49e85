/*
 * Stand-in for SDL's Java activity (org.libsdl.app.SDLActivity), which no registry serves. It keeps
 * only what this project calls: the singleton and the loading of the native libraries. SDL's native
 * side (surface, input, audio, the engine's main) is not rebuilt.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    protected static SDLActivity mSingleton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        loadLibraries();
        // SDL starts the native main of this library here.
        Log.d(TAG, "main shared object: " + getMainSharedObject());
    }

    protected String[] getLibraries() {
        return new String[] { "main" };
    }

    public void loadLibraries() {
        for (String lib : getLibraries()) {
            try {
                System.loadLibrary(lib);
            } catch (Throwable e) {
                Log.d(TAG, "Cannot load " + lib + ": " + e);
            }
        }
    }

    protected String getMainSharedObject() {
        String[] libs = getLibraries();
        return getApplicationInfo().nativeLibraryDir + "/lib" + libs[libs.length - 1] + ".so";
    }
}
