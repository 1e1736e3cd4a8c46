/*
 * Carries user properties as key/value pairs and sorts each value into a property type by its Java
 * class, and toName gives that type's lowercase name.
 */
package com.pelsanex.b4s.android.sdk.server;

import com.pelsanex.b4s.android.sdk.B4SUserProperty;

import java.util.Locale;

/**
 * User properties sent to the server, each a key with a typed value.
 */
public class Properties {

    public static class UserProperty {
        public String key;
        public Object value;
    }

    public enum PropertyType {
        /**
         * These constants reuse java.lang type names, so code inside the enum must spell out
         * java.lang classes in full.
         */
        String, Integer, Float, Boolean, Date, Gender, Array;

        /**
         * Returns null when the value's class has no matching type.
         */
        public static PropertyType fromValue(Object o) {
            // Long is reported as Integer and Double as Float, and any List counts as Array
            // whatever its elements are.
            if (o instanceof java.lang.String) {
                return String;
            } else if (o instanceof java.lang.Integer || o instanceof Long) {
                return Integer;
            } else if (o instanceof java.lang.Float || o instanceof Double) {
                return Float;
            } else if (o instanceof java.lang.Boolean) {
                return Boolean;
            } else if (o instanceof java.util.Date) {
                return Date;
            } else if (o instanceof B4SUserProperty.Gender) {
                return Gender;
            } else if (o instanceof java.util.List) {
                return Array;
            }
            return null;
        }

        public java.lang.String toName() {
            // Locale.US keeps the lowercasing independent of the device language, giving for
            // example "gender".
            return name().toLowerCase(Locale.US);
        }
    }
}
