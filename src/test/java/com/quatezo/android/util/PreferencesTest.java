/*
 * Checks two Preferences features. The selected shop is resolved from the shops GetShopsListTask
 * stored. A shop sync is due when none was recorded or the last one is more than a day old.
 */
package com.quatezo.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quatezo.android.AppTestBase;
import com.quatezo.android.tasks.GetShopsListTask;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

public class PreferencesTest extends AppTestBase {

    @Test
    public void selectedShopIsReadFromTheStoredShopsAndClearsTheGasStationShop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new GetShopsListTask(app).run();
        Preferences prefs = Preferences.from(app);
        assertNull(prefs.getSelectedShop());

        // Selecting shop 2 clears the gas-station shop id set just before.
        prefs.setLastShopIdSelectedWithGasStation(3);
        prefs.setSelectedShop(2);
        assertEquals("QUATEZO NANTES ATLANTIS", prefs.getSelectedShop().label);
        assertNull(prefs.getLastShopIdSelectedWithGasStation());
        // An id with no stored shop still yields a shop carrying that id, while -1 gives no
        // selection.
        prefs.setSelectedShop(9999);
        assertEquals(Long.valueOf(9999), prefs.getSelectedShop()._id);
        prefs.setSelectedShop(-1);
        assertNull(prefs.getSelectedShop());
    }

    @Test
    public void shopSyncIsDueWhenNeverDoneOrOlderThanADay() {
        Preferences prefs = Preferences.from(RuntimeEnvironment.getApplication());
        assertTrue(prefs.shouldRunShopSync());
        long now = new Date().getTime();
        // A sync 23 hours ago is within the day, so none is due; one 25 hours ago is past it, so
        // one is.
        prefs.setLastShopsSyncDate(new Date(now - 23 * 3600 * 1000L));
        assertFalse(prefs.shouldRunShopSync());
        prefs.setLastShopsSyncDate(new Date(now - 25 * 3600 * 1000L));
        assertTrue(prefs.shouldRunShopSync());
    }
}
