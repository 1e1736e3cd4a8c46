package com.quatezo.android.models.pojos;

import java.util.List;

import nl.qbusict.cupboard.annotation.Ignore;

public class Page {

    public Long _id;

    public Long catalogId;

    public String image;

    public int number;

    /**
     * Only useful for JSON mapping.
     */
    public static class PageMeta {
        public String name;

        public int number;
    }

    /**
     * Only used when loading JSON data.
     */
    @Ignore
    public PageMeta page;

    /**
     * Cupboard storage skips products and zones; they are only filled when loading JSON.
     */
    @Ignore
    public List<Product> products;

    @Ignore
    public List<Zone> zones;
}
