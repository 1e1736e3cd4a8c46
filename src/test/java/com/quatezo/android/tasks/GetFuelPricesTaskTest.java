/*
 * Checks that GetFuelPricesTask downloads and stores prices only when the server md5 differs from
 * the stored lastMd5, and otherwise hands the stored prices to FuelPricesLoaded subscribers. The
 * test registers itself only after the first run, so loaded starts with the event of the second
 * run.
 */
package com.quatezo.android.tasks;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.quatezo.android.AppTestBase;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.FuelPrices;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

public class GetFuelPricesTaskTest extends AppTestBase {

    public final List<FuelPrices> loaded = new ArrayList<>();

    public void onEvent(GetFuelPricesTask.FuelPricesLoaded event) {
        loaded.add(event.getFuelPrices());
    }

    @Test
    public void downloadsPricesOnlyWhenTheMd5Changed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(app));
        new GetFuelPricesTask(app, 1, false).run();
        FuelPrices stored = dbc.get(FuelPrices.class, 1L);
        assertEquals(1.799f, stored.SP95, 0.0001f);
        String md5 = stored.lastMd5;

        // With lastSynced at the epoch and the md5 unchanged, the next run keeps the local SP95 of
        // 9 in the database and in the posted event.
        stored.SP95 = 9f;
        stored.lastSynced = new Date(0);
        dbc.put(stored);
        EventBus.getDefault().register(this);
        new GetFuelPricesTask(app, 1, false).run();
        assertEquals(9f, dbc.get(FuelPrices.class, 1L).SP95, 0.0001f);
        // the stored prices still reach the caller
        assertEquals(9f, loaded.get(0).SP95, 0.0001f);

        // Only the md5 differs now, so the run downloads again: SP95 goes back to 1.799 and
        // lastMd5 to the server value.
        stored.lastMd5 = "old";
        dbc.put(stored);
        new GetFuelPricesTask(app, 1, false).run();
        assertEquals(1.799f, dbc.get(FuelPrices.class, 1L).SP95, 0.0001f);
        assertEquals(md5, dbc.get(FuelPrices.class, 1L).lastMd5);
    }
}
