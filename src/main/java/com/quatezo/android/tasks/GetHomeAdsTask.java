/*
 * Fetches home-screen banner ads for a shop and posts the parsed List of Ad objects itself over
 * EventBus, with no wrapper class. The list starts empty and is replaced only by a successful
 * parse, so network or parse failures post an empty list.
 */
package com.quatezo.android.tasks;

import android.util.Log;

import com.quatezo.android.models.pojos.Ad;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class GetHomeAdsTask implements AsyncExecutor.RunnableEx {

    private long shopId;

    public GetHomeAdsTask(long shopId) {
        this.shopId = shopId;
    }

    @Override
    public void run() {
        List<Ad> ads = new ArrayList<>();

        try {
            // The shop id is inserted with %s, without the four-digit padding used elsewhere, and
            // no auth header or user agent is added to this request.
            final HttpURLConnection request = (HttpURLConnection) new URL(
                    String.format(Locale.US, "http://banners.retail-api.example/api/banners?pan=%1$s", shopId)
            ).openConnection();

            Log.d("GetHomeAdsTask", "Calling " + request.getURL().toString());
            // This helper yields the body as a String, which readValue below parses directly.
            final String json = HttpHelper.executeAndParseHttpRequest(request, null);

            final ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            // The inner catch keeps a malformed body from reaching the outer catch; both paths
            // post the list.
            try {
                ads = mapper.readValue(
                        json,
                        new TypeReference<List<Ad>>() {
                        }
                );

            } catch (Exception e) {
                Log.e("GetHomeAdsTask", e.toString());
            }

            // Since no wrapper class is used, subscribers receive the list by its own type.
            EventBus.getDefault().post(ads);

        } catch (Exception e) {
            // Failures before parsing, such as a connection error, post the still-empty list.
            EventBus.getDefault().post(ads);
        }
    }
}
