/*
 * Checks HttpHelper's two request calls: executeAndParseHttpRequest returns the response body for
 * a 200, and executeHttpRequest throws UnexpectedResponseCodeException carrying the status for any
 * other code.
 */
package com.quatezo.android.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quatezo.android.AppTestBase;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelperTest extends AppTestBase {

    private static HttpURLConnection open(String url) throws Exception {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    /**
     * Passes only if UnexpectedResponseCodeException carries exactly this code. A normal return
     * reaches fail, and any other exception type propagates and fails the test as well.
     */
    private static void assertRejected(int code, String url, String body) throws Exception {
        try {
            HttpHelper.executeHttpRequest(open(url), body);
            fail("no exception for " + url);
        } catch (HttpHelper.UnexpectedResponseCodeException e) {
            assertEquals(code, e.getResponseCode());
        }
    }

    @Test
    public void aTwoHundredGivesTheBodyAndAnyOtherCodeThrowsIt() throws Exception {
        assertTrue(HttpHelper.executeAndParseHttpRequest(open("https://ws.shopapi.example/api/v1/splash?api-key=YOUR_API_KEY"), null)
                .contains("printemps.html"));
        // A body is posted as given; without one the same URL is a GET the service does not answer.
        String balance = "https://ws.card-api.example/webservices/SoldeCarteV2.php";
        assertTrue(HttpHelper.executeAndParseHttpRequest(open(balance), "card=1&pin=1").contains("700001"));
        assertRejected(404, balance, null);
        // The splash endpoint called without its api-key query is answered with 403.
        assertRejected(403, "https://ws.shopapi.example/api/v1/splash", null);
    }
}
