/*
 * Static helpers for Android code. The connectivity and airplane-mode checks read a system service
 * or a global setting through the given Context. A URI's query is flattened into a map. View ids
 * come from one atomic counter shared by every caller, and a long Snackbar is shown only when a
 * view is given.
 */
package com.quatezo.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Utility {

    /**
     * Next id to hand out, shared by all callers of generateViewID; it starts at 1 and wraps back
     * to 1, so 0 is never returned.
     */
    private static final AtomicInteger nextViewId = new AtomicInteger(1);

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // With no active network the manager returns null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isAirplaneModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static Map<String, String> getQueryParameter(Uri uri) {
        Map<String, String> params = new HashMap<>();
        // A repeated name keeps one value, the first one, which is what Uri.getQueryParameter
        // returns.
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        return params;
    }

    /**
     * Same scheme as View.generateViewId: values stay below 0x00FFFFFF so they never clash with
     * ids aapt generates.
     */
    public static int generateViewID() {
        for (;;) {
            final int result = nextViewId.get();
            int newValue = result + 1;
            // Wraps after the top value: when result is 0x00FFFFFF, 1 is stored for the next call.
            if (newValue > 0x00FFFFFF) newValue = 1;
            // If another thread changed the counter first, the loop retries with the fresh value,
            // so concurrent callers never get the same id before a wrap.
            if (nextViewId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    public static void snackBarShow(View view, @StringRes int message) {
        if (view == null) return;
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }
}
