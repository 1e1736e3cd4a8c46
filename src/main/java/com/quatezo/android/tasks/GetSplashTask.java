/*
 * Downloads the splash description and posts it on the event bus only while the current time lies
 * strictly between its begin and end dates. Every other outcome falls through to the NoSplash
 * post: an inactive period, a non-2xx answer thrown by HttpHelper, or a download or parse error.
 */
package com.quatezo.android.tasks;

import android.util.Log;

import com.quatezo.android.models.pojos.Splash;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.util.ISO8601DateFormat;

/**
 * Posts the current Splash when now lies between its beginDate and endDate, otherwise (no splash,
 * a 404 or any failure) NoSplash.
 */
public class GetSplashTask implements AsyncExecutor.RunnableEx {

    @Override
    public void run() throws Exception {
        try {
            final URL url = new URL("https://ws.shopapi.example/api/v1/splash?api-key=YOUR_API_KEY");
            final HttpURLConnection request = (HttpURLConnection) url.openConnection();
            HttpHelper.addZpUserAgent(request);
            Log.d("GetSplashTask", "Calling " + url.getProtocol() + "://" + url.getHost() + url.getPath());

            final InputStream json = HttpHelper.executeHttpRequest(request, null);
            final ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            final Splash splash = mapper.readValue(json, Splash.class);

            final ISO8601DateFormat df = new ISO8601DateFormat();
            final Date now = new Date();
            // Both bounds are exclusive, so at exactly beginDate or endDate no splash is posted.
            // Both dates are parsed as ISO 8601 strings.
            if (now.after(df.parse(splash.beginDate)) && now.before(df.parse(splash.endDate))) {
                EventBus.getDefault().post(splash);
                // Returning here skips the NoSplash post below.
                return;
            }
        } catch (Exception e) {
            Log.w("GetSplashTask", e.toString());
        }
        EventBus.getDefault().post(new NoSplash());
    }

    public static class NoSplash {
    }
}
