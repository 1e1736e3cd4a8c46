/*
 * One section of a category; Category sets categoryId after loading the JSON.
 */
package com.quatezo.android.models.pojos;

import org.codehaus.jackson.annotate.JsonProperty;

public class Section {

    @JsonProperty("id")
    public Long _id;

    public Long categoryId;

    @JsonProperty("n")
    public String name;
}
