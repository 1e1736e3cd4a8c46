/*
 * Builds catalog and product image URLs by formatting names into fixed templates with the US
 * locale.
 */
package com.quatezo.android.util;

import java.util.Locale;

public class ImageUrls {
    public static String getCoverUrl(String name){
        final String prefix = "http://catalog-images.example/%1$s.jpg";
        // Strips everything from the last dot, e.g. "spring.v2.png" becomes "spring.v2"; a name
        // without a dot is used as is.
        name = name.contains(".")?name.substring(0,name.lastIndexOf(".")):name;
        return formatImageUrl(prefix, name);
    }
    public static String getPageUrl(String name, String page, boolean isHighQuality, boolean isLowQuality){
        final String prefix = "http://catalog-images.example/%1$s/%2$s%3$s.jpg";
        page = page.replace(".jpg", "");
        // High quality wins when both flags are true, giving suffix "_HD"; with neither flag the
        // suffix is empty, and page "p3.jpg" becomes "p3".
        return formatImageUrl(prefix, name, page, isHighQuality?"_HD":isLowQuality?"_SD":"");
    }

    public static String getProductUrl(String name, String image){
        final String prefix = "http://catalog-images.example/%1$s/%2$s.jpg";
        image = image.contains(".")?image.substring(0,image.lastIndexOf(".")):image;
        return formatImageUrl(prefix, name, image);
    }

    public static String getProductByEanUrl(String ean){
        final String prefix = "http://product-images.example/is/image/gtinternet/%s?wid=250";
        return formatImageUrl(prefix, ean);
    }

    private static String formatImageUrl(String toFormat, Object... params){
        return String.format(Locale.US, toFormat, params);
    }
}
