/*
 * Keeps a shop's fuel prices in the local database in step with a remote feed, using a checksum to
 * skip downloads of unchanged data. It reads the cached FuelPrices row for the shop, posts it at
 * once when eagerFromDb is set, then fetches a small master document holding an md5 value. Only
 * when there is no cached row or the md5 differs from the stored one does it download the full
 * prices, stamp them with the md5 and the sync time, store and post them. Any exception posts
 * FuelPricesLoaded with null.
 */
package com.quatezo.android.tasks;

import android.content.Context;
import android.util.Log;

import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.FuelPrices;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class GetFuelPricesTask implements AsyncExecutor.RunnableEx {

    private final Context context;
    private final long shopId;
    private final boolean eagerFromDb;

    public GetFuelPricesTask(final Context context, final long shopId, final boolean eagerFromDb) {
        this.context = context;
        this.shopId = shopId;
        this.eagerFromDb = eagerFromDb;
    }

    @Override
    public void run() throws Exception {
        try {
            final ObjectMapper mapper = new ObjectMapper();
            // Unknown properties are ignored for both the master document and the full prices,
            // since both are parsed with this mapper.
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            final DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(this.context));

            // The cached row is looked up by shop id and is null when this shop has never been
            // synced.
            final FuelPrices fuelPrices = dbc.get(FuelPrices.class, shopId);
            // The eager post happens before any network work; the else branch below skips a second
            // post of the same cached data.
            if(this.eagerFromDb && null != fuelPrices) {
                EventBus.getDefault().post(new FuelPricesLoaded(fuelPrices));
            }

            // The shop id is zero-padded to four digits, so shop 42 reads 0042Master.json.
            final HttpURLConnection requestMd5 = (HttpURLConnection) new URL(
                    String.format(Locale.US, "http://fuel.retail-api.example/carbu/%1$04dMaster.json", shopId)
            ).openConnection();
            HttpHelper.addZpUserAgent(requestMd5);

            Log.d("GetFuelPricesTask", "Calling " + requestMd5.getURL().toString());
            final InputStream jsonMd5 = HttpHelper.executeHttpRequest(requestMd5, null);
            final JsonNode md5 = mapper.readTree(jsonMd5);
            String newMd5 = null;
            if(md5.has("md5")) {
                newMd5 = md5.get("md5").asText();
            }
            // Without an md5 the run returns quietly, and no event is posted besides the eager
            // one, if that was sent.
            if(null == newMd5){
                return;
            }

            // Only download the full prices when the checksum differs from the stored one
            if (null == fuelPrices || !newMd5.equals(fuelPrices.lastMd5)) {
                final HttpURLConnection request = (HttpURLConnection) new URL(
                        String.format(Locale.US, "http://fuel.retail-api.example/carbu/%1$04d.json", shopId)
                ).openConnection();
                HttpHelper.addZpUserAgent(request);

                Log.d("GetFuelPricesTask", "Calling " + request.getURL().toString());
                final InputStream json = HttpHelper.executeHttpRequest(request, null);

                final FuelPrices fetchedFuelPrices = mapper.readValue(json, FuelPrices.class);
                // Storing the md5 on the row is what lets the next run compare checksums and skip
                // the download.
                fetchedFuelPrices.lastMd5 = newMd5;
                fetchedFuelPrices.lastSynced = new Date();
                dbc.put(fetchedFuelPrices);

                EventBus.getDefault().post(new FuelPricesLoaded(fetchedFuelPrices));
            } else if (!this.eagerFromDb) {
                EventBus.getDefault().post(new FuelPricesLoaded(fuelPrices));
            }
        } catch(Exception e) {
            Log.e("GetFuelPricesTask", e.toString());
            // Null marks failure; with eagerFromDb this can arrive after cached prices were
            // already posted.
            EventBus.getDefault().post(new FuelPricesLoaded(null));
        }
    }

    public static class FuelPricesLoaded {
        private final FuelPrices fuelPrices;

        public FuelPricesLoaded(final FuelPrices fuelPrices) {
            this.fuelPrices = fuelPrices;
        }

        public FuelPrices getFuelPrices() {
            return this.fuelPrices;
        }
    }
}
