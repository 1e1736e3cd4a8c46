/*
 * Fetches the master offers document, with the auth header and user agent, and posts only its md5
 * field as MasterCouponLoaded. A missing or null md5, or any exception, posts null, so each run
 * ends in one event.
 */
package com.quatezo.android.tasks;

import android.util.Log;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class GetMasterCouponTask implements AsyncExecutor.RunnableEx {

    @Override
    public void run() {
        try {
            final HttpURLConnection request = (HttpURLConnection) new URL(
                    "https://offers.retail-api.example/api/v1/getOffersListMaster"
            ).openConnection();

            HttpHelper.addZpAuthHeader(request);
            HttpHelper.addZpUserAgent(request);

            Log.d("GetMasterCouponTask", "Calling " + request.getURL().toString());

            final InputStream json = HttpHelper.executeHttpRequest(request, null);
            final ObjectMapper mapper = new ObjectMapper();

            final JsonNode response = mapper.readTree(json);
            String md5Coupon = null;

            // An absent key and a JSON null both leave md5Coupon null, the same value a failure
            // produces.
            if (response.has("md5") && !response.get("md5").isNull()) {
                md5Coupon = response.get("md5").asText();
            }

            EventBus.getDefault().post(new MasterCouponLoaded(md5Coupon));

        } catch (Exception e) {
            // Listeners cannot tell a failed request from a document without a checksum.
            EventBus.getDefault().post(new MasterCouponLoaded(null));
        }
    }

    public static class MasterCouponLoaded {

        /**
         * Null when the master document had no usable md5 or the request failed.
         */
        private final String md5Coupon;

        public MasterCouponLoaded(final String md5Coupon) {
            this.md5Coupon = md5Coupon;
        }

        public String getMd5Coupon() {
            return this.md5Coupon;
        }
    }
}
