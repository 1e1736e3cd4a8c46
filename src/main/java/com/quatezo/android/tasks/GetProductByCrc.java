/*
 * Resolves a product by its crc, checking the local database by primary key first and querying the
 * catalog service only on a miss, storing the result for later lookups. Each path posts one
 * ProductLoaded, carrying null when neither source yields a product. The resolved product is also
 * kept on the task and can be read through getLoadedProduct once run has finished.
 */
package com.quatezo.android.tasks;

import android.content.Context;
import android.util.Log;

import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.OptIntegerDeserializer;
import com.quatezo.android.models.pojos.Product;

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

public class GetProductByCrc implements AsyncExecutor.RunnableEx {

    private final Context context;
    private final int crc;
    /**
     * Set by run; null before run or when neither lookup found the product.
     */
    private Product product;

    public GetProductByCrc(final Context context, int crc) {
        this.context = context;
        this.crc = crc;
    }

    @Override
    public void run() throws Exception {
        final DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(this.context));

        // The crc serves directly as the primary key of the Product table.
        this.product = dbc.get(Product.class, this.crc);

        if(null != this.product) {
            EventBus.getDefault().post(new ProductLoaded(this.product));
        } else {

            try {
                // Integer.toString keeps a minus sign, so a negative crc appears as such in the
                // path.
                final HttpURLConnection request = (HttpURLConnection) new URL(
                        String.format(Locale.US, "https://catalog.retail-api.example/api/v1/productWithCrc/%1$s?api-key=YOUR_API_KEY", Integer.toString(crc))
                ).openConnection();
                HttpHelper.addZpUserAgent(request);

                // getPath leaves out the query string, so the api-key parameter is not logged.
                Log.d("GetProductByCrc", "Calling " + request.getURL().getPath());
                final InputStream json = HttpHelper.executeHttpRequest(request, null);

                final ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                OptIntegerDeserializer.installInMapper(mapper);
                // If the request or parse throws, product stays null from the cache miss and the
                // post below carries null.
                this.product = mapper.readValue(json, Product.class);
                dbc.put(this.product);
            } catch (Exception e) {
                // Any failure, including a product the server does not know, is logged as a
                // warning and not rethrown.
                Log.w("GetProductByCrc", "Product " + this.crc + " not found on server: " + e.toString());
            }

            EventBus.getDefault().post(new ProductLoaded(this.product));
        }
    }

    /**
     * Returns null until run has resolved a product.
     */
    public Product getLoadedProduct() {
        return this.product;
    }

    public static class ProductLoaded {
        private final Product product;

        public ProductLoaded(final Product product) {
            this.product = product;
        }

        public Product getProduct() {
            return this.product;
        }
    }
}
