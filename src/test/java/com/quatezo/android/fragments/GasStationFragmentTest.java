/*
 * Checks the fuel prices screen: the fuels and contact buttons of the selected shop's station, and
 * switching station through SelectShopActivity. It also covers a shop without a station, where the
 * nearest station is offered instead. Results come from background loads, so each check waits with
 * idleUntil, and the last shop chosen for its station is kept in Preferences.
 */
package com.quatezo.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatezo.android.AppTestBase;
import com.quatezo.android.R;
import com.quatezo.android.activities.MainActivity;
import com.quatezo.android.activities.SelectShopActivity;
import com.quatezo.android.models.pojos.Shop;
import com.quatezo.android.util.Preferences;

import org.junit.Test;

public class GasStationFragmentTest extends AppTestBase {

    private static String city(MainActivity main) {
        return ((TextView) main.findViewById(R.id.shop_name_text)).getText().toString();
    }

    @Test
    public void showsTheStationPricesAndChangesStation() throws Exception {
        MainActivity main = Screens.open("fuelprices", 1);
        assertTrue(Screens.screen(main) instanceof GasStationFragment);
        GridView fuels = main.findViewById(R.id.fuels_grid);
        // The first station lists six fuels.
        idleUntil(() -> fuels.getAdapter() != null && fuels.getAdapter().getCount() == 6);
        assertEquals("Cesson-sévigné", city(main));
        assertTrue(((TextView) main.findViewById(R.id.fuels_prices_datetime)).getText().length() > 0);
        main.findViewById(R.id.phone_button).performClick();
        // The phone button starts a tel: intent with the station's number.
        assertEquals("tel:0299000011", shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.location_button).performClick();
        // The location button opens a map route to the station's coordinates.
        assertEquals("http://maps.google.com/maps?daddr=48.122,-1.601", shadowOf(main).getNextStartedActivity().getDataString());

        main.findViewById(R.id.change_shop_button).performClick();
        // Kept so that the select screen's result can be delivered back to main.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        // The flag asks the select screen to offer shops that have a gas station.
        assertTrue(request.getBooleanExtra(SelectShopActivity.EXTRA_SHOP_WITH_GAS_STATION, false));
        Activity select = startNextActivity();
        ListView shops = select.findViewById(R.id.shops_list);
        // With the flag set, two shops are listed.
        idleUntil(() -> shops.getAdapter() != null && shops.getAdapter().getCount() == 2);
        for (int i = 0; i < shops.getAdapter().getCount(); i++) {
            // Picks the shop with id 3 wherever it sits in the list.
            if (((Shop) shops.getAdapter().getItem(i))._id == 3) {
                shops.performItemClick(null, i, 0);
            }
        }
        assertTrue(select.isFinishing());
        // Main is paused while the result is delivered and resumed afterwards, the order Android
        // follows on returning from an activity started for a result.
        Screens.controller.pause();
        shadowOf(main).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        Screens.controller.resume();
        // Shop 3's station is in Bordeaux and lists four fuels.
        idleUntil(() -> city(main).equals("Bordeaux") && fuels.getAdapter().getCount() == 4);
        assertEquals(Long.valueOf(3), Preferences.from(main).getLastShopIdSelectedWithGasStation());
    }

    @Test
    public void shopWithoutStationOffersTheNearestOne() throws Exception {
        // With station_id 2 the screen opens on the no-station layout.
        MainActivity main = Screens.open(3, MainActivity.EXTRA_START_FRAGMENT, "fuelprices", "station_id", "2");
        assertTrue(shown(main, R.id.no_station_layout));
        main.findViewById(R.id.search_station_button).performClick();
        // The search fills in the nearest station, in Bordeaux, and remembers shop 3.
        idleUntil(() -> city(main).equals("Bordeaux"));
        assertEquals(Long.valueOf(3), Preferences.from(main).getLastShopIdSelectedWithGasStation());
    }
}
