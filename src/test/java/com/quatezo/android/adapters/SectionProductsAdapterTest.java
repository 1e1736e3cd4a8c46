/*
 * Checks how the products adapter orders and filters its list for five sort orders, and how it
 * treats a product with no price. Each test builds the adapter from Product objects made by
 * product(), switches the order with updateSortOrder and reads the result through labels().
 * labels() joins the one-letter labels in the adapter's current order, so an expected string such
 * as "AN" spells out that order.
 */
package com.quatezo.android.adapters;

import static org.junit.Assert.assertEquals;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.quatezo.android.R;
import com.quatezo.android.models.pojos.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SectionProductsAdapterTest {

    /**
     * Builds a product with the given price and offer fields. Price is passed as an int, so a test
     * that needs no price sets the field to null afterwards.
     */
    private static Product product(String label, int price, Integer redEuro, Integer redPercent, Integer ticketEuro, Integer ticketPercent) {
        Product p = new Product();
        p.label = label;
        p.price = price;
        p.reductionEuro = redEuro;
        p.reductionPercent = redPercent;
        p.ticketEuro = ticketEuro;
        p.ticketPercent = ticketPercent;
        return p;
    }

    private static String labels(SectionProductsAdapter adapter) {
        StringBuilder sb = new StringBuilder();
        // getAllProducts holds only the kept products after a filtering order, as order 1 giving
        // "AB" shows, so the string reflects the current list.
        for (Product p : adapter.getAllProducts()) sb.append(p.label);
        return sb.toString();
    }

    /**
     * Sorts two products, N with a null price and A at 189, held in a mutable ArrayList, and
     * returns their labels in the resulting order.
     */
    private static String sortedWithAProductWithoutPrice(int sortOrder) {
        Product noPrice = product("N", 0, null, null, null, null);
        // Set here because product() only takes an int price.
        noPrice.price = null;
        SectionProductsAdapter adapter = new SectionProductsAdapter(RuntimeEnvironment.getApplication(), new HashMap<>(),
                new ArrayList<>(Arrays.asList(noPrice, product("A", 189, null, null, null, null))), new SparseArray<>(), true);
        adapter.updateSortOrder(sortOrder);
        return labels(adapter);
    }

    @Test
    public void aPriceSortPutsAProductWithoutPriceLast() {
        // Order 4 sorts by ascending price and order 3 by descending price, yet N follows A in
        // both, so a missing price goes last whichever way prices run.
        assertEquals("AN", sortedWithAProductWithoutPrice(4));
        assertEquals("AN", sortedWithAProductWithoutPrice(3));
    }

    @Test
    public void theDefaultSortPutsAProductWithoutPriceLast() {
        // The default order also keeps the priced product ahead of the unpriced one.
        assertEquals("AN", sortedWithAProductWithoutPrice(0));
    }

    @Test
    public void aProductWithoutPriceIsListedWithoutPrice() {
        Product noPrice = product("N", 0, null, null, null, null);
        noPrice.price = null;
        // The id and image are filled so that price is the only missing field of this product.
        noPrice._id = 1L;
        noPrice.image = "1.jpg";
        View row = new SectionProductsAdapter(RuntimeEnvironment.getApplication(), new HashMap<>(),
                Arrays.asList(noPrice), new SparseArray<>(), false).getView(0, null, null);
        // A null price gives an empty price text, not a zero.
        assertEquals("", ((TextView) row.findViewById(R.id.price_euro_text)).getText().toString());
    }

    @Test
    public void theFiveOrdersSortOrFilterTheFullSet() {
        // A has a 300 euro reduction, B a 20 percent reduction, C a 60 ticket in euros and D a 25
        // percent ticket. F has both reductions at zero and E has no offer. Prices run from 159
        // for F to 899 for A.
        List<Product> products = new ArrayList<>(Arrays.asList(
                product("E", 189, null, null, null, null), product("C", 239, null, null, 60, null),
                product("A", 899, 300, null, null, null), product("F", 159, 0, 0, null, null),
                product("D", 285, null, null, null, 25), product("B", 549, null, 20, null, null)));
        SectionProductsAdapter adapter = new SectionProductsAdapter(RuntimeEnvironment.getApplication(),
                new HashMap<>(), products, new SparseArray<>(), true);

        adapter.updateSortOrder(0);
        // Order 0 keeps all six, with the reduction products A and B ahead of the ticket products
        // C and D, and F ahead of E.
        assertEquals("ABCDFE", labels(adapter));
        adapter.updateSortOrder(1);
        // Order 1 keeps only nonzero reductions, so F with its zero reductions is dropped.
        assertEquals("AB", labels(adapter));
        adapter.updateSortOrder(2);
        // Order 2 keeps the ticket offers C and D, starting again from all six products rather
        // than from the AB left by order 1.
        assertEquals("CD", labels(adapter));
        adapter.updateSortOrder(3);
        // Order 3 runs by price from 899 down to 159.
        assertEquals("ABDCEF", labels(adapter));
        adapter.updateSortOrder(4);
        // Order 4 is the reverse, from 159 up to 899.
        assertEquals("FECDBA", labels(adapter));
        // The earlier filters removed nothing for good: the adapter counts six again.
        assertEquals(6, adapter.getCount());
    }
}
