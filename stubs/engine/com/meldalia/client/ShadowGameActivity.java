/*
 * Stand-in for the native engine (libgame.so) behind GameActivity's native methods: a Robolectric
 * shadow that keeps what the engine receives. The engine itself is not rebuilt.
 */
package com.meldalia.client;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(value = GameActivity.class, isInAndroidSdk = false)
public class ShadowGameActivity extends ShadowActivity {
    private static final String TAG = "Engine";

    /** The arguments of the last setDeviceConfiguration, in their order. */
    public static List<Object> deviceConfiguration;

    @Implementation
    protected static void setDeviceConfiguration(String os, String deviceModel, String uuid, int windowWidth, int windowHeight, float widthInches, float heightInches, String userAgent, long freeMemory) {
        deviceConfiguration = Arrays.asList(os, deviceModel, uuid, windowWidth, windowHeight, widthInches, heightInches, userAgent, freeMemory);
        Log.d(TAG, "setDeviceConfiguration: " + deviceConfiguration);
    }
}
