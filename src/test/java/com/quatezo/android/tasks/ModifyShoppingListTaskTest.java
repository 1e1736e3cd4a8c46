/*
 * Checks ModifyShoppingListTask's two events per run: one for the local change, with
 * isUpdatedOnServer FALSE, then one for the server outcome. That second event is TRUE on success,
 * or null when the server refuses, and after a refusal the stored row is put back.
 * StandIn.shoppingList shows what the server holds for the device and shop, and the events list
 * grows by two per run.
 */
package com.quatezo.android.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quatezo.android.AppTestBase;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.ShoppingProduct;
import com.quatezo.android.util.DeviceSpec;
import com.quatezo.standin.StandIn;

import de.greenrobot.event.EventBus;

import nl.qbusict.cupboard.CupboardFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ModifyShoppingListTaskTest extends AppTestBase {

    public final List<ModifyShoppingListTask.ShoppingListModified> events = new ArrayList<>();

    public void onEvent(ModifyShoppingListTask.ShoppingListModified event) {
        events.add(event);
    }

    @Test
    public void aChangeIsStoredAndSentAndARefusedOneIsReverted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String udid = DeviceSpec.getDeviceId(app);
        EventBus.getDefault().register(this);
        // Shop 1, product 1001, quantity 2: the local event comes first, then the confirmed one
        // with quantity 2.
        new ModifyShoppingListTask(app, 1, udid, 1001, 2).run();
        assertEquals(Collections.singletonMap(1001L, 2), StandIn.shoppingList(udid, 1));
        assertEquals(Boolean.FALSE, events.get(0).isUpdatedOnServer());
        assertEquals(Boolean.TRUE, events.get(1).isUpdatedOnServer());
        assertEquals(2, events.get(1).getShoppingProduct().quantity);

        // a shop id the server refuses (400)
        new ModifyShoppingListTask(app, -2, udid, 1001, 5).run();
        // Index 2 is the local change to 5 and index 3 the refusal, with a null status and
        // quantity back at 2; the database and the server both still hold 2.
        assertEquals(5, events.get(2).getShoppingProduct().quantity);
        assertNull(events.get(3).isUpdatedOnServer());
        assertEquals(2, events.get(3).getShoppingProduct().quantity);
        ShoppingProduct stored = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(app)).get(ShoppingProduct.class, 1001L);
        assertEquals(2, stored.quantity);
        assertEquals(Collections.singletonMap(1001L, 2), StandIn.shoppingList(udid, 1));

        // a refused removal puts the whole record back
        stored.isSelectedInCaddy = true;
        CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(app)).put(stored);
        new ModifyShoppingListTask(app, -2, udid, 1001, 0).run();
        stored = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(app)).get(ShoppingProduct.class, 1001L);
        assertEquals(2, stored.quantity);
        assertTrue(stored.isSelectedInCaddy);
    }
}
