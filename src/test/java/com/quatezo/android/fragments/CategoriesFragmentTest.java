/*
 * Walks the catalogue from categories to sections to products and on to a product page. It also
 * checks that the product screens survive a rebuild from saved state, and that an empty section
 * shows its empty state. Screens load in the background, so each step waits for its view with
 * await before clicking it, and settle() runs posted main-looper work after a spinner change.
 */
package com.quatezo.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quatezo.android.AppTestBase;
import com.quatezo.android.R;
import com.quatezo.android.activities.MainActivity;
import com.quatezo.android.activities.ProductActivity;
import com.quatezo.android.adapters.SectionProductsAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class CategoriesFragmentTest extends AppTestBase {

    /**
     * Advances the main looper by one second so that work posted after a spinner selection runs
     * before counts are read.
     */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aCategoryOpensItsSectionsAndASectionItsProducts() throws Exception {
        MainActivity main = openMain(MainActivity.EXTRA_START_FRAGMENT, "promos");
        GridView categories = await(main, R.id.categories_grid);
        assertEquals(4, categories.getAdapter().getCount());
        categories.performItemClick(categories.getAdapter().getView(0, null, categories), 0, 0);
        ListView sections = await(main, R.id.sections_list);
        assertEquals(2, sections.getAdapter().getCount());
        sections.performItemClick(null, 0, 0);
        GridView grid = await(main, R.id.products_grid);
        SectionProductsAdapter products = (SectionProductsAdapter) grid.getAdapter();
        assertEquals(2, products.getCount());
        // The default order shows product 1001 first.
        assertEquals(1001L, (long) products.getItem(0)._id);

        Spinner order = main.findViewById(R.id.order_spinner);
        // Order 2 keeps only ticket offers, which leaves product 1002 alone.
        order.setSelection(2);
        settle();
        assertEquals(1, products.getCount());
        assertEquals(1002L, (long) products.getItem(0)._id);

        shadowOf(main).clickMenuItem(R.id.menu_list);
        assertTrue(main.findViewById(R.id.products_list).isShown());

        // Position 0 of the filtered grid is 1002. The product page receives only the filtered
        // products, hence the title "Produit 1 / 1".
        grid.performItemClick(null, 0, 0);
        ProductActivity page = (ProductActivity) startNextActivity();
        ViewPager pager = page.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Produit 1 / 1", page.getTitle().toString());
        assertEquals("Du 01/03 au 31/03 *", ((TextView) await(page, R.id.validity_text)).getText().toString());
        // Product 1002 carries a 60 ticket and no reduction, so only the ticket badge shows.
        assertTrue(shown(page, R.id.ticket_badge));
        assertEquals("60", ((TextView) page.findViewById(R.id.ticket_cent_text)).getText().toString());
        assertFalse(shown(page, R.id.reduction_badge));
    }

    @Test
    public void productsAndSectionsComeBackWhenTheScreenIsRebuilt() throws Exception {
        // Starts on the rayon screen with univers_id 1 rather than on the categories grid.
        MainActivity main = Screens.open(1, MainActivity.EXTRA_START_FRAGMENT, "rayon", "univers_id", "1");
        ListView sections = await(main, R.id.sections_list);
        sections.performItemClick(null, 0, 0);
        await(main, R.id.products_grid);

        // The system ends the app in the background, then rebuilds the screen from its saved state.
        Bundle state = new Bundle();
        // Pausing and stopping before saving follows the order Android uses when it sends an app
        // to the background.
        Screens.controller.pause().stop().saveInstanceState(state);
        // A new MainActivity with the same intent is built from that state, as when the system
        // recreates the screen after ending the process.
        ActivityController<MainActivity> rebuilt = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(state);
        await(rebuilt.get(), R.id.products_grid);
        // The restored screen still has both sections in its pager.
        assertEquals(2, ((ViewPager) rebuilt.get().findViewById(R.id.sections_pager)).getAdapter().getCount());
        // Back from the products returns to the sections list of the restored screen.
        rebuilt.get().onBackPressed();
        sections = await(rebuilt.get(), R.id.sections_list);
        sections.performItemClick(null, 0, 0);
        await(rebuilt.get(), R.id.products_grid);
        // A second recreation of the rebuilt screen must not fail either; nothing is checked after
        // it.
        rebuilt.recreate();
    }

    @Test
    public void anEmptySectionShowsItsEmptyState() throws Exception {
        // univers_id 4 leads to a section without products.
        MainActivity main = openMain(MainActivity.EXTRA_START_FRAGMENT, "rayon", "univers_id", "4");
        ListView sections = await(main, R.id.sections_list);
        sections.performItemClick(null, 0, 0);
        await(main, R.id.empty_text);
        // The grid keeps an adapter, with zero products, rather than none.
        assertEquals(0, ((GridView) main.findViewById(R.id.products_grid)).getAdapter().getCount());
    }
}
