/*
 * Holds one set of fuel prices, one nullable Float per fuel, with the last sync time and md5.
 */
package com.quatezo.android.models.pojos;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonProperty;

public class FuelPrices {

    @JsonProperty("id")
    public long _id;

    public Date lastSynced;

    public String lastMd5;

    public Float SP95;

    public Float SP98;

    public Float E10;

    public Float E85;

    public Float GPL;

    public Float Gazole;
}
