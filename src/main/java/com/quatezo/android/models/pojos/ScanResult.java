/*
 * Records one scan, either a product id or a QR code URL, with type telling which of the two
 * fields is set.
 */
package com.quatezo.android.models.pojos;

public class ScanResult {

    public static final transient int TYPE_PRODUCT = 0;

    public static final transient int TYPE_QRCODE = 1;

    /**
     * Builds a QR-code result: url set, productId null, type TYPE_QRCODE.
     */
    public static ScanResult createInstance(final String url) {
        ScanResult scanResult = new ScanResult();
        scanResult.url = url;
        scanResult.productId = null;
        scanResult.type = TYPE_QRCODE;
        return scanResult;
    }

    /**
     * Builds a product result with url null and type TYPE_PRODUCT; this overload is chosen when a
     * Long rather than a String is passed.
     */
    public static ScanResult createInstance(final Long productId) {
        ScanResult scanResult = new ScanResult();
        scanResult.url = null;
        scanResult.productId = productId;
        scanResult.type = TYPE_PRODUCT;
        return scanResult;
    }

    public Long _id;

    public Long productId;

    public String url;

    public int type;

}
