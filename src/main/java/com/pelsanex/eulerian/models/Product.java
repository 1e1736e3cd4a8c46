/*
 * One product line in a hit. It holds reference, name, quantity, price and two category values,
 * filled through the constructor or the setters. getQueryParameters renders them as key/value
 * pairs, with the given number appended to every key so that several products can share one query
 * string. The name is reduced to letters, digits and hyphens. The two category values are sent as
 * numbered custom key/data pairs.
 */
package com.pelsanex.eulerian.models;

public class Product {

    private static final String KEY_REFERENCE = "prdr";
    private static final String KEY_NAME = "prdn";
    private static final String KEY_QUANTITY = "prdq";
    private static final String KEY_PRICE = "prda";
    private static final String KEY_UNIVERS = "univers";
    private static final String KEY_RAYON = "rayon";

    private String reference;
    private String name;
    private Integer quantity;
    /**
     * The price is kept as text. The Float path uses String.valueOf, so 9.9f becomes "9.9" and a
     * null Float becomes "null".
     */
    private String price;
    private String univers;
    private String rayon;

    public Product() {
    }

    public Product(String reference, String name, Integer quantity, Float price, String univers, String rayon) {
        this.reference = reference;
        this.name = name;
        this.quantity = quantity;
        this.price = String.valueOf(price);
        this.univers = univers;
        this.rayon = rayon;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public void setPrice(Float price) {
        this.price = String.valueOf(price);
    }

    /**
     * This overload lets the caller supply the exact price text.
     */
    public void setPrice(String price) {
        this.price = price;
    }

    public void setUnivers(String univers) {
        this.univers = univers;
    }

    public void setRayon(String rayon) {
        this.rayon = rayon;
    }

    public String getQueryParameters(int number) {
        // The number comes from the builders' 1-based counter, so the first product gets keys such
        // as prdr1.
        String queryParameters = KEY_REFERENCE + number + "=" + reference;
        // A null name becomes "". Otherwise spaces become underscores, and then every character
        // other than A–Z, a–z or 0–9, underscores included, becomes "-": "Red T-shirt" becomes
        // "Red_T-shirt" and then "Red-T-shirt".
        queryParameters += "&" + KEY_NAME + number + "=" + (name == null ? "" : name.replace(" ", "_").replaceAll("[^A-Za-z0-9]", "-"));
        // Unset fields here are concatenated as the text "null".
        queryParameters += "&" + KEY_QUANTITY + number + "=" + quantity;
        queryParameters += "&" + KEY_PRICE + number + "=" + price;
        // For number 2 this gives
        // "prdp2k0=univers&prdp2d0=<univers>&prdp2k1=rayon&prdp2d1=<rayon>".
        queryParameters += "&prdp" + number + "k0=" + KEY_UNIVERS;
        queryParameters += "&prdp" + number + "d0=" + univers;
        queryParameters += "&prdp" + number + "k1=" + KEY_RAYON;
        queryParameters += "&prdp" + number + "d1=" + rayon;

        return queryParameters;
    }
}
