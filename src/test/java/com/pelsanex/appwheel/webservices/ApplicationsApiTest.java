package com.pelsanex.appwheel.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quatezo.android.AppTestBase;
import com.quatezo.standin.StandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

public class ApplicationsApiTest extends AppTestBase {

    /**
     * One hour in milliseconds, 3,600,000.
     */
    private static final long HOUR = 60 * 60 * 1000;

    @Test
    public void listIsKeptOneHourThenFetchedAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long before = System.currentTimeMillis();
        assertEquals(4, ApplicationsApi.loadApplications(context).size());
        long expire = prefs.getLong("leclercl_apps_cache_expire", 0);
        // The expiry must be the load time plus an hour, bounded by the clock readings taken
        // before and after the call.
        assertTrue(expire >= before + HOUR && expire <= System.currentTimeMillis() + HOUR);

        // The pause makes a refetch visible, since a new expiry would then differ from the stored
        // one.
        Thread.sleep(5);
        assertEquals(4, ApplicationsApi.loadApplications(context).size());
        assertEquals(expire, prefs.getLong("leclercl_apps_cache_expire", 0));

        // the hour is over
        prefs.edit().putLong("leclercl_apps_cache_expire", System.currentTimeMillis() - 1).commit();
        before = System.currentTimeMillis();
        assertEquals(4, ApplicationsApi.loadApplications(context).size());
        assertTrue(prefs.getLong("leclercl_apps_cache_expire", 0) >= before + HOUR);

        // an answer cut off is not kept: the next load reads the server again
        prefs.edit().putLong("leclercl_apps_cache_expire", 0).commit();
        StandIn.cutOff(true);
        try {
            ApplicationsApi.loadApplications(context);
            fail();
        } catch (IOException expected) {
        }
        StandIn.cutOff(false);
        assertEquals(4, ApplicationsApi.loadApplications(context).size());
    }
}
