/*
 * Checks that opening the information screen from the drawer sends a tracking hit whose decoded
 * query carries urlp=/informations. It also checks that the stored hit is deleted from the
 * database once sent.
 */
package com.pelsanex.eulerian.network;

import com.pelsanex.eulerian.models.EulerianProperties;
import com.quatezo.android.AppTestBase;
import com.quatezo.android.activities.MainActivity;
import com.quatezo.android.adapters.NavigationDrawerAdapter;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.standin.StandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;

import nl.qbusict.cupboard.CupboardFactory;

public class PageTrackingTest extends AppTestBase {

    @Test
    public void openedPageIsSentToTheTrackerAndRemoved() throws Exception {
        MainActivity main = openMain();
        tapDrawer(main, NavigationDrawerAdapter.ITEM_INFO);
        // Hits are URL-encoded, so the path is searched for in the decoded text.
        idleUntil(() -> StandIn.trackingHits().stream().anyMatch(h -> decode(h).contains("urlp=/informations")));
        idleUntil(() -> CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(RuntimeEnvironment.getApplication()))
                .query(EulerianProperties.class).list().isEmpty());
    }

    /**
     * Any decoding failure, a bad escape included, fails the test as an AssertionError.
     */
    private static String decode(String query) {
        try {
            return URLDecoder.decode(query, "UTF-8");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
