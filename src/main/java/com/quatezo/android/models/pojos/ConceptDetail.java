/*
 * Stores one shop's description, type, contact details, coordinates and twenty-eight further
 * string fields. It also formats the postal address for display.
 */
package com.quatezo.android.models.pojos;

public class ConceptDetail {

    public Long _id;

    public Long shopId;

    public String description;

    public String type;

    public String addressLine1;

    public String addressLine2;

    public String city;

    public String zipcode;

    public String telephone;

    public double latitude;

    public double longitude;

    public String _0o;

    public String _0f;

    public String _0om;

    public String _0fm;

    public String _1o;

    public String _1f;

    public String _1om;

    public String _1fm;

    public String _2o;

    public String _2f;

    public String _2om;

    public String _2fm;

    public String _3o;

    public String _3f;

    public String _3om;

    public String _3fm;

    public String _4o;

    public String _4f;

    public String _4om;

    public String _4fm;

    public String _5o;

    public String _5f;

    public String _5om;

    public String _5fm;

    public String _6o;

    public String _6f;

    public String _6om;

    public String _6fm;

    /**
     * Joins the two address lines with a newline and trims the pair, so a missing line leaves no
     * blank line, then adds the zipcode and city. Example: line1 "A", line2 null, zipcode "Z",
     * city "C" gives "A\nZ C".
     */
    public String getCombinedAddress() {
        return (((addressLine1 == null) ? "" : addressLine1) + "\n"
                + ((addressLine2 == null) ? "" : addressLine2)).trim() + "\n"
                + ((zipcode == null) ? "" : (zipcode + " ")) + city;
    }
}
