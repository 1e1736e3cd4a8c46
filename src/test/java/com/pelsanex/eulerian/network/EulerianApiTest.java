/*
 * Tests that a tracking hit stored in the Cupboard database survives a failed send and goes out
 * ahead of the next hit once the tracking host can be reached. A ProxySelector set as the JVM
 * default routes tracking.* hosts through a proxy nobody answers on. Its connectFailed callback
 * raises a flag that the test waits on.
 */
package com.pelsanex.eulerian.network;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelsanex.eulerian.models.EulerianProperties;
import com.quatezo.android.AppTestBase;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.standin.StandIn;

import nl.qbusict.cupboard.DatabaseCompartment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

public class EulerianApiTest extends AppTestBase {

    /**
     * Written from the HTTP client's thread when the proxy connection fails and read by the test
     * thread, hence volatile.
     */
    private volatile boolean sendFailed;

    // The tracking host goes through a proxy nobody listens on, as if it were unreachable.
    private final ProxySelector unreachableTracking = new ProxySelector() {
        @Override
        public List<Proxy> select(URI uri) {
            // Only hosts starting with "tracking." go through the dead proxy; every other host
            // connects directly.
            return Collections.singletonList(uri.getHost().startsWith("tracking.")
                    ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)) : Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            sendFailed = true;
        }
    };

    @Test
    public void aHitStaysQueuedWhileTheTrackingHostIsUnreachableAndIsSentWithTheNextOne() {
        DatabaseCompartment dbc = cupboard().withDatabase(CupboardDBHelper.getConnection(RuntimeEnvironment.getApplication()));
        // The JVM-wide default is saved and put back in finally, so later tests reach the tracking
        // host even if the wait fails.
        ProxySelector standard = ProxySelector.getDefault();
        ProxySelector.setDefault(unreachableTracking);
        try {
            EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/accueil").build());
            idleUntil(() -> sendFailed);
        } finally {
            ProxySelector.setDefault(standard);
        }
        assertEquals(1, dbc.query(EulerianProperties.class).list().size());
        assertTrue(StandIn.trackingHits().isEmpty());

        EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/prospectus").build());
        // With the normal selector back, this second track sends both stored hits, and the table
        // empties once both are gone.
        idleUntil(() -> dbc.query(EulerianProperties.class).list().isEmpty());
        List<String> hits = StandIn.trackingHits();
        assertEquals(2, hits.size());
        // The older hit is sent first.
        assertTrue(hits.get(0).contains("accueil"));
        assertTrue(hits.get(1).contains("prospectus"));
    }
}
