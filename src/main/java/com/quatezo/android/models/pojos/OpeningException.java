/*
 * Ties a shop id to two long dates, an open flag and four string values.
 */
package com.quatezo.android.models.pojos;

public class OpeningException {

    public Long _id;

    public Long shopId;

    public long date;

    public long ddate;

    public boolean isOpen;

    public String o;

    public String f;

    public String om;

    public String fm;
}
