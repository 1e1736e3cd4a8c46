/*
 * Reuses CatalogActivityTest.openDownloaded to open the same three-page catalog and checks
 * CatalogPageAdapter's tap handling and its cursor use. Taps go straight to the adapter's
 * onPageTapped listener on the second page view. Hits and misses are told apart by whether a
 * ProductActivity intent was started.
 */
package com.quatezo.android.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.quatezo.android.AppTestBase;
import com.quatezo.android.R;
import com.quatezo.android.activities.CatalogActivity;
import com.quatezo.android.activities.CatalogActivityTest;
import com.quatezo.android.views.ViewPagerFixed;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CatalogPageAdapterTest extends AppTestBase {

    @Test
    public void aTapHitsTheZoneItFallsInWithRightPageZonesShiftedBack() throws Exception {
        CatalogActivity activity = CatalogActivityTest.openDownloaded(1, "PROMO-PRINTEMPS");
        ViewPagerFixed pager = (ViewPagerFixed) activity.findViewById(R.id.pager);
        // Two children must exist before the second page view can be read.
        idleUntil(() -> pager.getChildCount() > 1);
        CatalogPageAdapter adapter = (CatalogPageAdapter) pager.getAdapter();
        View secondPage = pager.getChildAt(1);

        // At 0.7 down, taps at 0.3 and 0.74 across land in the zones of products 1003 and 1004. A
        // tap at 0.5 across, or one at 0.3 down, hits no zone and starts nothing.
        adapter.onPageTapped.onPhotoTap(secondPage, 0.3f, 0.7f);
        assertEquals(1003, CatalogActivityTest.highlighted(shadowOf(activity).getNextStartedActivity()));
        adapter.onPageTapped.onPhotoTap(secondPage, 0.74f, 0.7f);
        assertEquals(1004, CatalogActivityTest.highlighted(shadowOf(activity).getNextStartedActivity()));
        adapter.onPageTapped.onPhotoTap(secondPage, 0.5f, 0.7f);
        adapter.onPageTapped.onPhotoTap(secondPage, 0.3f, 0.3f);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void eachPageClosesItsZoneAndProductQueries() throws Exception {
        ViewPagerFixed pager = (ViewPagerFixed) CatalogActivityTest.openDownloaded(1, "PROMO-PRINTEMPS").findViewById(R.id.pager);
        idleUntil(() -> pager.getChildCount() > 1);
        // Once the pages are built, no zone or product cursor attributed to the adapter may remain
        // open.
        assertFalse(cursorLeftOpenBy(CatalogPageAdapter.class));
    }
}
