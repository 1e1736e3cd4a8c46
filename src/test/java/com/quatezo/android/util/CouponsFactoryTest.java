/*
 * Checks how the CouponsFactory singleton splits offers into available, in-card and selected
 * lists. An offer is available only while its day/month/year end date with time is in the future
 * and its id is not among the card's CouponValidity ids. An offer on the card is marked selected
 * and takes the card's validity date. The second test sets the card ids after the offers, so the
 * split must also hold in that order.
 */
package com.quatezo.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatezo.android.models.pojos.Coupon;
import com.quatezo.android.models.pojos.CouponValidity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CouponsFactoryTest {

    private static Coupon coupon(String id, String endDate) {
        Coupon c = new Coupon();
        c.offerID = id;
        c.endDate = endDate;
        return c;
    }

    private static CouponValidity inCard(int id) {
        CouponValidity v = new CouponValidity();
        v.offerId = id;
        v.dateValidity = "31/12/2099";
        return v;
    }

    @Test
    public void expiredUnparsableAndInCardOffersLeaveTheAvailableList() {
        CouponsFactory factory = CouponsFactory.getInstance();
        factory.setOffersInCardIds(new ArrayList<>(Arrays.asList(inCard(2))));
        Coupon open = coupon("1", "31/12/2099 23:59:59");
        Coupon onCard = coupon("2", "31/12/2099 23:59:59");
        // Offer 3 has expired and offer 4's date is in another format, so both drop out of the
        // available list yet still count among the four offers.
        factory.setOffers(new ArrayList<>(Arrays.asList(open, onCard,
                coupon("3", "01/01/2000 00:00:00"), coupon("4", "2099-12-31"))));

        assertEquals(Arrays.asList(open), factory.getOffersStillAvailables());
        assertEquals(Arrays.asList(onCard), factory.getOffersInCard());
        assertTrue(onCard.isSelected);
        assertEquals("31/12/2099", onCard.validityDate);
        assertEquals(4, factory.getOffers().size());

        factory.updateSelection(open);
        // Selecting offer 1 gives its id as the Integer 1, although offerID is a String.
        assertEquals(Arrays.asList(1), factory.getSelectedOfferIds());
        factory.unselectOffersStillAvailables();
        assertTrue(factory.getSelectedOffers().isEmpty());
    }

    @Test
    public void cardIdsLoadedAfterTheOffersMoveThemToTheCardOnce() {
        CouponsFactory factory = CouponsFactory.getInstance();
        Coupon open = coupon("1", "31/12/2099 23:59:59");
        Coupon loaded = coupon("2", "31/12/2099 23:59:59");
        factory.setOffers(new ArrayList<>(Arrays.asList(open, loaded)));
        // Id 2 listed twice must still move offer 2 to the card only once, and id 9, which matches
        // no offer, adds nothing.
        factory.setOffersInCardIds(new ArrayList<>(Arrays.asList(inCard(2), inCard(2), inCard(9))));

        assertEquals(Arrays.asList(open), factory.getOffersStillAvailables());
        assertEquals(Arrays.asList(loaded), factory.getOffersInCard());
    }
}
