/*
 * Checks that Utility.getQueryParameter maps each query name to its first decoded value. With
 * univers_id given twice, 4 is kept and 9 dropped, and a%20b becomes a b; a URI with no query
 * gives an empty map.
 */
package com.quatezo.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.quatezo.android.AppTestBase;

import org.junit.Test;

import java.util.Map;

public class UtilityTest extends AppTestBase {

    @Test
    public void getQueryParameterMapsEachNameToItsFirstDecodedValue() {
        Map<String, String> params = Utility.getQueryParameter(Uri.parse("quatezo://promos?univers_id=4&rayon_id=a%20b&univers_id=9"));
        assertEquals(2, params.size());
        assertEquals("4", params.get("univers_id"));
        assertEquals("a b", params.get("rayon_id"));
        assertTrue(Utility.getQueryParameter(Uri.parse("quatezo://home")).isEmpty());
    }
}
