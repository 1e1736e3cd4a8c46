package com.quatezo.android.models.pojos;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * POJO for ShoppingProduct
 */
public class ShoppingProduct {

    /**
     * quantity added
     */
    public int quantity;

    /**
     * is product in the section "product selected in caddy"
     */
    public boolean isSelectedInCaddy;

    /**
     * is product "added by user"
     */
    public boolean isProductAddedByUser;

    /**
     * Stored as given.
     */
    public String label;

    /**
     * crc of the product. _id takes the JSON "crc" key, so the product crc doubles as the row id.
     */
    @JsonProperty("crc")
    public Long _id;

    /**
     * transient, not to be registered in database
     */
    public transient Product product;

}
