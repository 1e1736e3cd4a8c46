/*
 * Checks how GetCatalogsTask reconciles stored catalogs with the server list over four runs.
 * Catalogs are matched by label and keep their id, a changed md5 resets a catalog's download and
 * unread state, and catalogs missing from a later list are removed together with their pages and
 * zones. A Counts subscriber records each unread count posted through ContentCountChanged, and the
 * last assertion checks that sequence, so the order of the runs matters.
 */
package com.quatezo.android.tasks;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quatezo.android.AppTestBase;
import com.quatezo.android.activities.MainActivity;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.Catalog;
import com.quatezo.android.models.pojos.Page;
import com.quatezo.android.models.pojos.Product;
import com.quatezo.android.models.pojos.Zone;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.DatabaseCompartment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GetCatalogsTaskTest extends AppTestBase {

    /**
     * Collects every ContentCountChanged count in arrival order.
     */
    public static class Counts {
        public final List<Integer> unread = new ArrayList<>();

        public void onEvent(MainActivity.Events.ContentCountChanged event) {
            unread.add(event.getNewCount());
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private final DatabaseCompartment dbc = cupboard().withDatabase(CupboardDBHelper.getConnection(app));

    /**
     * Looks a catalog up by label; it returns null when no row matches, which the removal check
     * relies on.
     */
    private Catalog catalog(String label) {
        return dbc.query(Catalog.class).withSelection("label = ?", label).get();
    }

    /**
     * Counts the rows of one entity tied to a catalog through its catalogId column.
     */
    private int rows(Class<?> entity, Catalog catalog) {
        return dbc.query(entity).withSelection("catalogId = ?", catalog._id.toString()).list().size();
    }

    @Test
    public void catalogsMatchByLabelAnMd5ChangeResetsOneAndAbsentOnesLeave() throws Exception {
        Counts counts = new Counts();
        EventBus.getDefault().register(counts);
        new GetCatalogsTask(app, 1, false).run();
        Catalog promo = catalog("PROMO-PRINTEMPS");
        Catalog bijoux = catalog("BIJOUX-ETE");
        assertTrue(promo.isUnread && bijoux.isUnread);
        new GetCatalogTask(app, promo._id).run();
        new GetCatalogTask(app, bijoux._id).run();
        promo = catalog("PROMO-PRINTEMPS");
        String md5 = promo.md5;
        // An older md5 on promo alone lets the next list run treat only promo as changed. Both
        // catalogs are marked read first so that the reset of isUnread can be seen.
        promo.md5 = "old";
        promo.isUnread = false;
        dbc.put(promo);
        bijoux = catalog("BIJOUX-ETE");
        bijoux.isUnread = false;
        dbc.put(bijoux);
        // a product of a promotions section, tied to no catalog
        Product section = new Product();
        section._id = 99L;
        section.rayonId = 7L;
        dbc.put(section);

        // This rerun must leave the catalog-less product 99 with rayonId 7 and restore the server
        // md5 on promo under the same id. It must also clear promo's progress, pages and zones,
        // and leave bijoux at 100 with its 2 pages.
        new GetCatalogsTask(app, 1, false).run();
        assertEquals(Long.valueOf(7), dbc.get(Product.class, 99L).rayonId);
        Catalog updated = catalog("PROMO-PRINTEMPS");
        assertEquals(promo._id, updated._id);
        assertEquals(md5, updated.md5);
        assertTrue(updated.isUnread);
        assertNull(updated.syncProgress);
        assertEquals(0, rows(Page.class, updated));
        assertEquals(0, rows(Zone.class, updated));
        assertEquals(Integer.valueOf(100), catalog("BIJOUX-ETE").syncProgress);
        assertEquals(2, rows(Page.class, bijoux));

        updated.isUnread = false;
        dbc.put(updated);
        // With the md5 unchanged, a read flag set locally survives a rerun, and no catalog is
        // duplicated.
        new GetCatalogsTask(app, 1, false).run();
        assertFalse(catalog("PROMO-PRINTEMPS").isUnread);
        assertEquals(2, dbc.query(Catalog.class).list().size());

        // The run with 3 in place of 1 gets a list without BIJOUX-ETE and with a new VINS-AUTOMNE,
        // while promo keeps its id.
        new GetCatalogsTask(app, 3, false).run();
        assertNull(catalog("BIJOUX-ETE"));
        assertEquals(0, rows(Page.class, bijoux));
        assertEquals(0, rows(Zone.class, bijoux));
        assertEquals(promo._id, catalog("PROMO-PRINTEMPS")._id);
        assertTrue(catalog("VINS-AUTOMNE").isUnread);
        // The counts follow the four list runs: 2 with both catalogs new, 1 after promo's md5
        // reset, 0 once promo is read, and 1 with VINS-AUTOMNE new.
        assertEquals("[2, 1, 0, 1]", counts.unread.toString());
    }
}
