/*
 * Covers LaunchActivity's startup paths. On a fresh start it loads a splash page in a WebView,
 * syncs the shop list and then reveals the welcome buttons. When shops are already stored, the
 * buttons are visible at once. With a shop selected but no network, it shows the no-connection
 * error and still moves on to MainActivity. The database and Preferences are read back to check
 * what the sync left behind.
 */
package com.quatezo.android.activities;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import com.quatezo.android.AppTestBase;
import com.quatezo.android.R;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.Shop;
import com.quatezo.android.tasks.GetShopsListTask;
import com.quatezo.android.util.ErrorDialog;
import com.quatezo.android.util.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LaunchActivityTest extends AppTestBase {

    @Test
    public void freshStartShowsTheSplashSyncsTheShopsAndTheWelcomeButtonOpensTheShopChoice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LaunchActivity launch = start(LaunchActivity.class, new Intent());
        // The WebView and its first URL appear after start, so both are waited for before the URL
        // is read.
        idleUntil(() -> launch.findViewById(R.id.webview) != null
                && shadowOf((WebView) launch.findViewById(R.id.webview)).getLastLoadedUrl() != null);
        assertEquals("http://banners.retail-api.example/splash/printemps.html", shadowOf((WebView) launch.findViewById(R.id.webview)).getLastLoadedUrl());

        // The shortcut button shows once the sync has run; by then the splash layout is hidden.
        idleUntil(() -> shown(launch, R.id.shortcut_button));
        assertFalse(shown(launch, R.id.splash_layout));
        // The synced list holds three shops.
        assertEquals(3, cupboard().withDatabase(CupboardDBHelper.getConnection(app)).query(Shop.class).list().size());
        // After the completed sync, Preferences no longer asks for another shop sync.
        assertFalse(Preferences.from(app).shouldRunShopSync());

        launch.findViewById(R.id.shortcut_button).performClick();
        assertTrue(startNextActivity() instanceof SelectShopActivity);
    }

    @Test
    public void shopsAlreadyStoredMakeTheWelcomeButtonsUsableAtOnce() throws Exception {
        // The shop sync runs inline before the activity is built, so the shops are already stored
        // when create runs.
        new GetShopsListTask(RuntimeEnvironment.getApplication()).run();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, new Intent()).create().start().resume().get();
        assertEquals(View.VISIBLE, launch.findViewById(R.id.begin_button).getVisibility());
        assertEquals(View.VISIBLE, launch.findViewById(R.id.shortcut_button).getVisibility());
        launch.finish();
    }

    @Test
    public void withAShopSelectedItGoesOnToMainAndOfflineItSaysSo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        selectShop(2);
        // A null active network is how the shadow ConnectivityManager reports being offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        LaunchActivity launch = start(LaunchActivity.class, new Intent());
        // One idle pass lets the dialog fragment commit so it can be found by its class-name tag.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dialog = launch.getSupportFragmentManager().findFragmentByTag(ErrorDialog.class.getName());
        assertEquals(app.getString(R.string.error_noconnectiontext), dialog.getArguments().getString("message"));

        // The launch still finishes after the error and then starts MainActivity, since a shop is
        // selected.
        idleUntil(launch::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
