/*
 * Returns the application list, either freshly downloaded from the server or re-parsed from a JSON
 * string cached in the default shared preferences. A download stores the raw body together with an
 * expiry time one hour ahead, and later calls reuse the cached string until that time passes. Both
 * paths parse into AppsList and drop entries whose id equals one fixed value.
 */
package com.pelsanex.appwheel.webservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class ApplicationsApi
{
    // URL to APK list on server
    private static final String APPSLIST_URL = "https://ws-apps.example/webservices/appsList.php?os=android";

    // Expiration of the APK list
    private static final long CACHE_TIMEOUT = 60 * 60 * 1000; /*1H*/

    /**
     * Load APK list.
     *
     * Try to load it from local cache, if it's not existing or too old, call it on server.
     *
     * @return The APK list
     */
    public static List<ApplicationLec> loadApplications(Context context) throws MalformedURLException, IOException
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ObjectMapper mapper = new ObjectMapper();
        // Extra properties in the server JSON are ignored rather than making readValue throw, so
        // only the mapped fields need to match.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // A missing expiry reads as 0 and so forces a download. Example: stored at time T with
        // expiry T+3600000, a call at T+3599999 uses the cache, while one at T+3600000 downloads
        // again.
        if (prefs.contains("leclercl_apps_list") == false || prefs.getLong("leclercl_apps_cache_expire", 0) <= System.currentTimeMillis())
        {
            URL url = new URL(APPSLIST_URL);
            HttpURLConnection request = (HttpURLConnection)url.openConnection();

            Log.d("/appsList", "Calling " + request.getURL().toString());
            request.connect();

            StringBuilder sb = new StringBuilder();
            try {
                InputStream json = request.getInputStream();

                BufferedReader br = new BufferedReader(new InputStreamReader(json));
                String line;
                while ((line = br.readLine()) != null)
                    sb.append(line + "\n");
                br.close();
            } finally {
                request.disconnect();
            }
            String appsAsString = sb.toString();
            // Parsed before it is cached, so a body that can't be read is not kept for an hour.
            AppsList parsed = mapper.readValue(appsAsString, AppsList.class);

            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("leclercl_apps_list", appsAsString);
            edit.putLong("leclercl_apps_cache_expire", System.currentTimeMillis() + CACHE_TIMEOUT);
            // commit writes synchronously, so the cache and its expiry are stored before the list
            // is returned.
            edit.commit();

            List<ApplicationLec> appsList = new ArrayList<ApplicationLec>();
            for (ApplicationLec app : parsed.apps)
            {
                // The fixed id is filtered on every call rather than in the cache, so the stored
                // string keeps every entry.
                if (!app.id.equals("com.ezee.ELeclerc")) appsList.add(app);
            }
            return appsList;

        }
        else
        {
            // The null fallback is not reached here, because this branch runs only when the key
            // exists.
            String json = prefs.getString("leclercl_apps_list", null);
            List<ApplicationLec> appsList = new ArrayList<ApplicationLec>();
            for (ApplicationLec app : mapper.readValue(json, AppsList.class).apps)
            {
                if (!app.id.equals("com.ezee.ELeclerc")) appsList.add(app);
            }
            return appsList;
        }
    }
}
