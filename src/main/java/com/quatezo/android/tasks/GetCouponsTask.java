/*
 * Downloads the full offers list with the auth header and user agent, parses its offers array into
 * Coupon objects and posts them as CouponsLoaded over EventBus. Each failure path posts an empty
 * list rather than null.
 */
package com.quatezo.android.tasks;

import android.util.Log;

import com.quatezo.android.models.pojos.Coupon;
import com.quatezo.android.models.pojos.OptIntegerDeserializer;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class GetCouponsTask implements AsyncExecutor.RunnableEx {

    @Override
    public void run() throws Exception {
        try {
            final HttpURLConnection request = (HttpURLConnection) new URL(
                    "https://offers.retail-api.example/api/v1/getOffersList"
            ).openConnection();

            HttpHelper.addZpAuthHeader(request);
            HttpHelper.addZpUserAgent(request);

            Log.d("GetCouponsTask", "Calling " + request.getURL().toString());

            // Starts empty so a rejected response or a missing offers field still leads to an
            // empty list being posted.
            ArrayList<Coupon> coupons = new ArrayList<Coupon>();

            try {
                final InputStream json = HttpHelper.executeHttpRequest(request, null);
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                OptIntegerDeserializer.installInMapper(mapper);

                JsonNode response = mapper.readTree(json);

                // Both an absent key and an explicit JSON null leave the list empty.
                if (response.has("offers") && !response.get("offers").isNull())
                    coupons = (ArrayList<Coupon>) mapper.readValue(response.get("offers"), new TypeReference<List<Coupon>>() {
                    });
            } catch (HttpHelper.UnexpectedResponseCodeException e) {
                // Caught inside the outer try, so an unexpected response code still reaches the
                // normal post below with the empty list.
                Log.e("GetCouponsTask", e.toString());
            }

            EventBus.getDefault().post(new CouponsLoaded(coupons));
        } catch (Exception e) {
            Log.e("GetCouponsTask", e.toString());
            // Any other exception, such as a malformed body, also ends in an empty list.
            EventBus.getDefault().post(new CouponsLoaded(new ArrayList<Coupon>()));
        }
    }

    public static class CouponsLoaded {
        public ArrayList<Coupon> coupons;

        public CouponsLoaded(final ArrayList<Coupon> coupons) {
            this.coupons = coupons;
        }
    }
}
