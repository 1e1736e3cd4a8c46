/*
 * Loads per-category product counts for one shop, keyed by category id, and posts them over
 * EventBus as ProductCountsLoaded. It first reads the cached counts from the local database and,
 * when eagerFromDb is set, posts them at once so a listener has data before the network answers.
 * It then fetches a JSON object whose field names are category ids and whose values are counts,
 * replaces the whole cached table with it and posts the fresh counts. A listener can get two
 * events per run; after an unexpected response code the second carries an empty array, after any
 * other exception it carries null.
 */
package com.quatezo.android.tasks;

import android.content.Context;
import android.util.Log;
import android.util.SparseIntArray;

import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.CategoryProductCount;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class GetCategoryProductCountsTask implements AsyncExecutor.RunnableEx {

    private final Context context;
    private final long shopId;
    private final boolean eagerFromDb;

    public GetCategoryProductCountsTask(final Context context, final long shopId, final boolean eagerFromDb) {
        this.context = context;
        this.shopId = shopId;
        this.eagerFromDb = eagerFromDb;
    }

    @Override
    public void run() throws Exception {
        try {
            final DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(this.context));
            final SparseIntArray productCounts = new SparseIntArray();

            final QueryResultIterable<CategoryProductCount> itr = dbc.query(CategoryProductCount.class).query();
            for(CategoryProductCount count : itr) {
                // Category ids are narrowed from Long with intValue to fit SparseIntArray keys, so
                // ids beyond the int range would wrap.
                productCounts.put(count._id.intValue(), count.productCount);
            }
            // Closing the iterable releases its cursor before the slower network call starts.
            itr.close();

            if(this.eagerFromDb) {
                EventBus.getDefault().post(new ProductCountsLoaded(productCounts));
            }

            // The shop id is zero-padded to four digits, so shop 7 appears as 0007 in the path.
            final HttpURLConnection request = (HttpURLConnection) new URL(
                    String.format(Locale.US, "http://catalog.retail-api.example/api/v1/universList/%1$04d?api-key=YOUR_API_KEY", shopId)
            ).openConnection();
            HttpHelper.addZpUserAgent(request);

            // getPath leaves out the query string, so the api-key parameter is not written to the
            // log.
            Log.d("GetCatProductsCount", "Calling " + request.getURL().getPath());
            final InputStream json = HttpHelper.executeHttpRequest(request, null);

            final SparseIntArray counts = new SparseIntArray();
            final ObjectMapper mapper = new ObjectMapper();
            final JsonNode tree = mapper.readTree(json);

            // The table is emptied before the new rows are written, so an exception during the
            // loop below leaves only the rows put so far.
            dbc.delete(CategoryProductCount.class, "");  // Reloading the full table, so empty the current data

            final Iterator<Map.Entry<String,JsonNode>> fields = tree.getFields();
            while(fields.hasNext()) {
                final Map.Entry<String,JsonNode> field = fields.next();
                final CategoryProductCount count = new CategoryProductCount();

                // A key that is not a number makes parseLong throw, which lands in the generic
                // catch and posts null.
                count._id = Long.parseLong(field.getKey());
                count.productCount = field.getValue().asInt();

                counts.put(count._id.intValue(), count.productCount);
                dbc.put(count);
            }

            EventBus.getDefault().post(new ProductCountsLoaded(counts));
        } catch(HttpHelper.UnexpectedResponseCodeException e) {
            // An empty array here stands apart from the null posted for all other failures.
            EventBus.getDefault().post(new ProductCountsLoaded(new SparseIntArray()));
        } catch(Exception e) {
            Log.e("GetCatProductsCount", e.toString());
            EventBus.getDefault().post(new ProductCountsLoaded(null));
        }
    }

    public static class ProductCountsLoaded {
        private final SparseIntArray counts;

        private ProductCountsLoaded(final SparseIntArray counts) {
            this.counts = counts;
        }

        public SparseIntArray getProductCounts() {
            return this.counts;
        }
    }
}
