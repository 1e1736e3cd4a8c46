/*
 * Drives GetCatalogTask for two catalogs first listed by GetCatalogsTask and records the
 * syncProgress of each CatalogLoadProgress event. The Steps subscriber posts a CancelLoading for a
 * chosen catalog id once a set number of steps has arrived, so one recorder covers a full
 * download, a cancelled one and a cut-off one. The runs share the database and the recorder, so
 * the step list is cleared and cancelAt reset between them.
 */
package com.quatezo.android.tasks;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.quatezo.android.AppTestBase;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.Catalog;
import com.quatezo.android.models.pojos.Page;
import com.quatezo.android.models.pojos.Product;
import com.quatezo.android.models.pojos.Zone;
import com.quatezo.standin.StandIn;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.DatabaseCompartment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GetCatalogTaskTest extends AppTestBase {

    /** Records each reported step; on the cancelAt-th it asks for the catalog cancelId to stop. */
    public static class Steps {
        /**
         * Progress values in arrival order; a null progress is kept as an entry, which is how the
         * cut-off run shows its last step.
         */
        public final List<Integer> steps = new ArrayList<>();
        /**
         * Number of recorded steps at which the cancel is posted; -1 turns it off, since the list
         * size is never -1.
         */
        int cancelAt = -1;
        long cancelId;

        public void onEventMainThread(GetCatalogTask.CatalogLoadProgress progress) {
            steps.add(progress.getCatalog().syncProgress);
            // The size is checked after the add, so a cancelAt of 1 fires on the first step and 2
            // on the second.
            if (steps.size() == cancelAt) EventBus.getDefault().post(new GetCatalogTask.CancelLoading(cancelId));
        }
    }

    @Test
    public void downloadReportsEachStepStoresThePagesAndStopsWhenCancelled() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DatabaseCompartment dbc = cupboard().withDatabase(CupboardDBHelper.getConnection(app));
        new GetCatalogsTask(app, 1, false).run();
        Catalog promo = dbc.query(Catalog.class).withSelection("label = ?", "PROMO-PRINTEMPS").get();
        Catalog bijoux = dbc.query(Catalog.class).withSelection("label = ?", "BIJOUX-ETE").get();
        Steps steps = new Steps();
        EventBus.getDefault().register(steps);
        // In the first run the cancel names bijoux while promo is downloading, so promo still goes
        // through all eight steps to 100.
        steps.cancelAt = 1;
        steps.cancelId = bijoux._id;

        new GetCatalogTask(app, promo._id).run();
        assertEquals("[2, 10, 25, 30, 33, 55, 78, 100]", steps.steps.toString());
        String id = promo._id.toString();
        assertEquals(3, dbc.query(Page.class).withSelection("catalogId = ?", id).list().size());
        assertEquals(4, dbc.query(Zone.class).withSelection("catalogId = ?", id).list().size());
        assertEquals(4, dbc.query(Product.class).withSelection("catalogId = ?", id).list().size());
        assertEquals(Integer.valueOf(100), dbc.get(Catalog.class, promo._id).syncProgress);

        steps.steps.clear();
        // Now the cancel names the running catalog on its second step: loading stops after 10 and
        // no page of bijoux is stored.
        steps.cancelAt = 2;
        new GetCatalogTask(app, bijoux._id).run();
        assertEquals("[2, 10]", steps.steps.toString());
        assertEquals(0, dbc.query(Page.class).withSelection("catalogId = ?", bijoux._id.toString()).list().size());

        // a download cut off leaves the catalog as not downloaded
        steps.steps.clear();
        steps.cancelAt = -1;
        StandIn.cutOff(true);
        new GetCatalogTask(app, bijoux._id).run();
        assertEquals("[2, 10, null]", steps.steps.toString());
        assertNull(dbc.get(Catalog.class, bijoux._id).syncProgress);
    }
}
