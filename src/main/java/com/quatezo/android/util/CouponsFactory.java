/*
 * Holds the app-wide coupon state in one lazily created instance: the full offer list, an id
 * lookup, the offers still available for selection and the offers already on the loyalty card.
 * setOffers and setOffersInCardIds each rerun the card exclusion, so they may be called in either
 * order and the available and in-card lists still end up split by the stored card ids. Selection
 * is a flag on each shared Coupon object, toggled by callers and read back from the available
 * list.
 */
package com.quatezo.android.util;

import android.util.Log;
import android.util.SparseArray;

import com.quatezo.android.models.pojos.Coupon;
import com.quatezo.android.models.pojos.CouponValidity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CouponsFactory {

    private static CouponsFactory _instance = null;
    private SparseArray<Coupon> offersByOfferId;
    private ArrayList<Coupon> offersStillAvailables;
    private ArrayList<Coupon> offersInCard;
    private ArrayList<CouponValidity> offersInCardIds;
    private ArrayList<Coupon> offers;

    private CouponsFactory() {
        this.offersByOfferId = new SparseArray<>();
        this.offersStillAvailables = new ArrayList<>();
        this.offersInCard = new ArrayList<>();
        this.offersInCardIds = new ArrayList<>();
        this.offers = new ArrayList<>();
    }

    /**
     * Get the singleton instance
     * @return instance
     */
    public static CouponsFactory getInstance() {
        if (_instance == null) {
            _instance = new CouponsFactory();
        }
        return _instance;
    }

    public ArrayList<Coupon> getOffers() {
        return offers;
    }

    /**
     * Both lists are fresh copies of the argument; the id map must be loaded before excluding card
     * offers because the exclusion looks coupons up by id.
     */
    public void setOffers(ArrayList<Coupon> offers) {
        this.offers = new ArrayList<>(offers);
        this.offersStillAvailables = new ArrayList<>(offers);
        this.loadOffersHashpMap();
        // Move offers already in the card out of the available list
        this.excludeOffersInCard();

        // Remove expired offers
        SimpleDateFormat exportFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        Date today = new Date();
        // Loops over the argument, not the field; an offer whose endDate is earlier than now, or
        // fails to parse in the dd/MM/yyyy HH:mm:ss pattern, is removed from the available list
        // but stays in offers.
        for (Coupon offer : offers) {
            try {
                Log.d("debug","offer.endDate" + offer.endDate);
                Date offerExpireDate = exportFormatter.parse(offer.endDate);
                if (offerExpireDate.before(today))
                    this.offersStillAvailables.remove(offer);
            } catch (ParseException pe){
                pe.printStackTrace();
                this.offersStillAvailables.remove(offer);
            }
        }
    }

    public ArrayList<Coupon> getOffersInCard() {
        return offersInCard;
    }

    public void setOffersInCard(ArrayList<Coupon> offersInCard) {
        this.offersInCard = offersInCard;
    }

    public ArrayList<CouponValidity> getOffersInCardIds() {
        return offersInCardIds;
    }

    public ArrayList<Coupon> getOffersStillAvailables() {
        return offersStillAvailables;
    }

    public void setOffersInCardIds(ArrayList<CouponValidity> offersInCardIds) {
        this.offersInCardIds = offersInCardIds;
        // Emptied before excluding so that offers from a previous card id list don't linger; only
        // ids already present in the lookup are added back.
        this.offersInCard = new ArrayList<>();

        // Move offers already in the card out of the available list
        this.excludeOffersInCard();
    }

    private void loadOffersHashpMap() {
        for (Coupon coupon : offers) {
            // Integer.parseInt throws NumberFormatException on a non-numeric offerID; a repeated
            // id keeps the later coupon.
            offersByOfferId.put(Integer.parseInt(coupon.offerID), coupon);
        }
    }

    private void excludeOffersInCard() {
        for (CouponValidity couponValidity : offersInCardIds) {
            Coupon offerGet = offersByOfferId.get(couponValidity.offerId);

            if (offerGet != null) {
                // Marks the same Coupon object that offers references, so the validity date and
                // selected flag show up there too.
                offerGet.validityDate = couponValidity.dateValidity;
                offerGet.isSelected = true;
                if (this.offersStillAvailables.contains(offerGet)) {
                    this.offersStillAvailables.remove(offerGet);
                }
                if (!this.offersInCard.contains(offerGet)) {
                    this.offersInCard.add(offerGet);
                }

            }
        }
    }

    public void updateSelection(Coupon offer) {
        offer.isSelected = !offer.isSelected;
    }

    public void unselectOffersStillAvailables() {
        for (Coupon offer : this.offersStillAvailables) {
            offer.isSelected = false;
        }
    }
    public ArrayList<Coupon> getSelectedOffers() {
        ArrayList<Coupon> offers = new ArrayList<>();
        // Only available offers are scanned, so coupons moved to the card are left out even though
        // their flag is set.
        for (Coupon offer : this.offersStillAvailables) {
            if (offer.isSelected) {
                offers.add(offer);
            }
        }
        return offers;
    }

    public ArrayList<Integer> getSelectedOfferIds() {
        ArrayList<Integer> offerIds = new ArrayList<>();
        for (Coupon offer : this.offersStillAvailables) {
            if (offer.isSelected) {
                offerIds.add(Integer.parseInt(offer.offerID));
            }
        }
        return offerIds;
    }
}
