/*
 * Builds the shopping list by merging the server's list for a shop with the ShoppingProduct rows
 * stored locally, then posts it as a ShoppingListLoaded event along with a code-to-Catalog map.
 * With eagerFromDb set, the stored list is posted first and the merged list afterwards, giving two
 * events. Local rows that the server no longer lists are deleted unless the user added them. Each
 * server item keeps the local selection, the added-by-user flag and the label. Any exception is
 * logged, and the run ends without a further event.
 */
package com.quatezo.android.tasks;

import android.content.Context;
import android.util.Log;

import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.Catalog;
import com.quatezo.android.models.pojos.Product;
import com.quatezo.android.models.pojos.ShoppingList;
import com.quatezo.android.models.pojos.ShoppingProduct;
import com.quatezo.android.util.Preferences;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class GetShoppingListTask implements AsyncExecutor.RunnableEx {

    private final Context context;
    private final boolean eagerFromDb;

    private final long shopId;
    private final String deviceId;

    public static class ShoppingListLoaded {
        private final List<ShoppingProduct> products;
        private final Map<String,Catalog> catalogPaths;

        public ShoppingListLoaded(List<ShoppingProduct> products, Map<String,Catalog> catalogPaths) {
            this.products = products;
            this.catalogPaths = catalogPaths;
        }

        public List<ShoppingProduct> getProducts() {
            return products;
        }

        public Map<String,Catalog> getCatalogPaths() {
            return catalogPaths;
        }

    }

    /**
     * Orders items by product _id ascending and puts items whose product is null after all others,
     * so ids 7, null, 3 sort as 3, 7, null. This task sorts with it before each post.
     */
    public static Comparator<? super ShoppingProduct> shoppingProductsComparator = new Comparator<ShoppingProduct>() {
        @Override
        public int compare(ShoppingProduct lhs, ShoppingProduct rhs) {
            if(lhs.product == null && rhs.product == null)
                return 0;
            else if(lhs.product == null)
                return 1;
            else if(rhs.product == null)
                return -1;
            return lhs.product._id.compareTo(rhs.product._id);
        }
    };

    public GetShoppingListTask(Context context, long shopId, String deviceId, boolean eagerFromDb) {
        this.context = context;
        this.shopId = shopId;
        this.deviceId = deviceId;
        this.eagerFromDb = eagerFromDb;
    }

    @Override
    public void run() throws Exception {
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            DatabaseCompartment db = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(context));
            QueryResultIterable<Catalog> catalogs = db.query(Catalog.class).query();
            Map<String,Catalog> map = new HashMap<String,Catalog>();
            for (Catalog c : catalogs) {
                map.put(c.code, c);
            }
            catalogs.close();

            // Eager mode posts the stored list, each item joined to its Product row, before any
            // network call. The run then continues and posts a second event.
            if(eagerFromDb) {
                List<ShoppingProduct> products = new ArrayList<ShoppingProduct>();
                QueryResultIterable<ShoppingProduct> itr = db.query(ShoppingProduct.class).query();
                for(ShoppingProduct p : itr) {
                    p.product = db.get(Product.class, p._id);
                    products.add(p);
                }
                itr.close();
                Collections.sort(products, shoppingProductsComparator);
                EventBus.getDefault().post(new ShoppingListLoaded(products, map));
            }

            URL url = new URL(String.format(Locale.US, "https://ws2.shopapi.example/api/v1/getShoppingList"));
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            HttpHelper.addZpUserAgent(urlConnection);
            HttpHelper.addZpAuthHeader(urlConnection);
            Log.d("GetShoppingListTask", "Calling " + urlConnection.getURL().toString() + " for shop " + shopId);
            // The card parameter is appended only when a card number is stored. shopId is
            // zero-padded, so shop 5 is sent as 0005.
            String card = Preferences.from(context.getApplicationContext()).getLoyatyCardEan();
            InputStream in = HttpHelper.executeHttpRequest(urlConnection, "udid=" + deviceId + "&shopId=" + String.format(Locale.US, "%04d", shopId) + (card == null ? "" : "&card="+card));
            ShoppingList list = mapper.readValue(in, ShoppingList.class);

            // The result gets the user-added local items the server does not list, then every
            // server item. User-added items that the server does list enter only through the
            // second loop, so each is added once.
            List<ShoppingProduct> products = new ArrayList<ShoppingProduct>();
            QueryResultIterable<ShoppingProduct> locals = db.query(ShoppingProduct.class).query();
            for (ShoppingProduct itemLocal : locals) {
                boolean found = false;

                // The scan has no early exit, so it costs the local count times the remote count.
                for (ShoppingProduct itemRemote : list.products) {
                    if (itemLocal._id.equals(itemRemote._id)) {
                        found = true;
                    }
                }

                if (itemLocal.isProductAddedByUser) {
                    if (!found) {
                        products.add(itemLocal);
                    }
                    continue;
                }

                // Local rows that were not added by the user and are absent from the server list
                // are removed from the database.
                if (!found) {
                    db.delete(itemLocal);
                }
            }
            locals.close();

            for (ShoppingProduct p : list.products) {
                // Flags and label from an earlier stored row override the server values. A new
                // item starts unselected and not user-added, and keeps whatever label the server
                // sent.
                ShoppingProduct oldProduct = db.get(ShoppingProduct.class, p._id);
                if (oldProduct != null) {
                    p.isSelectedInCaddy = oldProduct.isSelectedInCaddy;
                    p.isProductAddedByUser = oldProduct.isProductAddedByUser;
                    p.label = oldProduct.label;
                } else {
                    p.isSelectedInCaddy = false;
                    p.isProductAddedByUser = false;
                }
                // Saving with the same _id replaces the stored row with the merged values.
                db.put(p);
                p.product = db.get(Product.class, p._id);
                // A product missing locally is fetched on this thread by running GetProductByCrc
                // directly with the int value of the _id. Its getLoadedProduct result becomes
                // p.product.
                if(p.product == null) {
                    GetProductByCrc getProduct = new GetProductByCrc(context, p._id.intValue());
                    getProduct.run();
                    p.product = getProduct.getLoadedProduct();
                }
                products.add(p);
            }

            Collections.sort(products, shoppingProductsComparator);

            EventBus.getDefault().post(new ShoppingListLoaded(products, map));
        } catch(Exception e) {
            // Only the exception text is logged. A failure after an eager post leaves subscribers
            // with the database-only list.
            Log.e("GetShoppingListTask", e.toString());
        }
    }

}
