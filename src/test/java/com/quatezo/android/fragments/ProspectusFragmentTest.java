/*
 * Robolectric tests of the catalog grid, opened in MainActivity with the "prospectus" start extra.
 * The first test lists two catalogs and taps the first, which downloads its pages and opens
 * CatalogActivity. It then taps the second, holds that download inside an EventBus handler, and
 * taps again to cancel it. The second test uses a higher-priority subscriber to delay the catalog
 * list, then posts a download progress event first and checks that no subscriber throws.
 * CountDownLatch fields coordinate the test thread with handlers that block.
 */
package com.quatezo.android.fragments;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quatezo.android.AppTestBase;
import com.quatezo.android.R;
import com.quatezo.android.activities.CatalogActivity;
import com.quatezo.android.activities.MainActivity;
import com.quatezo.android.adapters.CatalogsAdapter;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.Catalog;
import com.quatezo.android.models.pojos.Page;
import com.quatezo.android.tasks.GetCatalogTask;
import com.quatezo.android.tasks.GetCatalogsTask;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.SubscriberExceptionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nl.qbusict.cupboard.DatabaseCompartment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ProspectusFragmentTest extends AppTestBase {

    /**
     * Set by each test before tap is called.
     */
    private GridView grid;

    /** Holds the second catalog's download at its first step until the second tap. */
    public static class Pause {
        /**
         * The test counts this down after the cancelling tap; the 10 second timeout keeps a missed
         * count-down from hanging the run.
         */
        final CountDownLatch tapped = new CountDownLatch(1);

        public void onEvent(GetCatalogTask.CatalogLoadProgress progress) throws InterruptedException {
            // Blocking here stalls the thread that posted the progress, so only the second
            // catalog's download is held and the first runs freely.
            if (progress.getCatalog().label.equals("BIJOUX-ETE")) tapped.await(10, TimeUnit.SECONDS);
        }
    }

    /** Holds the catalog list back, as a slow network would, and keeps what subscribers throw. */
    public static class SlowList {
        /**
         * The test counts this down once its early progress event has been posted.
         */
        final CountDownLatch released = new CountDownLatch(1);
        final List<Throwable> thrown = new ArrayList<>();

        /**
         * Registered with priority 1, so this runs before default-priority subscribers and delays
         * their delivery of the list until released or timed out.
         */
        public void onEvent(GetCatalogsTask.CatalogsLoaded loaded) throws InterruptedException {
            released.await(10, TimeUnit.SECONDS);
        }

        /**
         * EventBus posts a SubscriberExceptionEvent when a subscriber throws; collecting them lets
         * the test assert that none occurred.
         */
        public void onEvent(SubscriberExceptionEvent e) {
            thrown.add(e.throwable);
        }
    }

    private void tap(int position) {
        // Builds the row view from the adapter and passes the position as both the position and
        // the id of the click.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    private static Intent opened() {
        // Consumes the recorded intent, so each call returns the next start after the previous
        // one.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CatalogActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void catalogsListThenATapDownloadsAndOpensATapDuringDownloadCancels() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        selectShop(1);
        MainActivity activity = start(MainActivity.class, new Intent().putExtra(MainActivity.EXTRA_START_FRAGMENT, "prospectus"));
        DatabaseCompartment dbc = cupboard().withDatabase(CupboardDBHelper.getConnection(activity));
        grid = (GridView) activity.findViewById(R.id.prospectus_grid);
        // The list arrives asynchronously; shop 1 is expected to have two catalogs.
        idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        CatalogsAdapter catalogs = (CatalogsAdapter) grid.getAdapter();
        assertEquals("Catalogues : 2", ((TextView) activity.findViewById(R.id.prospectus_count_text)).getText().toString());
        assertEquals("PROMO-PRINTEMPS", catalogs.getItem(0).label);

        tap(0);
        // The catalog opens only once its download ends, so the test idles until an activity start
        // is recorded.
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        long promoId = catalogs.getItem(0)._id;
        assertEquals(promoId, opened().getLongExtra(CatalogActivity.EXTRA_CATALOG_ID, -1));
        // The finished download has stored three pages for the first catalog.
        assertEquals(3, dbc.query(Page.class).withSelection("catalogId = ?", String.valueOf(promoId)).list().size());

        Pause pause = new Pause();
        EventBus.getDefault().register(pause);
        tap(1);
        // A non-null syncProgress means the second download has reported progress and is now
        // blocked inside Pause.
        idleUntil(() -> catalogs.getItem(1).syncProgress != null);
        ProgressBar bar = (ProgressBar) catalogs.getView(1, null, grid).findViewById(R.id.sync_progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(2, bar.getProgress());
        // A second tap on a catalog that is downloading cancels it; it must come while Pause still
        // holds the download.
        tap(1);
        // Released only after the cancel, so the held download resumes already cancelled.
        pause.tapped.countDown();
        Catalog bijoux = catalogs.getItem(1);
        // The cancel clears syncProgress on the tap itself, before the download thread finishes.
        assertNull(bijoux.syncProgress);
        // Waits until no CancelLoading subscriber remains, which the test uses as the sign that
        // the cancelled download has ended.
        idleUntil(() -> !EventBus.getDefault().hasSubscriberForEvent(GetCatalogTask.CancelLoading.class));
        assertEquals(View.GONE, catalogs.getView(1, null, grid).findViewById(R.id.sync_progress).getVisibility());
        // No pages may remain for the cancelled catalog, and no activity was opened for it.
        assertEquals(0, dbc.query(Page.class).withSelection("catalogId = ?", bijoux._id.toString()).list().size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // The first catalog is already downloaded, so it opens at once with no idling.
        tap(0);
        assertEquals(promoId, opened().getLongExtra(CatalogActivity.EXTRA_CATALOG_ID, -1));
        assertTrue(grid.isShown());
    }

    @Test
    public void aDownloadReportingBeforeTheListHasLoadedIsTaken() throws Exception {
        SlowList slow = new SlowList();
        // Priority 1 places SlowList ahead of default-priority subscribers of CatalogsLoaded.
        EventBus.getDefault().register(slow, 1);
        selectShop(1);
        MainActivity activity = start(MainActivity.class, new Intent().putExtra(MainActivity.EXTRA_START_FRAGMENT, "prospectus"));
        Catalog downloading = new Catalog();
        downloading._id = 1L;
        downloading.syncProgress = 40;
        // Progress for catalog id 1 arrives while the list is still held, so the screen has no
        // catalogs yet when handling it.
        EventBus.getDefault().post(new GetCatalogTask.CatalogLoadProgress(downloading));
        // An empty list means handling progress before the list existed threw nothing.
        assertEquals(new ArrayList<Throwable>(), slow.thrown);
        // Releases the list so the grid can fill with both catalogs.
        slow.released.countDown();
        grid = (GridView) activity.findViewById(R.id.prospectus_grid);
        idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
    }
}
