/*
 * Background task that downloads the shop list as JSON, then in one database transaction deletes
 * the stored shops, concepts and exceptions and writes the new ones, linking each child row to its
 * shop. On success it stamps the sync date in Preferences and posts ShopsInSync. Any exception in
 * download, parsing or storage is logged and turned into ShopsNotSynced, so none escapes run.
 */
package com.quatezo.android.tasks;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.ClosureException;
import com.quatezo.android.models.pojos.ConceptDetail;
import com.quatezo.android.models.pojos.OpeningException;
import com.quatezo.android.models.pojos.Shop;
import com.quatezo.android.util.Preferences;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Replaces the stored shops, with their concepts and opening/closure exceptions, by the server
 * list. Posts ShopsInSync on success and ShopsNotSynced on any failure.
 */
public class GetShopsListTask implements AsyncExecutor.RunnableEx {

    private final Context context;

    public GetShopsListTask(Context applicationContext) {
        this.context = applicationContext;
    }

    @Override
    public void run() throws Exception {
        try {
            final URL url = new URL("https://ws.shopapi.example/api/v1/shops?api-key=YOUR_API_KEY");
            final HttpURLConnection request = (HttpURLConnection) url.openConnection();
            HttpHelper.addZpUserAgent(request);
            // Logs only the protocol, host and path, which keeps the query string and its api-key
            // out of the log.
            Log.d("GetShopsListTask", "Calling " + url.getProtocol() + "://" + url.getHost() + url.getPath());

            // A non-2xx answer throws here and ends in ShopsNotSynced.
            final InputStream json = HttpHelper.executeHttpRequest(request, null);
            final ObjectMapper mapper = new ObjectMapper();
            // Extra JSON fields are ignored instead of failing the parse.
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // The anonymous TypeReference keeps the List<Shop> element type, which a plain class
            // literal would lose to erasure.
            final List<Shop> shops = mapper.readValue(json, new TypeReference<List<Shop>>() {
            });

            final SQLiteDatabase db = CupboardDBHelper.getConnection(context);
            final DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(db);
            // One transaction, so readers never see the tables half replaced.
            db.beginTransaction();
            try {
                // The deletes run before the puts and inside the transaction, so a rollback
                // restores the old rows as well.
                dbc.delete(Shop.class, "");
                dbc.delete(ConceptDetail.class, "");
                dbc.delete(OpeningException.class, "");
                dbc.delete(ClosureException.class, "");
                for (Shop shop : shops) {
                    dbc.put(shop);
                    // Children get their shopId after dbc.put(shop), so each one carries the _id
                    // the shop has once it is stored.
                    for (ConceptDetail conceptDetail : shop.conceptDetails) {
                        conceptDetail.shopId = shop._id;
                        dbc.put(conceptDetail);
                    }
                    for (OpeningException openingException : shop.openingExceptions) {
                        openingException.shopId = shop._id;
                        dbc.put(openingException);
                    }
                    for (ClosureException closureException : shop.closureExceptions) {
                        closureException.shopId = shop._id;
                        dbc.put(closureException);
                    }
                }
                // Without this call, endTransaction rolls back every delete and put.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // Reached only after a committed transaction, because an exception that causes a
            // rollback skips both the date and ShopsInSync.
            Preferences.from(context).setLastShopsSyncDate(new Date());
            EventBus.getDefault().post(new ShopsInSync());
        } catch (Exception e) {
            Log.e("GetShopsListTask", e.toString());
            EventBus.getDefault().post(new ShopsNotSynced());
        }
    }

    public static class ShopsInSync {
    }

    public static class ShopsNotSynced {
    }
}
