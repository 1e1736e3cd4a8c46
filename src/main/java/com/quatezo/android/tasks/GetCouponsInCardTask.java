/*
 * Fetches the offers attached to one card, with the auth header and user agent set, and stores the
 * returned offer validities in the shared CouponsFactory singleton. It then posts
 * CouponsInCardLoaded with whatever getOffersInCard returns from that singleton, not the raw
 * response. On an unexpected response code or any other exception the factory is not updated, and
 * the event is still posted with the factory's current contents, so each path shown ends in
 * exactly one event.
 */
package com.quatezo.android.tasks;

import android.util.Log;

import com.quatezo.android.models.pojos.Coupon;
import com.quatezo.android.models.pojos.CouponValidity;
import com.quatezo.android.models.pojos.OptIntegerDeserializer;
import com.quatezo.android.util.CouponsFactory;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class GetCouponsInCardTask implements AsyncExecutor.RunnableEx {

    private String cardId;

    public GetCouponsInCardTask(String cardId) {
        this.cardId = cardId;
    }

    @Override
    public void run() throws Exception {

        try {
            final HttpURLConnection request = (HttpURLConnection) new URL(
                    String.format(Locale.US, "https://offers.retail-api.example/api/v1/getOffersInCardV2/%1$s", cardId)
            ).openConnection();
            HttpHelper.addZpAuthHeader(request);
            HttpHelper.addZpUserAgent(request);

            Log.d("GetCouponsInCardTask", "Calling " + request.getURL().toString());
            try {
                final InputStream json = HttpHelper.executeHttpRequest(request, null);

                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                // The mapper is set up before parsing: unknown properties are ignored and
                // OptIntegerDeserializer is registered on it.
                OptIntegerDeserializer.installInMapper(mapper);

                final JsonNode response = mapper.readTree(json);

                // A missing or JSON-null offers field skips the update, leaving the ids already
                // held by the factory in place.
                if (response.has("offers") && !response.get("offers").isNull()) {
                    // readValue returns a List; the cast to ArrayList holds because Jackson builds
                    // an ArrayList for a List target by default.
                    ArrayList<CouponValidity> couponIds = (ArrayList<CouponValidity>) mapper.readValue(response.get("offers"), new TypeReference<List<CouponValidity>>() {
                    });
                    CouponsFactory.getInstance().setOffersInCardIds(couponIds);
                }
            } catch (HttpHelper.UnexpectedResponseCodeException e) {
                // An unexpected response code is only logged, and control falls through to the
                // normal post of the factory's current offers.
                Log.e("GetCouponsInCardTask","Exception:",e);
            }

            EventBus.getDefault().post(new CouponsInCardLoaded(CouponsFactory.getInstance().getOffersInCard()));

        } catch (Exception e) {
            Log.e("GetCouponsInCardTask", "Exception:", e);
            e.printStackTrace();
            // The same event as on success, so listeners cannot tell a failed request from an
            // unchanged result.
            EventBus.getDefault().post(new CouponsInCardLoaded(CouponsFactory.getInstance().getOffersInCard()));
        }
    }

    public static class CouponsInCardLoaded {
        public ArrayList<Coupon> coupons;

        public CouponsInCardLoaded(final ArrayList<Coupon> coupons) {
            this.coupons = coupons;
        }
    }
}
