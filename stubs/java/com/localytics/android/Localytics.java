// Stand-in for the Localytics analytics SDK, which no registry serves: records what it is given in memory.
package com.localytics.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Localytics {

    public static class Event {
        public final String name;
        public final Map<String, String> attributes;

        Event(String name, Map<String, String> attributes) {
            this.name = name;
            this.attributes = attributes;
        }
    }

    private static final List<Event> events = new ArrayList<>();
    private static final Map<Integer, String> customDimensions = new HashMap<>();
    private static Context context;
    private static String customerId;

    public static void integrate(Context appContext) {
        context = appContext;
    }

    public static void tagEvent(String name) {
        tagEvent(name, Collections.<String, String>emptyMap());
    }

    public static void tagEvent(String name, Map<String, String> attributes) {
        events.add(new Event(name, new HashMap<>(attributes)));
    }

    public static void setCustomerId(String id) {
        customerId = id;
    }

    public static void setCustomDimension(int dimension, String value) {
        customDimensions.put(dimension, value);
    }

    /**
     * Not in the real SDK: it returns the live list of every event tagged since the class loaded,
     * and nothing here clears it.
     */
    public static List<Event> getEvents() {
        return events;
    }
}
