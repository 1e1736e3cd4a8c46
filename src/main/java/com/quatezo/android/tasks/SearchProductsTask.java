/*
 * Searches a shop's products on the server and pairs each result with any matching shopping list
 * row from the local database. The search term is encoded into the URL path, and the returned JSON
 * array of products is parsed with Jackson. Results, or their absence, reach subscribers as a
 * single ProductsFound event posted from the finally block, whether the search succeeds or fails.
 */
package com.quatezo.android.tasks;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.OptIntegerDeserializer;
import com.quatezo.android.models.pojos.Product;
import com.quatezo.android.models.pojos.ShoppingProduct;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class SearchProductsTask implements AsyncExecutor.RunnableEx {

    private final Context context;
    private final long shopId;
    private final String query;

    public SearchProductsTask(Context context, long shopId, String query) {
        this.context = context;
        this.shopId = shopId;
        this.query = query;
    }

    @Override
    public void run() throws Exception {
        // Shop ids are zero-padded to four digits, so 42 becomes 0042. The query passes through
        // Uri.encode so spaces or slashes in it cannot break the path.
        final HttpURLConnection request = (HttpURLConnection) new URL(String.format(Locale.US,
                "http://ws.retail-api.example/api/v1/searchProducts/%1$s/%2$s?api-key=YOUR_API_KEY",
                String.format(Locale.US, "%04d", shopId),
                Uri.encode(query)))
                .openConnection();
        HttpHelper.addZpUserAgent(request);
        Log.d("SearchProductsTask", "Calling " + request.getURL().toString());
        List<Product> products = null;
        // Created up front so the event always carries a non-null map, even when the request
        // fails.
        SparseArray<ShoppingProduct> shoppingProducts = new SparseArray<>();
        try {
            final InputStream json = HttpHelper.executeHttpRequest(request, null);
            final ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            OptIntegerDeserializer.installInMapper(mapper);
            products = mapper.readValue(json, new TypeReference<List<Product>>() {});

            //Chargement de la cart pour intégrer la quantité
            DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(context));
            // Entries are keyed by the product id narrowed to int, so readers must look them up
            // with intValue() as well. Products that are not on the shopping list get no entry.
            for (Product product : products) {
                ShoppingProduct shoppingProduct = dbc.get(ShoppingProduct.class, product._id);
                if (shoppingProduct != null) {
                    shoppingProducts.put(product._id.intValue(), shoppingProduct);
                }
            }
        } catch (HttpHelper.UnexpectedResponseCodeException e) {
            // A 404 response means no matches, otherwise anything else is an error
            if (e.getResponseCode() == 404) {
                // An empty list, unlike null, tells subscribers that the search succeeded but
                // found no matches.
                products = new ArrayList<>();
            } else {
                // The finally block still posts an event with null products before this exception
                // propagates.
                throw e;
            }
        } finally {
            // Notify UI of list change (or lack thereof)
            EventBus.getDefault().post(new ProductsFound(products, shoppingProducts));
        }
    }

    /**
     * Result event. products is null when the search failed and empty when nothing matched.
     */
    public static class ProductsFound {
        private final List<Product> products;
        private final SparseArray<ShoppingProduct> shoppingProducts;

        public ProductsFound(List<Product> products, SparseArray<ShoppingProduct> shoppingProducts) {
            this.products = products;
            this.shoppingProducts = shoppingProducts;
        }

        public List<Product> getProducts() {
            return products;
        }

        public SparseArray<ShoppingProduct> getShoppingProducts() {
            return shoppingProducts;
        }
    }
}
