/*
 * Changes one product's quantity on the shopping list optimistically: it writes the change to the
 * local Cupboard database, posts a provisional ShoppingListModified event, sends the change to the
 * server, and posts a confirmed event built from the list the server returns. If any step inside
 * the try block throws, the local row is put back to its earlier quantity and a third event marks
 * the revert. All three event states share one class and are told apart by a nullable Boolean.
 */
package com.quatezo.android.tasks;

import android.content.Context;
import android.util.Log;

import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.Product;
import com.quatezo.android.models.pojos.ShoppingList;
import com.quatezo.android.models.pojos.ShoppingProduct;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Results reach subscribers only through EventBus events, never as a return value.
 */
public class ModifyShoppingListTask implements AsyncExecutor.RunnableEx {

    private final Context context;
    private final long shopId;
    private final String deviceId;
    private final long productId;
    /**
     * Target quantity. Zero means remove the product from the list, and any other value is stored
     * as is.
     */
    private final int newQuantity;

    public ModifyShoppingListTask(Context context, long shopId,
            String deviceId, long productId, int newQuantity) {
        this.context = context;
        this.shopId = shopId;
        this.deviceId = deviceId;
        this.productId = productId;
        this.newQuantity = newQuantity;
    }

    @Override
    public void run() throws Exception {
        final DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(context));
        final ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Both are set during the local step so the catch block can undo it. oldQuantity is 0 when
        // no row existed, and removedProduct holds the deleted row when newQuantity is 0.
        Integer oldQuantity = null;
        ShoppingProduct removedProduct = null;
        try
        {
            // Save modification in local DB
            ShoppingProduct shoppingProduct = dbc.get(ShoppingProduct.class, productId);
            if (shoppingProduct != null)
            {
                oldQuantity = shoppingProduct.quantity;
                // When removing, the row is deleted but the in-memory copy is kept at quantity 0.
                // The event and the server call then report zero, and a failed call can reinsert
                // the full record.
                if (newQuantity == 0)
                {
                    dbc.delete(shoppingProduct);
                    shoppingProduct.quantity = 0;
                    removedProduct = shoppingProduct;
                }
                else
                {
                    shoppingProduct.quantity = newQuantity;
                    dbc.put(shoppingProduct);

                    // Products added by the user are only kept locally, so the change is final right away.
                    if (shoppingProduct.isProductAddedByUser) {
                        EventBus.getDefault().post(new ShoppingListModified(shoppingProduct, oldQuantity, true));
                        return;
                    }
                }
            }
            else
            {
                // When there is no local row yet, a bare record holding only the id and quantity
                // is inserted, and oldQuantity 0 tells the revert path to delete it again.
                shoppingProduct = new ShoppingProduct();
                shoppingProduct._id = productId;
                shoppingProduct.quantity = newQuantity;
                oldQuantity = 0;
                dbc.put(shoppingProduct);
            }
            // Attaches the catalog entry so subscribers can show the product. It is null when the
            // product is not stored locally.
            shoppingProduct.product = dbc.get(Product.class, shoppingProduct._id);

            // Notify UI new value, provisional until the remote update is confirmed
            EventBus.getDefault().post(new ShoppingListModified(shoppingProduct, oldQuantity, false));

            // Ask server to update and return new list for inspection
            final HttpURLConnection request = (HttpURLConnection) new URL(String.format(Locale.US,
                    "https://ws2.retail-api.example/api/v1/setProductInShoppingList"))
                    .openConnection();
            HttpHelper.addZpUserAgent(request);
            HttpHelper.addZpAuthHeader(request);
            Log.d("ModifyShoppingListTask", "Calling " + request.getURL().toString() + " for shop " + shopId);
            // The product parameter is a percent-encoded JSON object carrying the id and the new
            // quantity, and the shop id is zero-padded, so shop 42 is sent as 0042.
            final InputStream json = HttpHelper.executeHttpRequest(request,
                    "udid=" + deviceId
                            + "&shopId=" + String.format(Locale.US, "%04d", shopId)
                            + "&product=%7B%22crc%22%3A%22" + shoppingProduct._id.toString() + "%22%2C%22quantity%22%3A" + Integer.toString(shoppingProduct.quantity) + "%7D");
            // Unknown response fields are ignored because of the mapper setting above.
            final ShoppingList shoppingList = mapper.readValue(json, ShoppingList.class);

            ShoppingProduct updatedProduct = null;
            // If the id appears more than once, the last match wins.
            for (ShoppingProduct serverShoppingProduct : shoppingList.products)
            {
                if (serverShoppingProduct._id.equals(productId))
                {
                    updatedProduct = serverShoppingProduct;
                }
            }
            // A product missing from the returned list is taken as removed on the server, so the
            // confirmed event reports quantity 0.
            if (updatedProduct == null) {
                updatedProduct = new ShoppingProduct();
                updatedProduct._id = productId;
                updatedProduct.quantity = 0;
            }
            updatedProduct.product = dbc.get(Product.class, shoppingProduct._id);

            // Notify UI that modified list was successfully synchronized to server
            EventBus.getDefault().post(new ShoppingListModified(updatedProduct, oldQuantity, true));
        }
        catch (Exception e)
        {
            // Failures in the local write, the HTTP call or the parsing all end here. The revert
            // reads the row's current state instead of assuming which step failed.
            try
            {
                Log.e("ModifyShoppingListTask", e.toString());

                // Revert modification in local DB
                ShoppingProduct shoppingProduct = dbc.get(ShoppingProduct.class, productId);
                if (shoppingProduct != null)
                {
                    // oldQuantity 0 means this task created the row, so the row is deleted rather
                    // than kept at zero.
                    if (oldQuantity == 0)
                    {
                        shoppingProduct.quantity = 0;
                        dbc.delete(shoppingProduct);
                    }
                    else
                    {
                        shoppingProduct.quantity = oldQuantity;
                        dbc.put(shoppingProduct);
                    }
                }
                else if (oldQuantity > 0)
                {
                    // The removed record comes back whole, with its flags and label.
                    shoppingProduct = removedProduct != null ? removedProduct : new ShoppingProduct();
                    shoppingProduct._id = productId;
                    shoppingProduct.quantity = oldQuantity;
                    dbc.put(shoppingProduct);
                }

                // Notify UI that modification failed, now reverted to old value
                EventBus.getDefault().post(new ShoppingListModified(shoppingProduct, oldQuantity, null));
            }
            catch (Exception revertFailure)
            {
                // Swallowed here, so run returns normally and no revert event is posted.
                Log.e("ModifyShoppingListTask", "Critical error reverting shopping list data: " + revertFailure);
            }
        }
    }

    /**
     * One event type covers every change. updatedOnServer is false for the provisional local
     * change, true once the server confirmed it or for a user-added product kept only locally, and
     * null after a revert.
     */
    public static class ShoppingListModified
    {
        private final ShoppingProduct shoppingProduct;
        private final Integer oldQuantity;
        private final Boolean updatedOnServer;

        public ShoppingListModified(ShoppingProduct shoppingProduct, int oldQuantity, Boolean updatedOnServer)
        {
            this.shoppingProduct = shoppingProduct;
            this.oldQuantity = oldQuantity;
            this.updatedOnServer = updatedOnServer;
            Log.i("ModifyShoppingListTask", "Shopping list updated "
                    + (updatedOnServer == null ?
                    "after reverting: " :
                    (updatedOnServer ?
                            "on server: " :
                            "locally: "))
                    + shoppingProduct._id + " = " + shoppingProduct.quantity);
        }

        public ShoppingProduct getShoppingProduct() {
            return shoppingProduct;
        }

        /**
         * Null maps to 0, which is the same value the task uses for "no earlier row".
         */
        public int getOldQuantity() {
            return oldQuantity == null ? 0 : oldQuantity;
        }

        /**
         * Returns null for a reverted change, so callers must check it before unboxing.
         */
        public Boolean isUpdatedOnServer() {
            return updatedOnServer;
        }
    }
}
