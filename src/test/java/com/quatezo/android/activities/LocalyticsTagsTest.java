/*
 * Checks that creating LaunchActivity tags an App Launch event. Only events added after the count
 * taken beforehand are searched, so events from earlier tests cannot satisfy the check.
 */
package com.quatezo.android.activities;

import static org.junit.Assert.assertTrue;

import com.localytics.android.Localytics;
import com.quatezo.android.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LocalyticsTagsTest extends AppTestBase {

    @Test
    public void launchIsTagged() {
        int before = Localytics.getEvents().size();
        Robolectric.buildActivity(LaunchActivity.class).create();
        assertTrue(Localytics.getEvents().subList(before, Localytics.getEvents().size()).stream().anyMatch(e -> e.name.equals("App Launch")));
    }
}
