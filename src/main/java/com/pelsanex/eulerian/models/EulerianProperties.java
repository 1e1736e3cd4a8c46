/*
 * Base for the query-string hits. The builder collects the path, the stored install referrer and
 * the current time in seconds into a map, and joins them into "key=value" pairs separated by "&".
 * Subclass builders add their own parts, which their constructors append after this common part.
 * The built object holds the finished query string, the path and a local id.
 */
package com.pelsanex.eulerian.models;

import android.text.TextUtils;

import com.pelsanex.eulerian.EulerianPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EulerianProperties {

    private static final String KEY_PATH = "urlp";
    private static final String KEY_REFERER = "ea-android-referrer";
    private static final String KEY_TIME = "ereplay-time";

    /**
     * Builders leave this null; copy() carries it over.
     */
    public Long _id;
    public String fullQueryString;
    public String path;

    /**
     * Creates a blank object.
     */
    public EulerianProperties(){}

    protected EulerianProperties(Builder builder) {
        this._id = null;
        // The private base method is called here even for subclass builders, because private
        // methods are not overridden. This yields only the common parameters.
        this.fullQueryString = builder.getFullQueryString();
        this.path = builder.getPath();
    }

    /**
     * A plain field-by-field copy. The result is always a plain EulerianProperties, but its query
     * string already includes any subclass part.
     */
    public EulerianProperties copy() {
        final EulerianProperties newProperties = new EulerianProperties();
        newProperties._id = this._id;
        newProperties.fullQueryString = this.fullQueryString;
        newProperties.path = this.path;
        return newProperties;
    }

    public static class Builder<T extends Builder> {
        /**
         * A HashMap, so the order of the common parameters in the output is not fixed.
         */
        protected final Map<String, String> queryParameters = new HashMap<>();

        public Builder(String path) {
            queryParameters.put(KEY_PATH, path);
            // The referrer is read when the builder is created and is "" if none was stored.
            queryParameters.put(KEY_REFERER, EulerianPreferences.getInstance().getInstallReferrer());
            // Whole seconds: 12345678 ms becomes "12345".
            queryParameters.put(KEY_TIME, String.valueOf(System.currentTimeMillis() / 1000));
        }

        public EulerianProperties build() {
            return new EulerianProperties(this);
        }

        private String getFullQueryString() {
            final List<String> queryParams = new ArrayList<>();
            for(Map.Entry<String, String> entry : queryParameters.entrySet()) {
                queryParams.add(entry.getKey() + "=" + entry.getValue());
            }

            // The result looks like "urlp=home&ea-android-referrer=&ereplay-time=12345", with the
            // pairs in any order.
            return TextUtils.join("&", queryParams);
        }

        public String getPath() {
            // The constructor always stores this key, so the result is the given path, which may
            // itself be null.
            return queryParameters.containsKey(KEY_PATH) ? queryParameters.get(KEY_PATH) : null;
        }
    }
}
