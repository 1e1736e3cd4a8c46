/*
 * Robolectric test of product search from the MainActivity toolbar. It first puts quantity 3 of
 * product 1004 on the shopping list, then opens search. It checks the empty-result view, then a
 * query with one result that shows that quantity. Finally it opens the product and raises the
 * quantity by one.
 */
package com.quatezo.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.quatezo.android.AppTestBase;
import com.quatezo.android.R;
import com.quatezo.android.activities.MainActivity;
import com.quatezo.android.activities.ProductActivity;
import com.quatezo.android.tasks.ModifyShoppingListTask;
import com.quatezo.android.util.DeviceSpec;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SearchFragmentTest extends AppTestBase {

    @Test
    public void aQueryListsItsProductsWithTheirListQuantities() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = openMain(MainActivity.EXTRA_START_FRAGMENT, "promos");
        // run() executes on the test thread, so the list entry exists before any search result is
        // built.
        new ModifyShoppingListTask(app, 1, DeviceSpec.getDeviceId(app), 1004, 3).run();
        await(main, R.id.categories_grid);
        shadowOf(main).clickMenuItem(R.id.menu_item_search);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The search action view and the results list appear only after the menu click is
        // processed, so all three are awaited.
        idleUntil(() -> toolbar.getMenu().findItem(R.id.menu_item_search) != null
                && toolbar.getMenu().findItem(R.id.menu_item_search).getActionView() instanceof SearchView
                && main.findViewById(R.id.results_list) != null);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_item_search).getActionView();

        // Passing true submits the query rather than only filling the box.
        search.setQuery("introuvable", true);
        await(main, R.id.no_result_view);

        search.setQuery("shampooing", true);
        ListView results = await(main, R.id.results_list);
        assertEquals(1, results.getAdapter().getCount());
        TextView count = results.getAdapter().getView(0, null, results).findViewById(R.id.shopcount_text);
        // The row shows the quantity already on the shopping list, 3 from the task above.
        assertEquals("3", count.getText().toString());

        results.performItemClick(null, 0, 0);
        ProductActivity page = (ProductActivity) startNextActivity();
        assertEquals("SHAMPOOING DOUX", ((TextView) await(page, R.id.label_text)).getText().toString());
        page.findViewById(R.id.plus_button).performClick();
        // The plus press updates the count asynchronously, from 3 to 4.
        idleUntil(() -> "4".equals(((TextView) page.findViewById(R.id.shopcount_text)).getText().toString()));
    }
}
