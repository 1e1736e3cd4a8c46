/*
 * Runs GetShopsListTask once on a fresh database and checks what it stores: three shops, the
 * concept details of shop 2, and opening and closure exceptions tied to their shops. It also
 * stores the sync date, which turns shouldRunShopSync from true to false.
 */
package com.quatezo.android.tasks;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quatezo.android.AppTestBase;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.ClosureException;
import com.quatezo.android.models.pojos.ConceptDetail;
import com.quatezo.android.models.pojos.OpeningException;
import com.quatezo.android.models.pojos.Shop;
import com.quatezo.android.util.Preferences;

import nl.qbusict.cupboard.DatabaseCompartment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GetShopsListTaskTest extends AppTestBase {

    @Test
    public void storesTheShopsWithTheirDetailsAndTheSyncDate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Before any sync a shop sync is due; the same call after the run shows that the task
        // recorded the sync date.
        assertTrue(Preferences.from(app).shouldRunShopSync());
        new GetShopsListTask(app).run();

        DatabaseCompartment dbc = cupboard().withDatabase(CupboardDBHelper.getConnection(app));
        assertEquals(3, dbc.query(Shop.class).list().size());
        assertEquals("QUATEZO NANTES ATLANTIS", dbc.get(Shop.class, 2L).label);
        assertEquals(3, dbc.query(ConceptDetail.class).withSelection("shopId = ?", "2").list().size());
        assertEquals(Long.valueOf(1), dbc.get(OpeningException.class, 101L).shopId);
        assertEquals(Long.valueOf(3), dbc.get(ClosureException.class, 302L).shopId);
        assertFalse(Preferences.from(app).shouldRunShopSync());
    }
}
