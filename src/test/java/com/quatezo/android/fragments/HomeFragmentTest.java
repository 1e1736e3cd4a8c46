/*
 * Robolectric tests of the home screen shown by MainActivity. Setup aligns the clock, selects shop
 * 1 and stores a loyalty card before the activity starts. Each test then waits with idleUntil for
 * the asynchronous loads to reach the views. The tests check shop hours, the ad and catalog
 * adapters and the card balance. They also post events on the default EventBus, as the loading
 * tasks would, to drive the screen directly.
 */
package com.quatezo.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.quatezo.android.AppTestBase;
import com.quatezo.android.R;
import com.quatezo.android.activities.MainActivity;
import com.quatezo.android.models.pojos.Ad;
import com.quatezo.android.models.pojos.CardBalance;
import com.quatezo.android.models.pojos.Shop;
import com.quatezo.android.tasks.GetCardBalanceTask;
import com.quatezo.android.util.Preferences;

import de.greenrobot.event.EventBus;

import it.sephiroth.android.library.widget.HListView;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class HomeFragmentTest extends AppTestBase {

    private MainActivity activity;
    private ViewPager ads;

    @Before
    public void openHome() throws Exception {
        // Sets the shadowed SystemClock to the wall clock, so code reading SystemClock and the
        // Instant.now() based ad dates agree on what "now" and "today" are.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        selectShop(1);
        // The card must be stored before the activity starts so the home screen has a card whose
        // balance and holder name it can load.
        Preferences.from(org.robolectric.RuntimeEnvironment.getApplication()).setLoyatyCard("9130000000012", "1234");
        activity = start(MainActivity.class, new Intent());
        // Kept as a field because two tests wait on and read this pager's adapter.
        ads = (ViewPager) activity.findViewById(R.id.ads_pager);
    }

    /**
     * Throws ClassCastException if the id does not name a TextView, and NullPointerException if
     * the view is absent.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsShopHoursActiveAdsCatalogsAndCardBalance() {
        HListView catalogs = (HListView) activity.findViewById(R.id.prospectus_hlist);
        // The expected text is built from the same format resource with 12.5f, so it follows the
        // formatting the app applies.
        String balance = activity.getString(R.string.card_amount, 12.5f);
        // The three loads finish asynchronously and in no fixed order, so all three conditions are
        // awaited before any adapter is read.
        idleUntil(() -> ads.getAdapter() != null && catalogs.getAdapter() != null && balance.equals(text(R.id.card_price_text)));

        Shop shop = Preferences.from(activity).getSelectedShop();
        String hours = shop.getOpeningHoursForToday(activity);
        assertEquals("Quatezo rennes cesson", activity.getTitle().toString());
        // A "closed" value switches to a separate resource; otherwise the label and the hours are
        // joined by a single space.
        assertEquals(hours.equals("closed") ? activity.getString(R.string.shop_hours_today_closed)
                : activity.getString(R.string.shop_hours_today) + " " + hours, text(R.id.shop_hours_text));
        assertEquals(2, ads.getAdapter().getCount());
        assertEquals(2, catalogs.getAdapter().getCount());
        assertTrue(catalogs.isShown());
        assertEquals("Martin Claire", text(R.id.card_title_text));
    }

    @Test
    public void storesTheCardBalanceToTheCent() {
        // The first load's 12.5 is stored as whole cents, 1250; waiting for it keeps that load
        // from overwriting the value posted below.
        idleUntil(() -> Integer.valueOf(1250).equals(Preferences.from(activity).getLoyaltyCardBalance()));
        CardBalance balance = new CardBalance();
        // 2.35f is slightly below 2.35 in binary, so times 100 it is just under 235; the expected
        // 235 needs rounding, where truncation would give 234.
        balance.solde = 2.35f;
        // Posts the event the card balance task posts, with a null error; the assertion right
        // after relies on the subscriber running during post.
        EventBus.getDefault().post(new GetCardBalanceTask.CardBalanceLoaded(balance, null));
        assertEquals(Integer.valueOf(235), Preferences.from(activity).getLoyaltyCardBalance());
    }

    /**
     * Only the date range and image url are set; dates are ISO-8601 instants in UTC.
     */
    private static Ad ad(String begin, String end) {
        Ad ad = new Ad();
        ad.beginDate = begin;
        ad.endDate = end;
        ad.url = "http://banners.retail-api.example/img/a.jpg";
        return ad;
    }

    @Test
    public void onlyAdsActiveNowStayAndNoAdsHidesTheCarousel() {
        idleUntil(() -> ads.getAdapter() != null);
        // Only the first ad spans now: the second starts in the future and the third has already
        // ended, so one page must remain.
        EventBus.getDefault().post(new ArrayList<>(Arrays.asList(ad("2020-01-01T00:00:00Z", "2099-01-01T00:00:00Z"),
                ad("2098-01-01T00:00:00Z", "2099-01-01T00:00:00Z"), ad("2020-01-01T00:00:00Z", "2021-01-01T00:00:00Z"))));
        idleUntil(() -> ads.getAdapter().getCount() == 1);

        // An empty list must hide both the pager and its page indicator.
        EventBus.getDefault().post(new ArrayList<Ad>());
        idleUntil(() -> !ads.isShown());
        assertFalse(activity.findViewById(R.id.ads_page_indicator).isShown());
    }
}
