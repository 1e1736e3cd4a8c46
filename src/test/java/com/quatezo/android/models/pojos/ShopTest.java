/*
 * Checks how Shop builds today's opening-hours text in three stages: from the four per-day time
 * fields set by reflection, then for shop 2 as stored by GetShopsListTask, then after a
 * ClosureException for today is put into the same database. GetShopsListTask must run before shop
 * 2 is read. The closure must be written before the second read of that shop.
 */
package com.quatezo.android.models.pojos;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.SystemClock;

import com.quatezo.android.AppTestBase;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.tasks.GetShopsListTask;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import nl.qbusict.cupboard.DatabaseCompartment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ShopTest extends AppTestBase {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds an unsaved shop with id 99 and the same four times on all seven days, so the result
     * does not depend on the weekday the test runs. Fields are looked up as _<day>o, _<day>fm,
     * _<day>om and _<day>f, and getField throws if any of the 28 is missing or not public.
     */
    private String hours(String o, String fm, String om, String f) throws Exception {
        Shop shop = new Shop();
        shop._id = 99L;
        for (int day = 0; day < 7; day++) {
            Shop.class.getField("_" + day + "o").set(shop, o);
            Shop.class.getField("_" + day + "fm").set(shop, fm);
            Shop.class.getField("_" + day + "om").set(shop, om);
            Shop.class.getField("_" + day + "f").set(shop, f);
        }
        return shop.getOpeningHoursForToday(app);
    }

    @Test
    public void todaysHoursFollowTheDayFieldsThenAnOpeningExceptionThenAClosure() throws Exception {
        // Sets the Robolectric SystemClock to the wall-clock time, so code reading that clock sees
        // the same day as the LocalDate.now() used for the closure below.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        assertEquals("08h30 - 12h00 / 14h00 - 19h00", hours("08:30", "12:00", "14:00", "19:00"));
        // Traces of the format: a single pair of times gives one span, opening 08:30 with close
        // 19:00 and no midday fields gives 08h30 - 19h00, and four nulls give closed.
        assertEquals("08h30 - 12h00", hours("08:30", "12:00", null, null));
        assertEquals("14h00 - 19h00", hours(null, null, "14:00", "19:00"));
        assertEquals("08h30 - 19h00", hours("08:30", null, null, "19:00"));
        assertEquals("closed", hours(null, null, null, null));

        new GetShopsListTask(app).run();
        DatabaseCompartment dbc = cupboard().withDatabase(CupboardDBHelper.getConnection(app));
        Shop nantes = dbc.get(Shop.class, 2L);
        assertEquals("10h00 - 18h00", nantes.getOpeningHoursForToday(app));

        ClosureException closure = new ClosureException();
        closure.shopId = 2L;
        // Stores the closure as today's local midnight in epoch seconds; after this, shop 2, which
        // read 10h00 - 18h00, reads closed.
        closure.date = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        dbc.put(closure);
        assertEquals("closed", nantes.getOpeningHoursForToday(app));
        // getExceptionStrings is called so that the cursor check below also covers it, through
        // AppTestBase's cursorLeftOpenBy for Shop.
        nantes.getExceptionStrings(app);
        assertFalse(cursorLeftOpenBy(Shop.class));
    }
}
