/*
 * Resolves a product by its EAN barcode and posts it together with a map of all locally stored
 * catalogs keyed by code. It loads every Catalog row, then looks for a stored Product whose ean
 * column matches and posts at once on a hit. On a miss it asks the catalog service, prefers an
 * existing local product with the same id, attaches the EAN to it and saves it, so the next scan
 * of that code is served from the database. Failures are logged and the event is posted with
 * whatever product was resolved, null if the server lookup failed.
 */
package com.quatezo.android.tasks;

import android.content.Context;
import android.util.Log;

import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.Catalog;
import com.quatezo.android.models.pojos.OptIntegerDeserializer;
import com.quatezo.android.models.pojos.Product;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class GetProductByEanTask implements AsyncExecutor.RunnableEx {

    private final Context context;
    private final String ean;

    public GetProductByEanTask(final Context context, String ean) {
        this.context = context;
        this.ean = ean;
    }

    @Override
    public void run() throws Exception {
        final DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(this.context));
        final QueryResultIterable<Catalog> loaded = dbc.query(Catalog.class).query();
        // Keyed by catalog code; if two rows share a code, the one read last wins.
        final Map<String, Catalog> catalogs = new HashMap<String, Catalog>();
        for(Catalog catalog : loaded) {
            catalogs.put(catalog.code, catalog);
        }
        // The catalog cursor is closed before the product query opens another.
        loaded.close();

        // Null when no stored row has this EAN, which sends control to the server lookup.
        Product product = dbc.query(Product.class)
                .withSelection("ean = ?", this.ean)
                .get();

        if(null != product) {
            EventBus.getDefault().post(new ProductLoaded(product, catalogs));
        } else {

            try {
                // The EAN is URL-encoded so any character in a scanned code stays within its path
                // segment.
                final HttpURLConnection request = (HttpURLConnection) new URL(
                        String.format(Locale.US, "https://catalog.retail-api.example/api/v1/productWithEan/%1$s?api-key=YOUR_API_KEY", URLEncoder.encode(ean, "UTF-8"))
                ).openConnection();
                HttpHelper.addZpUserAgent(request);

                // Only the path is logged, keeping the api-key parameter out of the log.
                Log.d("GetProductByEanTask", "Calling " + request.getURL().getPath());
                final InputStream json = HttpHelper.executeHttpRequest(request, null);

                final ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                OptIntegerDeserializer.installInMapper(mapper);
                final Product serverProduct = mapper.readValue(json, Product.class);
                // Prefer the locally stored product with the same id, only attaching the EAN to it
                product = dbc.get(Product.class, serverProduct._id.longValue());
                // No local row with this id, so the server copy is stored as the new row.
                if(null == product) {
                    product = serverProduct;
                }
                // Setting ean is what lets the ean query above find this product on later runs.
                product.ean = this.ean;
                // put writes by _id, so an existing row keeps its stored fields and only gains the
                // EAN.
                dbc.put(product);
            } catch (Exception e) {
                // Logged and not rethrown; product is null unless the failure came after it was
                // assigned.
                Log.w("GetProductByEanTask", "Product " + this.ean + " not found on server: " + e.toString());
            }

            EventBus.getDefault().post(new ProductLoaded(product, catalogs));
        }
    }

    public static class ProductLoaded {
        private final Product product;
        private final Map<String, Catalog> catalogs;

        public ProductLoaded(final Product product, final Map<String, Catalog> catalogs) {
            this.product = product;
            this.catalogs = catalogs;
        }

        public Product getProduct() {
            return this.product;
        }

        /**
         * Returns the code-to-Catalog map built at the start of run.
         */
        public Map<String, Catalog> getCatalogPaths() {
            return this.catalogs;
        }
    }
}
