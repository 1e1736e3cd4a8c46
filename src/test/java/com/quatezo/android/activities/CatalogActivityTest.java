/*
 * Robolectric tests for the catalog viewer. openDownloaded runs the catalog download tasks inline,
 * looks up the stored catalog by its label and starts CatalogActivity on that row's id.
 * highlighted reads back which product a started ProductActivity intent points at. Both helpers
 * are public static, so CatalogPageAdapterTest reuses them. One test taps a page zone and expects
 * a product to open; the other expects a catalog carrying a link to show a WebView in place of the
 * pager.
 */
package com.quatezo.android.activities;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.quatezo.android.AppTestBase;
import com.quatezo.android.R;
import com.quatezo.android.adapters.CatalogPageAdapter;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.Catalog;
import com.quatezo.android.models.pojos.Product;
import com.quatezo.android.tasks.GetCatalogTask;
import com.quatezo.android.tasks.GetCatalogsTask;
import com.quatezo.android.views.ViewPagerFixed;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CatalogActivityTest extends AppTestBase {

    /** The catalog as ProspectusFragment opens it once downloaded by the app's tasks. */
    public static CatalogActivity openDownloaded(long shopId, String label) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        selectShop(shopId);
        // GetCatalogsTask runs synchronously through run(), so its rows are stored before the
        // label query below. A label with no matching row leaves catalog null, and the test fails
        // on catalog._id.
        new GetCatalogsTask(app, shopId, false).run();
        Catalog catalog = cupboard().withDatabase(CupboardDBHelper.getConnection(app)).query(Catalog.class).withSelection("label = ?", label).get();
        // The selected catalog's own content is fetched before the activity starts, so
        // CatalogActivity opens on data that was already downloaded.
        new GetCatalogTask(app, catalog._id).run();
        return start(CatalogActivity.class, new Intent(app, CatalogActivity.class).putExtra(CatalogActivity.EXTRA_CATALOG_ID, catalog._id));
    }

    /** The product a ProductActivity intent highlights. */
    public static long highlighted(Intent intent) {
        assertEquals(ProductActivity.class.getName(), intent.getComponent().getClassName());
        List<Product> products = intent.getParcelableArrayListExtra("products");
        // The intent carries the whole product list plus an index into it. When product_highlight
        // is absent, the default of -1 makes get throw, so the test fails instead of returning a
        // wrong id.
        return products.get(intent.getIntExtra("product_highlight", -1))._id;
    }

    @Test
    public void pagesShowAndATapOnAZoneOpensItsProduct() throws Exception {
        CatalogActivity activity = openDownloaded(1, "PROMO-PRINTEMPS");
        ViewPagerFixed pager = (ViewPagerFixed) activity.findViewById(R.id.pager);
        // This catalog has three pages. Page views exist only after the pager lays out, which is
        // why the next line waits for a child.
        assertEquals(3, pager.getAdapter().getCount());
        idleUntil(() -> pager.getChildCount() > 0);
        assertTrue(pager.isShown());
        // Opening the catalog clears isUnread on its stored row.
        assertFalse(cupboard().withDatabase(CupboardDBHelper.getConnection(activity)).query(Catalog.class)
                .withSelection("label = ?", "PROMO-PRINTEMPS").get().isUnread);

        ((CatalogPageAdapter) pager.getAdapter()).onPageTapped.onPhotoTap(pager.getChildAt(0), 0.2f, 0.3f);
        // A tap at 0.2 across and 0.3 down the first page falls in the zone linked to product
        // 1001.
        assertEquals(1001, highlighted(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void aCatalogWithALinkOpensInTheWebView() throws Exception {
        // Shop 3's catalog carries a link, so the WebView is shown, the pager is gone and the link
        // is what gets loaded.
        CatalogActivity activity = openDownloaded(3, "VINS-AUTOMNE");
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pager).getVisibility());
        assertEquals("http://links.retailer.example/catalogues/foire-aux-vins", shadowOf(webView).getLastLoadedUrl());
    }
}
