/*
 * Checks how GetShoppingListTask merges the server shopping list with the stored ShoppingProduct
 * rows. First, ModifyShoppingListTask puts product 1001 on the server list with quantity 2. The
 * test then ticks that row locally and stores a row 1005 the server lacks, plus an item added by
 * the user. In the merged list posted by ShoppingListLoaded, server rows keep the local tick, rows
 * missing from the server are deleted, and user items stay, listed after the server rows.
 */
package com.quatezo.android.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quatezo.android.AppTestBase;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.ShoppingProduct;
import com.quatezo.android.util.DeviceSpec;

import de.greenrobot.event.EventBus;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class GetShoppingListTaskTest extends AppTestBase {

    public final List<GetShoppingListTask.ShoppingListLoaded> events = new ArrayList<>();

    public void onEvent(GetShoppingListTask.ShoppingListLoaded event) {
        events.add(event);
    }

    @Test
    public void theMergeKeepsUserItemsAndTicksAndDropsWhatTheServerLost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String udid = DeviceSpec.getDeviceId(app);
        DatabaseCompartment db = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(app));
        new ModifyShoppingListTask(app, 1, udid, 1001, 2).run();
        ShoppingProduct ticked = db.get(ShoppingProduct.class, 1001L);
        ticked.isSelectedInCaddy = true;
        db.put(ticked);
        // Row 1005 is never sent to the server, so the merge treats it as lost and deletes it.
        ShoppingProduct gone = new ShoppingProduct();
        gone._id = 1005L;
        gone.quantity = 1;
        db.put(gone);
        // Saved without an id, so Cupboard assigns one; it survives the merge because
        // isProductAddedByUser is set.
        ShoppingProduct mine = new ShoppingProduct();
        mine.isProductAddedByUser = true;
        mine.label = "Piles";
        mine.quantity = 1;
        db.put(mine);

        EventBus.getDefault().register(this);
        new GetShoppingListTask(app, 1, udid, false).run();
        List<ShoppingProduct> merged = events.get(0).getProducts();
        assertEquals(2, merged.size());
        assertEquals(1001L, (long) merged.get(0)._id);
        assertTrue(merged.get(0).isSelectedInCaddy);
        assertEquals("Café moulu pur arabica", merged.get(0).product.label);
        assertEquals("Piles", merged.get(1).label);
        assertNull(db.get(ShoppingProduct.class, 1005L));
        assertTrue(db.get(ShoppingProduct.class, 1001L).isSelectedInCaddy);

        // an item the user added that the server list also holds is listed once
        ShoppingProduct both = db.get(ShoppingProduct.class, 1001L);
        both.isProductAddedByUser = true;
        db.put(both);
        new GetShoppingListTask(app, 1, udid, false).run();
        assertEquals(2, events.get(1).getProducts().size());
        // Checks that no cursor opened by GetShoppingListTask is still open after both merges.
        assertFalse(cursorLeftOpenBy(GetShoppingListTask.class));
    }
}
