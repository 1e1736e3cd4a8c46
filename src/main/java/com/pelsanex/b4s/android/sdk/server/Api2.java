/*
 * Process-wide holder of one Jackson ObjectMapper, created lazily by get(), alongside a static RFC
 * 3339 date format.
 */
package com.pelsanex.b4s.android.sdk.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shared server settings: the date format and the JSON mapper.
 */
public class Api2 {

    /**
     * XXX prints the zone offset with a colon, such as +02:00.
     */
    public static final DateFormat RFC3339_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);

    private static Api2 instance;

    private final ObjectMapper jackson = new ObjectMapper();

    public static synchronized Api2 get() {
        if (instance == null) {
            instance = new Api2();
        }
        return instance;
    }

    public ObjectMapper getJackson() {
        return jackson;
    }
}
