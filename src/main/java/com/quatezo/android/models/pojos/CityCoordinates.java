/*
 * Maps a JSON record with City, ZIP, Lat and Lng keys onto a city, postal code and coordinates.
 */
package com.quatezo.android.models.pojos;

import org.codehaus.jackson.annotate.JsonProperty;

public class CityCoordinates {

    @JsonProperty("City")
    public String city;

    @JsonProperty("ZIP")
    public String zipcode;

    @JsonProperty("Lat")
    public double latitude;

    @JsonProperty("Lng")
    public double longitude;
}
