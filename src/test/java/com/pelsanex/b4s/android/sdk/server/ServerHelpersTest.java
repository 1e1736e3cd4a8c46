/*
 * Tests the SDK's JSON and plain-text wire helpers. UserPropertySerializer tags each user-property
 * value with a type name. The plain-text Retrofit converter factory encodes and decodes text and
 * declines other types. TrackingCoordinates serializes with its JSON field names.
 */
package com.pelsanex.b4s.android.sdk.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.pelsanex.b4s.android.sdk.B4SUserProperty;
import com.quatezo.android.AppTestBase;

import org.junit.Test;

import java.lang.annotation.Annotation;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.Buffer;
import retrofit2.Converter;

public class ServerHelpersTest extends AppTestBase {

    /**
     * Empty annotation arrays, since the factory is asked for converters with no annotations.
     */
    private static final Annotation[] NONE = new Annotation[0];

    /**
     * Serializes a property with key k and the given value, through an ObjectMapper that has
     * UserPropertySerializer registered for UserProperty.
     */
    private static String write(Object value) throws Exception {
        Properties.UserProperty p = new Properties.UserProperty();
        p.key = "k";
        p.value = value;
        return new ObjectMapper().registerModule(new SimpleModule().addSerializer(Properties.UserProperty.class, new UserPropertySerializer()))
                .writeValueAsString(p);
    }

    @Test
    public void userPropertiesAreWrittenWithTheirType() throws Exception {
        assertEquals("{\"key\":\"k\",\"type\":\"string\",\"value\":\"a\\\"b\"}", write("a\"b"));
        // A Long is written as integer, a Double as float, and the Female gender as the number 1.
        assertEquals("{\"key\":\"k\",\"type\":\"integer\",\"value\":42}", write(42L));
        assertEquals("{\"key\":\"k\",\"type\":\"float\",\"value\":2.5}", write(2.5));
        assertEquals("{\"key\":\"k\",\"type\":\"gender\",\"value\":1}", write(B4SUserProperty.Gender.Female));
        Instant when = Instant.ofEpochSecond(1700000001);
        // The date is written to the second with the offset of the default zone, so the expected
        // text is built with the same pattern and zone.
        String date = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX").withZone(ZoneId.systemDefault()).format(when);
        assertEquals("{\"key\":\"k\",\"type\":\"date\",\"value\":\"" + date + "\"}", write(Date.from(when)));
        // Each array element carries its own type, and an element of a type the serializer does
        // not know is left out, so three inputs give two entries.
        assertEquals("{\"key\":\"k\",\"type\":\"array\",\"value\":[{\"type\":\"string\",\"value\":\"a\"},{\"type\":\"boolean\",\"value\":true}]}",
                write(Arrays.asList("a", new Object(), true)));
        // An unknown value type writes the key alone, with neither type nor value.
        assertEquals("{\"key\":\"k\"}", write(new Object()));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void plainTextConverterRoundTripsText() throws Exception {
        PlainTextBody.PlainTextConverterFactory factory = new PlainTextBody.PlainTextConverterFactory();
        RequestBody request = ((Converter<PlainTextBody, RequestBody>) factory.requestBodyConverter(PlainTextBody.class, NONE, NONE, null))
                .convert(new PlainTextBody("héllo"));
        Buffer sent = new Buffer();
        request.writeTo(sent);
        // The request is sent as application/plain in UTF-8, and lowercasing makes the check
        // ignore the case of the charset name.
        assertEquals("application/plain; charset=utf-8", request.contentType().toString().toLowerCase());
        PlainTextBody back = ((Converter<ResponseBody, PlainTextBody>) factory.responseBodyConverter(PlainTextBody.class, NONE, null))
                .convert(ResponseBody.create(request.contentType(), sent.readUtf8()));
        assertEquals("héllo", back.text);
        // Any type other than PlainTextBody gets null in both directions, so other converters are
        // left to handle it.
        assertNull(factory.responseBodyConverter(String.class, NONE, null));
        assertNull(factory.requestBodyConverter(String.class, NONE, NONE, null));
    }

    @Test
    public void trackingCoordinatesUseTheirJsonNames() throws Exception {
        AppInfo app = new AppInfo();
        app.appId = "app";
        app.clientId = "client";
        TrackingCoordinates coordinates = new TrackingCoordinates(app);
        coordinates.deviceId = "device";
        coordinates.advertisingIdentifier = "ad";
        coordinates._id = 7L;
        // The fields come out as application_uid, device_uid, client_uid, locations and idfa in
        // that order; _id is not written even though it is set to 7.
        assertEquals("{\"application_uid\":\"app\",\"device_uid\":\"device\",\"client_uid\":\"client\",\"locations\":null,\"idfa\":\"ad\"}",
                new ObjectMapper().writeValueAsString(coordinates));
    }
}
