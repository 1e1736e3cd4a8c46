/*
 * Holds one ad entry read from JSON: an action, begin and end dates as text, and a URL.
 */
package com.quatezo.android.models.pojos;

import org.codehaus.jackson.annotate.JsonProperty;

public class Ad {

    @JsonProperty("action")
    public String action;

    @JsonProperty("beginDate")
    public String beginDate;

    @JsonProperty("endDate")
    public String endDate;

    @JsonProperty("url")
    public String url;

}
