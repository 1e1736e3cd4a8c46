/*
 * Lazily created singleton over the private "eulerian-prefs" SharedPreferences file. It stores the
 * advertising id, the install referrer and a first-use flag.
 */
package com.pelsanex.eulerian;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsanex.eulerian.network.EulerianApi;

public class EulerianPreferences {

    private final SharedPreferences sharedPreferences;
    private static EulerianPreferences instance;

    public static EulerianPreferences getInstance() {
        if(instance == null) {
            // EulerianApi must already hold a context when this first runs, because the
            // constructor reads it.
            instance = new EulerianPreferences();
        }
        return instance;
    }

    private EulerianPreferences() {
        this.sharedPreferences = EulerianApi.getInstance().getContext().getSharedPreferences("eulerian-prefs", Context.MODE_PRIVATE);
    }

    public void setAdvertisingId(String adid) {
        sharedPreferences.edit().putString("adid", adid).apply();
    }

    public String getAdvertisingId() {
        // Returns "unknown" until an id has been stored.
        return sharedPreferences.getString("adid", "unknown");
    }

    public void setInstallReferrer(String referrer) {
        sharedPreferences.edit().putString("referrer", referrer).apply();
    }

    public String getInstallReferrer() {
        // Returns "" when nothing is stored; each query builder embeds this value as it is.
        return sharedPreferences.getString("referrer", "");
    }

    /**
     * Returns true only on the first call ever and writes false right away, so a second call
     * returns false. apply() updates the in-memory value at once, even though the disk write
     * happens later.
     */
    public boolean isFirstUse() {
        boolean res = sharedPreferences.getBoolean("first_use", true);
        if(res) {
            sharedPreferences.edit().putBoolean("first_use", false).apply();
        }
        return res;
    }

}
