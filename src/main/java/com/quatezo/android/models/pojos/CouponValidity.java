/*
 * Pairs an offer id, which may be null, with its validity date as text.
 */
package com.quatezo.android.models.pojos;

import org.codehaus.jackson.annotate.JsonProperty;

public class CouponValidity {

    @JsonProperty("offerId")
    public Integer offerId;

    @JsonProperty("dateValidity")
    public String dateValidity;
}
