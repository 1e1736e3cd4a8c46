/*
 * Checks the query strings that the Eulerian builders produce for carts, estimates, product views
 * and searches, and what build() adds around them.
 */
package com.pelsanex.eulerian.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatezo.android.AppTestBase;

import org.junit.Test;

public class EulerianBuildersTest extends AppTestBase {

    /**
     * Query for the shoe as product 1: the name "Red Shoe!" becomes Red-Shoe-, and its two
     * parameters are keyed univers and rayon.
     */
    private static final String SHOE = "prdr1=R1&prdn1=Red-Shoe-&prdq1=2&prda1=1.5&prdp1k0=univers&prdp1d0=U&prdp1k1=rayon&prdp1d1=S";

    private static Product shoe() {
        return new Product("R1", "Red Shoe!", 2, 1.5f, "U", "S");
    }

    @Test
    public void buildersWriteTheirQueryStrings() {
        EulerianCart.Builder cart = new EulerianCart.Builder("/memocourse|liste").addProduct(shoe()).addProduct(new Product());
        // A product built with no arguments still writes every key, with null for its unset fields
        // and an empty name.
        assertEquals("scart=1&sccumul=0&" + SHOE + "&prdr2=null&prdn2=&prdq2=null&prda2=null&prdp2k0=univers&prdp2d0=null&prdp2k1=rayon&prdp2d1=null",
                cart.getFullQueryString());
        String full = cart.build().fullQueryString;
        // build() puts the builder's query after its own part, which carries the path as urlp and
        // an ea-android-referrer key.
        assertTrue(full, full.endsWith("&" + cart.getFullQueryString()) && full.contains("urlp=/memocourse|liste") && full.contains("ea-android-referrer="));

        assertEquals("estimate=1&ref=R1&type=quote&amount=30&" + SHOE, new EulerianEstimate.Builder("/e", "R1", "quote", 30).addProduct(shoe()).getFullQueryString());
        // Without a reference, type or amount, those keys are written as null.
        assertEquals("estimate=1&ref=null&type=null&amount=null", new EulerianEstimate.Builder("/e").getFullQueryString());
        // A product builder writes only the products, each one starting with &.
        assertEquals("&" + SHOE, new EulerianProduct.Builder("/p").addProduct(shoe()).getFullQueryString());
        assertEquals("eise=recherche_produit&eisk0=motcle&eisd0=lait&eisk1=results&eisd1=3", new EulerianSearch.Builder("/s", "lait", "3").getFullQueryString());
        assertEquals("/s", new EulerianSearch.Builder("/s", "lait", "3").build().path);
    }
}
