/*
 * Runs AddCouponsInCardTask and the two coupon-list tasks with an Added subscriber on the
 * EventBus, and checks the event counts and the card offers held by the CouponsFactory singleton.
 * The failing add must run after the successful one, because it is checked by showing that both
 * the count and the stored card offers stay as the first run left them.
 */
package com.quatezo.android.tasks;

import static org.junit.Assert.assertEquals;

import com.quatezo.android.AppTestBase;
import com.quatezo.android.models.pojos.CouponValidity;
import com.quatezo.android.util.CouponsFactory;
import com.quatezo.standin.StandIn;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;

public class AddCouponsInCardTaskTest extends AppTestBase {

    /**
     * One subscriber for three event types: count grows only on additions, and lists is shared by
     * both list-loaded events, so running the two list tasks gives 2.
     */
    public static class Added {
        public int count;

        public void onEvent(AddCouponsInCardTask.CouponsAdded e) {
            count++;
        }

        public int lists;

        public void onEvent(GetCouponsTask.CouponsLoaded e) {
            lists++;
        }

        public void onEvent(GetCouponsInCardTask.CouponsInCardLoaded e) {
            lists++;
        }
    }

    @Test
    public void keepsTheCardOffersTheServerReportsAndIsSilentOnError() throws Exception {
        Added added = new Added();
        EventBus.getDefault().register(added);

        // Of the two offers 501 and 504 sent, only 501 is on the card afterwards, carrying the
        // validity date the server returned.
        new AddCouponsInCardTask("9130000000029", new ArrayList<>(Arrays.asList(501, 504))).run();
        List<CouponValidity> onCard = CouponsFactory.getInstance().getOffersInCardIds();
        assertEquals(1, added.count);
        assertEquals(1, onCard.size());
        assertEquals(Integer.valueOf(501), onCard.get(0).offerId);
        assertEquals("31/12/2035", onCard.get(0).dateValidity);

        new AddCouponsInCardTask("9130000000099", new ArrayList<>(Arrays.asList(503))).run();
        assertEquals(1, added.count);
        assertEquals(onCard, CouponsFactory.getInstance().getOffersInCardIds());
    }

    @Test
    public void theCouponListsAnswerWhenTheServerAnswerIsCutOff() throws Exception {
        Added events = new Added();
        EventBus.getDefault().register(events);
        StandIn.cutOff(true);
        new GetCouponsTask().run();
        new GetCouponsInCardTask("9130000000029").run();
        assertEquals(2, events.lists);
    }
}
