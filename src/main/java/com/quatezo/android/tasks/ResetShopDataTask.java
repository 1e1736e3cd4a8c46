/*
 * Drops cached data through delete calls on seven Cupboard tables. If a shop is selected in
 * Preferences, it then reloads that shop's shopping list by running GetShoppingListTask on the
 * same thread, and finally posts ShopDataReset.
 */
package com.quatezo.android.tasks;

import android.content.Context;
import android.util.Log;

import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.Catalog;
import com.quatezo.android.models.pojos.CategoryProductCount;
import com.quatezo.android.models.pojos.FuelPrices;
import com.quatezo.android.models.pojos.Page;
import com.quatezo.android.models.pojos.Product;
import com.quatezo.android.models.pojos.ShoppingProduct;
import com.quatezo.android.models.pojos.Zone;
import com.quatezo.android.util.DeviceSpec;
import com.quatezo.android.util.Preferences;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

public class ResetShopDataTask implements AsyncExecutor.RunnableEx {

    private final Context context;

    public ResetShopDataTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() throws Exception {
        final DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(context));
        dbc.delete(Catalog.class, "");
        dbc.delete(Page.class, "");
        dbc.delete(Zone.class, "");
        dbc.delete(Product.class, "");
        dbc.delete(CategoryProductCount.class, "");
        dbc.delete(FuelPrices.class, "");
        // The shopping list table is cleared here too, which is why it is fetched again below.
        dbc.delete(ShoppingProduct.class, "");
        final Long newShopId = Preferences.from(context).getSelectedShopId();
        if (newShopId != null)
        {
            // This is called directly instead of being handed to an executor, so the event below
            // is sent only after the list is fetched. If the call throws, run ends early and
            // ShopDataReset is not posted.
            new GetShoppingListTask(context, newShopId, DeviceSpec.getDeviceId(context), false).run();
        }
        Log.d("ResetShopDataTask", "Shop changed: cleared all shop-related data such as catalogs, products, shopping list and fuel prices");

        EventBus.getDefault().post(new ShopDataReset());
    }

    /**
     * Marker event with no payload. Subscribers only learn that the reset has finished.
     */
    public static class ShopDataReset
    {
    }
}
