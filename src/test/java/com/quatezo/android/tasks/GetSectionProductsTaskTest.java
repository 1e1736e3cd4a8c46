/*
 * Checks GetSectionProductsTask through the ProductsLoaded events it posts. For a section that
 * already has a product in the database, the event carries that product. For a section the server
 * answers with a 404, the event carries an empty list and the requested rayon id. The test
 * registers itself, so events holds the two results in run order.
 */
package com.quatezo.android.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.quatezo.android.AppTestBase;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.Product;

import de.greenrobot.event.EventBus;

import nl.qbusict.cupboard.CupboardFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class GetSectionProductsTaskTest extends AppTestBase {

    public final List<GetSectionProductsTask.ProductsLoaded> events = new ArrayList<>();

    public void onEvent(GetSectionProductsTask.ProductsLoaded event) {
        events.add(event);
    }

    @Test
    public void storedProductsComeFirstAndA404IsAnEmptySection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EventBus.getDefault().register(this);
        Product stored = new Product();
        stored._id = 9001L;
        stored.rayonId = 102L;
        // For rayon 102 the event holds only this stored row, so the size is 1 and the label is
        // this one.
        stored.label = "Stocké";
        CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(app)).put(stored);

        new GetSectionProductsTask(app, 1, 1, 102).run();
        assertEquals(1, events.get(0).getProducts().size());
        assertEquals("Stocké", events.get(0).getProducts().get(0).label);

        new GetSectionProductsTask(app, 1, 4, 401).run();
        assertEquals(401, events.get(1).getRayonId());
        assertEquals(0, events.get(1).getProducts().size());
        assertFalse(cursorLeftOpenBy(GetSectionProductsTask.class));
    }
}
