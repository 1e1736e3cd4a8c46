/*
 * Checks the shop list's text and distance filters against the shops that GetShopsListTask stores
 * in the Cupboard database. Each test builds a fresh adapter from every stored shop and applies
 * filterByQuery or filterByCoordinates, which return the number of shops kept. It then compares
 * the kept labels, which labels() prints in adapter order. A later filterByQuery with an empty
 * query brings the full list back, so the filters replace each other rather than stack.
 */
package com.quatezo.android.adapters;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.quatezo.android.AppTestBase;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.CityCoordinates;
import com.quatezo.android.models.pojos.Shop;
import com.quatezo.android.tasks.GetShopsListTask;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ShopsListAdapterTest extends AppTestBase {

    private static String labels(ShopsListAdapter adapter) {
        List<String> labels = new ArrayList<>();
        // Labels lose their shared "QUATEZO " prefix and are joined by commas, so two kept shops
        // read as "NANTES ATLANTIS,RENNES CESSON".
        for (int i = 0; i < adapter.getCount(); i++) labels.add(adapter.getItem(i).label.replace("QUATEZO ", ""));
        return String.join(",", labels);
    }

    /**
     * A point to filter around, in decimal degrees.
     */
    private static CityCoordinates city(double latitude, double longitude) {
        CityCoordinates c = new CityCoordinates();
        c.latitude = latitude;
        c.longitude = longitude;
        return c;
    }

    private ShopsListAdapter adapter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // run() is called directly and has to finish filling the database before the query on the
        // next line reads it.
        new GetShopsListTask(app).run();
        // The adapter starts from every Shop row in the database, unfiltered.
        return new ShopsListAdapter(app, cupboard().withDatabase(CupboardDBHelper.getConnection(app)).query(Shop.class).list());
    }

    @Test
    public void filtersByZipcodePrefixThenByEveryWordOfLabelAndCity() throws Exception {
        ShopsListAdapter adapter = adapter();
        // A number that begins a zipcode filters by zipcode prefix, so "44" keeps one shop.
        assertEquals(1, adapter.filterByQuery("44"));
        assertEquals("NANTES ATLANTIS", labels(adapter));
        // Each word of a text query must be found, case aside, in the label or the city: "rennes"
        // matches the label and "CESSON-sévigné" the city.
        assertEquals(1, adapter.filterByQuery("CESSON-sévigné rennes"));
        assertEquals("RENNES CESSON", labels(adapter));
        // A number no zipcode starts with is searched as text.
        assertEquals(0, adapter.filterByQuery("999"));
        // Both words found give the single shop whose id is 9999.
        assertEquals(1, adapter.filterByQuery("test shop"));
        assertEquals(Long.valueOf(9999), adapter.getItem(0)._id);
        // The empty query lifts the filter and returns the size of the full list.
        assertEquals(3, adapter.filterByQuery(""));
    }

    @Test
    public void filtersByCoordinatesKeepsShopsWithin50KmOfAnyPointNearestFirst() throws Exception {
        ShopsListAdapter adapter = adapter();
        // 14 km from Rennes Cesson, then next to Nantes Atlantis; Bordeaux is far from both.
        assertEquals(2, adapter.filterByCoordinates(Arrays.asList(city(48.0, -1.68), city(47.22, -1.63))));
        // Nearest first: Nantes sits by the second point and Rennes 14 km from the first, so
        // Nantes leads even though its point comes later.
        assertEquals("NANTES ATLANTIS,RENNES CESSON", labels(adapter));
        // With no points no shop is in range, so the count is zero rather than the full list.
        assertEquals(0, adapter.filterByCoordinates(Collections.<CityCoordinates>emptyList()));
        // An empty text query afterwards restores all three shops.
        assertEquals(3, adapter.filterByQuery(""));
    }
}
