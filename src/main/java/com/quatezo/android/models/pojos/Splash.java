package com.quatezo.android.models.pojos;

/**
 * POJO for synch with server
 */
public class Splash {

    /**
     * Dates stay as strings; no parsing or format check happens here.
     */
    public String endDate;

    /**
     * beginning date since the splashscreen appears
     */
    public String beginDate;

    public String url;

    /**
     * number of seconds where splashscreen is displayed
     */
    public int timeout;

}
