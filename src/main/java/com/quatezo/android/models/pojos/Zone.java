package com.quatezo.android.models.pojos;

/**
 * POJO for Zone (caddy clickable elements)
 */
public class Zone {
    // x, y, w and h are whole percents, so x = 25 on an 800-pixel-wide page image is 200 pixels
    // from the left.

    /**
     * 	x top left position relative to page image width, %
     */
    public int x;
    /**
     *  	y top left position relative to page image height, %
     */
    public int y;
    /**
     * 	zone width relative to page image width, %
     */
    public int w;
    /**
     * 	zone height relative to page image height, %
     */
    public int h;
    /**
     * 	zone type
     * 1-product (in this case crc also presents), detailed information about product
     * 2-category, catalog selector for this category
     * 3-page, internal catalog page (another than current)
     * 4-url, internal explorer (used for catalog flash)
     * 100- category tree, caddy default navigation
     */
    public int type;

    public Long _id;

    public Long catalogId;

    public Long pageId;

    /**
     * crc for product zones. productCrc is an int, whereas ShoppingProduct keeps its crc as a Long.
     */
    public int productCrc;

}
