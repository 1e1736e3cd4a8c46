/*
 * Covers the coupons screen: the tutorial gate, and loading offers and ticking them onto the
 * loyalty card. It also covers recovering a coupon list that arrived while the screen was paused,
 * the tile that sends users without a card to registration, and how CouponsListAdapter rebinds
 * recycled rows. The adapter tests fill the shared CouponsFactory singleton with their own offers
 * and call getView directly, passing a previous row to imitate recycling. StandIn.offersOnCard
 * reads back what the card holds after validation.
 */
package com.quatezo.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatezo.android.AppTestBase;
import com.quatezo.android.R;
import com.quatezo.android.activities.CouponsInCardActivity;
import com.quatezo.android.activities.MainActivity;
import com.quatezo.android.adapters.CouponsListAdapter;
import com.quatezo.android.models.pojos.Coupon;
import com.quatezo.android.tasks.GetCouponsTask;
import com.quatezo.android.tasks.GetMasterCouponTask;
import com.quatezo.android.util.CouponsFactory;
import com.quatezo.android.util.Preferences;
import com.quatezo.standin.StandIn;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

public class CouponsFragmentTest extends AppTestBase {

    /**
     * Opens the coupons screen, which starts on its tutorial, presses the button that leaves it,
     * and waits until the available count is filled in.
     */
    private static MainActivity openPastTutorial() throws Exception {
        MainActivity main = Screens.open("coupons", 1);
        assertTrue(Screens.screen(main) instanceof CouponsFragment);
        assertTrue(shown(main, R.id.tutorial_view));
        main.findViewById(R.id.showcoupons_button).performClick();
        TextView available = main.findViewById(R.id.available_coupons_text);
        idleUntil(() -> available.getText().length() > 0);
        return main;
    }

    @Test
    public void loadsTickedOffersOnTheCardAndListsThem() throws Exception {
        Preferences preferences = Preferences.from(RuntimeEnvironment.getApplication());
        preferences.setLoyatyCard("9130000000012", "1234");
        preferences.setLoyaltyCardName("Martin Claire");
        MainActivity main = openPastTutorial();
        // One offer is already on the card before anything is ticked, and the count is written
        // with two digits.
        idleUntil(() -> ((TextView) main.findViewById(R.id.card_coupon_count_text)).getText().toString().equals("01"));
        assertEquals("2 bons disponibles", ((TextView) main.findViewById(R.id.available_coupons_text)).getText().toString());

        ViewGroup list = main.findViewById(R.id.coupons_listview);
        assertEquals("Sur tout le café moulu", ((TextView) list.getChildAt(0).findViewById(R.id.coupon_title_text)).getText().toString());
        // Ticking a coupon brings up the download popup, whose validate button sends the selection
        // to the card.
        list.getChildAt(0).findViewById(R.id.coupon_selected_checkbox).performClick();
        assertTrue(shown(main, R.id.popup_download));
        main.findViewById(R.id.validate_button).performClick();

        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // After validation the card holds offers 501 and 502, and the count goes from 01 to 02.
        // The set comparison ignores their order.
        assertEquals(new LinkedHashSet<>(Arrays.asList(502, 501)), StandIn.offersOnCard("9130000000012"));
        assertEquals("02", ((TextView) main.findViewById(R.id.card_coupon_count_text)).getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's click run, which starts the activity listing the card's
        // coupons.
        shadowOf(Looper.getMainLooper()).idle();

        CouponsInCardActivity inCard = (CouponsInCardActivity) startNextActivity();
        ListView coupons = inCard.findViewById(R.id.coupons_listview);
        // The list adapter counts footer views too, so they are subtracted to count coupons only.
        assertEquals(2, coupons.getAdapter().getCount() - coupons.getFooterViewsCount());
    }

    /** Leaves the screen as soon as the full list download starts, and tells when that list is sent. */
    public static class LeaveDuringDownload {
        /**
         * Makes the screen pause only on the first full-list event, however many arrive.
         */
        boolean left;
        /**
         * Volatile because onEvent runs on the thread that posts the event, which may not be the
         * test thread polling this flag.
         */
        volatile boolean listSent;

        public void onEventMainThread(GetMasterCouponTask.MasterCouponLoaded loaded) {
            if (!left) {
                left = true;
                // Pausing as soon as the full list arrives leaves the screen away when the coupon
                // list result is posted.
                Screens.controller.pause();
            }
        }

        public void onEvent(GetCouponsTask.CouponsLoaded loaded) {
            listSent = true;
        }
    }

    @Test
    public void aListMissedWhileAwayIsFetchedOnReturn() throws Exception {
        MainActivity main = Screens.open("coupons", 1);
        LeaveDuringDownload away = new LeaveDuringDownload();
        // Registered before the click so that it sees the first MasterCouponLoaded event.
        EventBus.getDefault().register(away);
        main.findViewById(R.id.showcoupons_button).performClick();
        // The list is sent while the screen is paused, so the screen has to obtain it again after
        // resume.
        idleUntil(() -> away.listSent);
        Screens.controller.resume();
        TextView available = main.findViewById(R.id.available_coupons_text);
        idleUntil(() -> available.getText().length() > 0);
        // All three offers are listed once the screen is back.
        assertEquals("3 bons disponibles", available.getText().toString());
    }

    @Test
    public void withoutCardTheTileLeadsToRegistration() throws Exception {
        MainActivity main = openPastTutorial();
        // With no saved card, the tile invites registration.
        assertTrue(shown(main, R.id.card_register_text));
        main.findViewById(R.id.card_rlayout).performClick();
        idleUntil(() -> Screens.screen(main) instanceof CardScanFragment);
    }

    /** Two coupons still available, the first with a picture; the list's adapter with selection on. */
    private static CouponsListAdapter twoCoupons(String secondMedia) {
        ArrayList<Coupon> offers = new ArrayList<>();
        // Only the first coupon has a picture address; the second coupon's media comes from the
        // argument.
        for (String media : new String[] {"http://offers.retail-api.example/media/501.png", secondMedia}) {
            Coupon coupon = new Coupon();
            // Ids come out as 501 and 502, from the list size before each add.
            coupon.offerID = Integer.toString(501 + offers.size());
            coupon.header = "Bon";
            coupon.discount = "1";
            coupon.endDate = "31/12/2035 23:59:59";
            coupon.media = media;
            offers.add(coupon);
        }
        // The adapter reads its offers from the CouponsFactory singleton, which is shared state,
        // so each test sets it afresh.
        CouponsFactory.getInstance().setOffers(offers);
        return new CouponsListAdapter(RuntimeEnvironment.getApplication(), null, false, true);
    }

    @Test
    public void aRowReboundToACouponWithoutMediaDropsTheFormerPicture() {
        CouponsListAdapter adapter = twoCoupons(null);
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        View row = adapter.getView(0, null, list);
        ImageView picture = row.findViewById(R.id.coupon_product_image);
        // The picture loads asynchronously, so the test waits until a drawable is really present
        // before rebinding.
        idleUntil(() -> picture.getDrawable() != null);
        // Rebinding the same row to a coupon with null media must clear the picture, otherwise the
        // first coupon's image would remain.
        adapter.getView(1, row, list);
        assertNull(picture.getDrawable());
    }

    @Test
    public void withSelectionOffARecycledRowShowsItsOwnCouponsSelection() {
        CouponsListAdapter adapter = twoCoupons(null);
        // Only the first coupon is marked as selected.
        CouponsFactory.getInstance().getOffersStillAvailables().get(0).isSelected = true;
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        View row = adapter.getView(0, null, list);
        // Selection is turned off after the row was bound with it on.
        adapter.enableSelection(false);
        adapter.getView(1, row, list);
        // The recycled row must show the second coupon's unselected state rather than keep the
        // first coupon's tick.
        assertFalse(((CheckBox) row.findViewById(R.id.coupon_selected_checkbox)).isChecked());
    }
}
