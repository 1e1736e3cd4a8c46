/*
 * Loads the products of one rayon, preferring the local Cupboard database and calling the web
 * service only when no stored product has that rayonId. Either way it builds a code-to-Catalog map
 * and collects the ShoppingProduct rows whose _id matches a product, then posts a single
 * ProductsLoaded event on the default EventBus. Products fetched remotely are stamped with the
 * rayonId and written to the database, so a later run for the same rayon is served locally. Any
 * exception is logged and no event is posted.
 */
package com.quatezo.android.tasks;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.Catalog;
import com.quatezo.android.models.pojos.OptIntegerDeserializer;
import com.quatezo.android.models.pojos.Product;
import com.quatezo.android.models.pojos.ShoppingProduct;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class GetSectionProductsTask implements AsyncExecutor.RunnableEx {

    private final Context context;

    private final long shopId;
    private final long categoryId;
    private final long rayonId;

    /**
     * Event payload for subscribers. shoppingProducts holds only products that have a
     * ShoppingProduct row, keyed by the int value of the product _id, and catalogPaths maps each
     * Catalog code to its row.
     */
    public static class ProductsLoaded {
        private final long rayonId;
        private final List<Product> products;
        private final SparseArray<ShoppingProduct> shoppingProducts;
        private final Map<String,Catalog> catalogPaths;

        public ProductsLoaded(long rayonId, List<Product> products, SparseArray<ShoppingProduct> shoppingProducts, Map<String,Catalog> catalogPaths) {
            this.rayonId = rayonId;
            this.products = products;
            this.shoppingProducts = shoppingProducts;
            this.catalogPaths = catalogPaths;
        }

        public long getRayonId() {
            return rayonId;
        }

        public List<Product> getProducts() {
            return products;
        }

        public SparseArray<ShoppingProduct> getShoppingProducts() {
            return shoppingProducts;
        }

        public Map<String,Catalog> getCatalogPaths() {
            return catalogPaths;
        }
    }

    public GetSectionProductsTask(Context context, long shopId, long categoryId, long rayonId) {
        this.context = context;
        this.shopId = shopId;
        this.categoryId = categoryId;
        this.rayonId = rayonId;
    }

    @Override
    public void run() throws Exception {
        try {
            DatabaseCompartment db = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(context));
            QueryResultIterable<Catalog> catalogs = db.query(Catalog.class).query();
            // Keyed by code, so if two catalogs share a code, the later row in query order wins.
            Map<String,Catalog> map = new HashMap<String,Catalog>();
            for (Catalog c : catalogs) {
                map.put(c.code, c);
            }
            // Closing the iterable releases its cursor before the next query opens one.
            catalogs.close();
            // The local lookup comes first, and only an empty result leads to the network call
            // below.
            QueryResultIterable<Product> itr = db.query(Product.class).withSelection("rayonId = ?", Long.toString(rayonId)).query();
            List<Product> products = new ArrayList<Product>();
            SparseArray<ShoppingProduct> shoppings = new SparseArray<ShoppingProduct>();
            for(Product p : itr) {
                ShoppingProduct shopping = db.get(ShoppingProduct.class, p._id);
                // Products without a ShoppingProduct row are still listed but get no entry in
                // shoppings.
                if(shopping != null)
                    shoppings.put(p._id.intValue(), shopping);
                products.add(p);
            }
            itr.close();
            if(!products.isEmpty()) {
                EventBus.getDefault().post(new ProductsLoaded(rayonId, products, shoppings, map));
            } else {
                // shopId is zero-padded to four digits, so shop 12 becomes 0012, while categoryId
                // and rayonId appear unpadded.
                URL url = new URL(String.format(Locale.US, "https://ws.shopapi.example/api/v1/products/%1$04d/%2$d/%3$d?api-key=YOUR_API_KEY", shopId, categoryId, rayonId));
                HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                HttpHelper.addZpUserAgent(urlConnection);
                // Logged without the query string so the API key stays out of the log
                Log.d("GetSectionProductsTask", "Calling " + url.getProtocol() + "://" + url.getHost() + url.getPath());
                try {
                    InputStream in = HttpHelper.executeHttpRequest(urlConnection, null);
                    ObjectMapper mapper = new ObjectMapper();
                    // Ignoring unknown JSON properties lets replies carry fields that Product does
                    // not declare without failing the parse.
                    mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    OptIntegerDeserializer.installInMapper(mapper);
                    products = mapper.readValue(in, new TypeReference<List<Product>>() {
                    });
                } catch (HttpHelper.UnexpectedResponseCodeException ex) {
                    // A 404 is treated as a rayon with no products, so the flow continues with an
                    // empty list and still posts an event. Any other response code is rethrown and
                    // ends in the outer catch.
                    if(ex.getResponseCode() == 404) {
                        products = new ArrayList<Product>();
                    } else
                        throw ex;
                }
                shoppings = new SparseArray<ShoppingProduct>();
                for(Product p : products) {
                    // An existing row with the same _id is reused so its stored columns survive,
                    // and only its rayonId is overwritten. Otherwise the downloaded product is
                    // stored as it is. The event still carries the downloaded list, not these
                    // rows.
                    Product dbProduct = db.get(Product.class, p._id);
                    if(dbProduct == null)
                        dbProduct = p;
                    dbProduct.rayonId = rayonId;
                    db.put(dbProduct);
                    ShoppingProduct shopping = db.get(ShoppingProduct.class, dbProduct._id);
                    if(shopping != null)
                        shoppings.put(dbProduct._id.intValue(), shopping);
                }
                EventBus.getDefault().post(new ProductsLoaded(rayonId, products, shoppings, map));
            }
        } catch(Exception e) {
            // Failures are only logged, and no ProductsLoaded is posted for this run.
            Log.e("GetSectionProductsTask", "Failed loading products in rayon " + rayonId + ": " + e);
        }
    }

}
