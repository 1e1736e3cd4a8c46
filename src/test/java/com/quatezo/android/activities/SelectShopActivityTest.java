/*
 * Tests SelectShopActivity's list, search, map and gas-station modes against the three shops
 * synced before each test. In normal mode, picking a shop stores it in Preferences and starts
 * MainActivity. Gas-station mode lists only shops with a station and returns the chosen id as the
 * activity result, leaving the stored shop unset. A map tap on a shop other than the loyalty
 * card's opens ShopConflictDialog; the choice made there sets the stored shop and clears stored
 * fuel prices.
 */
package com.quatezo.android.activities;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.quatezo.android.AppTestBase;
import com.quatezo.android.R;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.FuelPrices;
import com.quatezo.android.models.pojos.Shop;
import com.quatezo.android.tasks.GetFuelPricesTask;
import com.quatezo.android.tasks.GetShopsListTask;
import com.quatezo.android.util.Preferences;
import com.quatezo.android.views.ShopConflictDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SelectShopActivityTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void syncShops() throws Exception {
        // The shop sync runs inline, so every test starts with the three shops stored.
        new GetShopsListTask(app).run();
    }

    private static ListView loaded(SelectShopActivity select) {
        ListView list = select.findViewById(R.id.shops_list);
        // The adapter is set only once the shops have loaded, so waiting for it avoids reading an
        // empty list.
        idleUntil(() -> list.getAdapter() != null);
        return list;
    }

    private static String labels(ListView list) {
        StringBuilder labels = new StringBuilder();
        // substring(8) drops the first eight characters, the QUATEZO prefix and its space, so
        // QUATEZO BORDEAUX LAC reads BORDEAUX LAC. Every label, the last included, ends with a
        // semicolon.
        for (int i = 0; i < list.getCount(); i++) labels.append(((Shop) list.getItemAtPosition(i)).label.substring(8)).append(';');
        return labels.toString();
    }

    private static String startedClass() {
        // This takes the next started intent off the queue, so each call sees a different one.
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void listByNameFilteredByTextOrGeocodedZipcodeAndPickingAShopOpensMain() {
        SelectShopActivity select = start(SelectShopActivity.class, new Intent());
        ListView list = loaded(select);
        // With no location given, the list comes back in alphabetical order.
        assertEquals("BORDEAUX LAC;NANTES ATLANTIS;RENNES CESSON;", labels(list));

        Toolbar bar = select.findViewById(android.support.v7.appcompat.R.id.action_bar);
        SearchView search = (SearchView) bar.getMenu().findItem(R.id.menu_item_search).getActionView();
        // With submit set to false the query still filters, and a name match shows at once.
        search.setQuery("nantes", false);
        assertEquals("NANTES ATLANTIS;", labels(list));
        // No shop's zipcode starts with 350: the stand-in geocodes it to Rennes, 6 km from Cesson.
        search.setQuery("350", false);
        // The zipcode result arrives later than a name match, so the filtered list is waited for
        // before reading it.
        idleUntil(() -> list.getCount() > 0);
        assertEquals("RENNES CESSON;", labels(list));

        // No view is passed; position 0 is Rennes Cesson, which is stored as shop id 1.
        list.performItemClick(null, 0, 0);
        assertEquals(Long.valueOf(1), Preferences.from(app).getSelectedShopId());
        assertEquals(MainActivity.class.getName(), startedClass());
    }

    @Test
    public void mapTapOnAShopOtherThanTheCardsAsksWhichToKeepAndResetsTheShopData() throws Exception {
        // Shop 1 is selected with a card and shop 1's fuel prices are stored, so there is data for
        // the conflict to reset.
        Preferences.from(app).setSelectedShop(1);
        Preferences.from(app).setLoyatyCard("9130000000029", "4321");
        new GetFuelPricesTask(app, 1, false).run();
        // A location near Bordeaux is passed in, yet the list order stays the same as without one.
        Location bordeaux = new Location("gps");
        bordeaux.setLatitude(44.84);
        bordeaux.setLongitude(-0.58);
        SelectShopActivity select = start(SelectShopActivity.class, new Intent().putExtra(SelectShopActivity.EXTRA_USER_LOCATION, bordeaux));
        assertEquals("BORDEAUX LAC;NANTES ATLANTIS;RENNES CESSON;", labels(loaded(select)));

        shadowOf(select).clickMenuItem(R.id.menu_map);
        // One idle pass lets the map come up before its markers are read.
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = ((MapView) select.findViewById(R.id.shops_map)).getMap();
        // There is one marker per shop, and the first is Bordeaux Lac, whose info window is
        // tapped.
        assertEquals(3, map.getMarkers().size());
        Marker bordeauxLac = map.getMarkers().get(0);
        assertEquals("QUATEZO BORDEAUX LAC", bordeauxLac.getTitle());
        map.tapInfoWindow(bordeauxLac);

        // The card belongs to Nantes Atlantis: the negative button keeps the card's shop.
        idleUntil(() -> select.getSupportFragmentManager().findFragmentByTag(ShopConflictDialog.class.getName()) != null);
        DialogFragment conflict = (DialogFragment) select.getSupportFragmentManager().findFragmentByTag(ShopConflictDialog.class.getName());
        ((AlertDialog) conflict.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil(select::isFinishing);
        // Choosing to keep the card's shop stores shop 2, removes the fuel prices saved for shop 1
        // and starts MainActivity.
        assertEquals(Long.valueOf(2), Preferences.from(app).getSelectedShopId());
        assertEquals(0, cupboard().withDatabase(CupboardDBHelper.getConnection(app)).query(FuelPrices.class).list().size());
        assertEquals(MainActivity.class.getName(), startedClass());
    }

    @Test
    public void gasStationModeListsShopsWithAStationAndReturnsTheChosenId() {
        SelectShopActivity select = start(SelectShopActivity.class, new Intent().putExtra(SelectShopActivity.EXTRA_SHOP_WITH_GAS_STATION, true));
        ListView list = loaded(select);
        // Nantes Atlantis is left out, so position 0 is Bordeaux Lac, which is returned as shop_id
        // 3.
        assertEquals("BORDEAUX LAC;RENNES CESSON;", labels(list));
        list.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals(3, shadowOf(select).getResultIntent().getLongExtra("shop_id", 0));
        // The choice is only returned, so the stored shop stays unset.
        assertNull(Preferences.from(app).getSelectedShopId());
    }

    @Test
    public void gasStationModeClosesEachShopsConceptQuery() {
        loaded(start(SelectShopActivity.class, new Intent().putExtra(SelectShopActivity.EXTRA_SHOP_WITH_GAS_STATION, true)));
        // Building the gas-station list must leave no cursor open that is attributed to
        // SelectShopActivity.
        assertFalse(cursorLeftOpenBy(SelectShopActivity.class));
    }
}
