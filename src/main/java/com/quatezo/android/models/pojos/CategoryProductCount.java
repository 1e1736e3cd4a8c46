/*
 * Pairs a category id, read from JSON key category, with a product count.
 */
package com.quatezo.android.models.pojos;

import org.codehaus.jackson.annotate.JsonProperty;

public class CategoryProductCount {

    @JsonProperty("category")
    public Long _id;

    public int productCount;
}
