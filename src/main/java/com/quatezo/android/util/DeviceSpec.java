/*
 * Device facts for the app: a stable identifier, and whether the screen is high density.
 */
package com.quatezo.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.UUID;

public class DeviceSpec {

    /**
     * ANDROID_ID, or when the device has none a random UUID stored once and reused afterwards.
     */
    public static String getDeviceId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId != null) return deviceId;

        // As a fallback, the first call stores a random UUID under "device_uuid" and later calls
        // read it back.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        deviceId = prefs.getString("device_uuid", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // apply writes to disk in the background, but the value is already in the in-memory
            // preferences for the next read.
            prefs.edit().putString("device_uuid", deviceId).apply();
        }
        return deviceId;
    }

    public static boolean hasHighResScreen(Context context) {
        // DENSITY_XHIGH is 320 dpi, so xhdpi and denser screens count as high resolution.
        return context.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH;
    }
}
