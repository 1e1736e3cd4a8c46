/*
 * Links a shop id to two long values, date and ddate.
 */
package com.quatezo.android.models.pojos;

public class ClosureException {

    public Long _id;

    public Long shopId;

    public long date;

    public long ddate;
}
