/*
 * Looks up city coordinates for a postal code through a geo web service and posts the parsed list,
 * paired with the queried code, as CityCoordinatesLoaded over EventBus. There is no catch in run,
 * so a network or parsing exception leaves the method and this class posts no event for that run.
 */
package com.quatezo.android.tasks;

import android.util.Log;

import com.quatezo.android.models.pojos.CityCoordinates;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class GetCityCoordinatesForZip implements AsyncExecutor.RunnableEx {

    private final String zipcode;

    public GetCityCoordinatesForZip(final String zipcode) {
        this.zipcode = zipcode;
    }

    @Override
    public void run() throws Exception {
        // The zipcode is URL-encoded as UTF-8 so spaces or reserved characters stay inside the
        // query parameter.
        final HttpURLConnection request = (HttpURLConnection) new URL(
                String.format(Locale.US, "http://geo.retail-api.example/webservices/loctown.php?query=%1$s", URLEncoder.encode(this.zipcode, "UTF-8"))
        ).openConnection();
        HttpHelper.addZpUserAgent(request);

        Log.d("GetCityCoordinates", "Calling " + request.getURL().toString());
        final InputStream json = HttpHelper.executeHttpRequest(request, null);

        final ObjectMapper mapper = new ObjectMapper();
        // Unknown JSON properties are ignored, so extra fields in the response entries do not fail
        // the parse.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        final List<CityCoordinates> incoming = mapper.readValue(
                json,
                new TypeReference<List<CityCoordinates>>() {}
        );

        // The zipcode is sent with the result so a listener can tell which query the list answers.
        EventBus.getDefault().post(new CityCoordinatesLoaded(this.zipcode, incoming));
    }

    /**
     * Unlike the other result classes in these tasks this one is not static, so each instance
     * keeps a reference to the task that created it.
     */
    public class CityCoordinatesLoaded {

        private final String zipcode;
        private final List<CityCoordinates> cityCoordinates;

        public CityCoordinatesLoaded(final String zipcode, final List<CityCoordinates> cityCoordinates) {
            this.zipcode = zipcode;
            this.cityCoordinates = cityCoordinates;
        }

        public String getZipcode() {
            return this.zipcode;
        }

        public List<CityCoordinates> getCityCoordinates() {
            return this.cityCoordinates;
        }
    }
}
