/*
 * Holds one coupon offer read from JSON, plus a local selection flag. Coupons are identified by
 * offerID alone, so that is the only field compared and hashed when they are used in collections.
 */
package com.quatezo.android.models.pojos;

import org.codehaus.jackson.annotate.JsonProperty;

public class Coupon {

    @JsonProperty("TotalOffers")
    public int totalOffers;

    public boolean isSelected = false;

    @JsonProperty("OfferID")
    public String offerID;

    @JsonProperty("Name")
    public String name;

    @JsonProperty("Header")
    public String header;

    @JsonProperty("Discount")
    public String discount;

    @JsonProperty("Media")
    public String media;

    @JsonProperty("StartDate")
    public String startDate;

    @JsonProperty("EndDate")
    public String endDate;

    @JsonProperty("Category")
    public String category;

    @JsonProperty("ValidityDate")
    public String validityDate;

    @JsonProperty("CategoryName")
    public String categoryName;

    /**
     * Swaps a .png extension, or failing that a .bmp one, for .jpg. replace changes every
     * occurrence, so "a.png" becomes "a.jpg". A null or any other URL is returned unchanged.
     */
    public String toJPG(String urlpng) {
        if (urlpng != null && urlpng.contains(".png")) {
            urlpng = urlpng.replace(".png", ".jpg");
        } else if (urlpng != null && urlpng.contains(".bmp")) {
            urlpng = urlpng.replace(".bmp", ".jpg");
        }
        return urlpng;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        // Equality rests only on offerID; when this offerID is null the result is false.
        if (offerID == null) {
            return false;
        }

        if (offerID.equals(((Coupon) o).offerID)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes only offerID, matching equals, with 0 for null.
        return offerID == null ? 0 : offerID.hashCode();
    }
}
