/*
 * Shows one shop's fuel station: its city, address, phone, a fixed map preview and a grid of fuel
 * prices. onActivityCreated binds the views and settles shopId, and each onResume looks up that
 * shop's first concept of type "sta" in the local database. If one is found, init fills the views
 * and starts GetFuelPricesTask in the background; the task's FuelPricesLoaded event reaches
 * onEventMainThread through EventBus, which is registered only between onResume and onPause.
 * shopId, conceptFuel and currentUserLocation are shared by the click handlers, the lifecycle
 * callbacks and the async callbacks. A shop chosen in the picker is stored by onActivityResult and
 * reloaded by the next onResume.
 */
package com.quatezo.android.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelsanex.eulerian.models.EulerianProperties;
import com.pelsanex.eulerian.network.EulerianApi;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.quatezo.android.R;
import com.quatezo.android.activities.SelectShopActivity;
import com.quatezo.android.adapters.FuelsListAdapter;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.ConceptDetail;
import com.quatezo.android.models.pojos.FuelPrices;
import com.quatezo.android.models.pojos.Shop;
import com.quatezo.android.tasks.GetFuelPricesTask;
import com.quatezo.android.util.Animations;
import com.quatezo.android.util.ErrorDialog;
import com.quatezo.android.util.PermissionsManager;
import com.quatezo.android.util.Preferences;
import com.quatezo.android.util.Utility;
import com.localytics.android.Localytics;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

public class GasStationFragment extends ELeclercFragment {

    /**
     * Shop whose station is shown. It is set by build(Long), the picker result, the search button
     * or the preferences fallback, and must be non-null by onResume because the query calls
     * toString on it.
     */
    private Long shopId;
    /**
     * Station record being displayed. onResume resets it to null, and the map, phone and
     * directions handlers do nothing while it is null.
     */
    private ConceptDetail conceptFuel;

    private View noStationView;
    private View gasStationView;
    private ProgressBar loadingProgress;

    private MapView mapView;
    private TextView shopLabelText;
    private TextView shopAddressText;
    private TextView fuelsPricesDatetime;
    private Button changeGasStationButton;
    private Button locationButton;
    private Button phoneButton;
    private Button searchStationButton;

    private GridView fuelsList;
    /**
     * Last known device location, filled asynchronously when permission allows. It is passed to
     * the shop picker only if present.
     */
    private Location currentUserLocation;

    /**
     * Leaves shopId null, so onActivityCreated falls back to the stored preferences.
     */
    public static GasStationFragment build() {
        return new GasStationFragment();
    }

    /**
     * Presets shopId directly on the field; the preference fallback applies only while it is null.
     */
    public static GasStationFragment build(Long shopId) {
        GasStationFragment gf = new GasStationFragment();
        gf.shopId = shopId;
        return gf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_gasstation, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        if (view != null) {
            mapView = (MapView) view.findViewById(R.id.shop_map);
            // MapView needs the host lifecycle forwarded to it: onCreate here, then onResume,
            // onPause, onLowMemory and onDestroy further down.
            mapView.onCreate(savedInstanceState);

            MapsInitializer.initialize(getActivity());

            gasStationView = view.findViewById(R.id.gasstation_layout);
            loadingProgress = (ProgressBar) view.findViewById(R.id.loading_progress);

            shopLabelText = (TextView) view.findViewById(R.id.shop_name_text);
            shopAddressText = (TextView) view.findViewById(R.id.shop_address_text);
            changeGasStationButton = (Button) view.findViewById(R.id.change_shop_button);
            locationButton = (Button) view.findViewById(R.id.location_button);
            phoneButton = (Button) view.findViewById(R.id.phone_button);

            fuelsList = (GridView) view.findViewById(R.id.fuels_grid);
            // The GridView shows this view in place of the grid while its adapter has no items.
            fuelsList.setEmptyView(view.findViewById(R.id.empty_list_text));

            noStationView = view.findViewById(R.id.no_station_layout);
            searchStationButton = (Button) view.findViewById(R.id.search_station_button);

            fuelsPricesDatetime = (TextView) view.findViewById(R.id.fuels_prices_datetime);

            // Opens the shop picker limited by the "shopWithGasStation" flag; the chosen shop
            // comes back through onActivityResult with the same request code.
            changeGasStationButton.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), SelectShopActivity.class);

                if (currentUserLocation != null) {
                    intent.putExtra("userLocation", currentUserLocation);
                }

                intent.putExtra("shopWithGasStation", true);
                startActivityForResult(intent, SelectShopActivity.PICK_SHOP_WITH_GAS_STATION);
            });

            // Asks any ACTION_VIEW handler for directions to the station's coordinates.
            locationButton.setOnClickListener(v -> {
                if (conceptFuel != null) {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?daddr=" + conceptFuel.latitude + "," + conceptFuel.longitude));
                    startActivity(intent);
                }
            });

            phoneButton.setOnClickListener(v -> {
                if (conceptFuel != null) {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + conceptFuel.telephone)));
                }
            });

            // Finds the station nearest to the currently selected shop across every stored shop.
            // If none exists, the progress bar is swapped back for the no-station layout;
            // otherwise the station's shop becomes shopId and init redraws everything.
            searchStationButton.setOnClickListener(v -> {
                Animations.crossFade(loadingProgress, noStationView);

                Shop shop = Preferences.from(getActivity()).getSelectedShop();
                // Serves only as a coordinate holder so that distanceTo can be used in
                // getTheClosestGasStation.
                Location shopLocation = new Location("");
                shopLocation.setLatitude(shop.latitude);
                shopLocation.setLongitude(shop.longitude);

                conceptFuel = getTheClosestGasStation(shopLocation);
                if (conceptFuel == null) {
                    Animations.crossFade(noStationView, loadingProgress);
                    return;
                }
                shopId = conceptFuel.shopId;
                init();
            });

            getActivity().setTitle(R.string.menu_fuel_prices);

            // Fallback order: the value passed to build, then the last shop shown with a station,
            // then the currently selected shop. For example, build() with a stored last station
            // shop of 12 shows shop 12 whatever shop is selected.
            if (shopId == null) {
                shopId = Preferences.from(getActivity()).getLastShopIdSelectedWithGasStation();
                if (shopId == null) {
                    shopId = Preferences.from(getActivity()).getSelectedShopId();
                }
            }

            // Analytics: a page view and a named event, sent once per view creation.
            EulerianApi.getInstance().track(
                    new EulerianProperties.Builder<>("/prixcarburant").build()
            );
            Localytics.tagEvent("Carburants");

            // Asks for location permission; the answer arrives in onRequestPermissionsResult.
            PermissionsManager.getLocationPermission(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker's request code is handled. The lifecycle calls this before onResume, so
        // the new shopId is the one onResume queries; a result without the extra yields -1.
        if (requestCode == SelectShopActivity.PICK_SHOP_WITH_GAS_STATION) {
            if (Activity.RESULT_OK == resultCode && data != null) {
                shopId = data.getLongExtra("shop_id", -1);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Being offline only shows a dialog; the database lookup below still runs.
        if (!Utility.isOnline(getActivity())) {
            ErrorDialog.showDialog(getFragmentManager(),
                    getString(Utility.isAirplaneModeOn(getActivity()) ? R.string.error_noconnection_airplanetext : R.string.error_noconnectiontext), false);
        }

        mapView.onResume();
        // Registration here and unregistration in onPause pair up, so price events posted while
        // paused are not delivered.
        EventBus.getDefault().register(this);

        // Cleared so that a station from an earlier shopId is not kept when the new shop has none.
        conceptFuel = null;

        DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(getActivity()));
        QueryResultIterable<ConceptDetail> concepts = dbc.query(ConceptDetail.class)
                .withSelection("shopId = ?", shopId.toString()).query();

        // Takes the first "sta" concept in query order and closes the iterator afterwards to
        // release its cursor.
        for (ConceptDetail conceptDetail : concepts) {
            if (conceptDetail.type.equals("sta") && conceptFuel == null) {
                conceptFuel = conceptDetail;
                break;
            }
        }
        concepts.close();

        // No station: the progress bar gives way to the no-station layout with its search button.
        if (conceptFuel == null) {
            Animations.crossFade(noStationView, loadingProgress);
        } else {
            init();
        }
    }

    /**
     * Requires a non-null conceptFuel. It remembers shopId as the last station shop, fills the
     * texts and map, starts the price fetch and refreshes the user location.
     */
    private void init() {
        Preferences.from(getActivity()).setLastShopIdSelectedWithGasStation(shopId);
        // Capitalises only the first letter using French case rules, e.g. "BORDEAUX" becomes
        // "Bordeaux".
        shopLabelText.setText(conceptFuel.city.substring(0, 1).toUpperCase(Locale.FRENCH) + conceptFuel.city.substring(1).toLowerCase(Locale.FRENCH));
        shopAddressText.setText(conceptFuel.getCombinedAddress());
        phoneButton.setText(conceptFuel.telephone);

        // Centres the map at zoom 13 with every gesture disabled, so it acts as a fixed preview.
        mapView.getMapAsync((googleMap -> {
            LatLng latLng = new LatLng(conceptFuel.latitude, conceptFuel.longitude);
            mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
            mapView.getMap().getUiSettings().setAllGesturesEnabled(false);
        }));


        // Runs on an AsyncExecutor background thread with the application context; the result
        // comes back as a FuelPricesLoaded event, not as a return value.
        AsyncExecutor.create().execute(new GetFuelPricesTask(getActivity().getApplicationContext(), conceptFuel.shopId, true));

        // Below Android M permissions are granted at install; from M on, both fine and coarse
        // location must be granted. Errors are ignored, leaving currentUserLocation as it was.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))) {
            ReactiveLocationProvider locationProvider = new ReactiveLocationProvider(getActivity());
            locationProvider.getLastKnownLocation()
                    .subscribe(location -> currentUserLocation = location,
                            throwable -> { /* ignored */ });
        }
    }

    /**
     * EventBus calls onEventMainThread methods on the UI thread, so views can be touched here.
     * lastSynced is shown as the locale's short date followed by its short time, then a new
     * adapter replaces the grid and the station layout fades in over the progress bar.
     */
    public void onEventMainThread(GetFuelPricesTask.FuelPricesLoaded fuelPricesLoaded) {
        FuelPrices fuelPrices = fuelPricesLoaded.getFuelPrices();
        DateFormat shortDate = android.text.format.DateFormat.getDateFormat(getContext());
        DateFormat shortTime = android.text.format.DateFormat.getTimeFormat(getContext());
        fuelsPricesDatetime.setText(shortDate.format(fuelPrices.lastSynced) + " " + shortTime.format(fuelPrices.lastSynced));

        fuelsList.setAdapter(new FuelsListAdapter(getActivity(), fuelPrices));
        Animations.crossFade(gasStationView, loadingProgress);
    }

    /**
     * Chooses among five hour layouts: closed if o and om are both empty; two ranges o–fm and om–f
     * if fm and om are both set; o–fm if only fm is set; om–f if only om is set; otherwise o–f.
     * For example, o=8:00, fm=12:00, om=14:00, f=19:00 gives the two-range layout.
     */
    private void setOpeningTime(TextView dayText, int dayOfWeek, int dayRes, String o, String fm, String om, String f) {
        String hours;
        if (TextUtils.isEmpty(o) && TextUtils.isEmpty(om)) {
            hours = getContext().getString(R.string.shop_closed);
        } else if (!TextUtils.isEmpty(fm) && !TextUtils.isEmpty(om)) {
            hours = getContext().getString(R.string.shop_times2, o, fm, om, f);
        } else if (!TextUtils.isEmpty(fm)) {
            hours = getContext().getString(R.string.shop_times1, o, fm);
        } else if (!TextUtils.isEmpty(om)) {
            hours = getContext().getString(R.string.shop_times1, om, f);
        } else {
            hours = getContext().getString(R.string.shop_times1, o, f);
        }

        Spannable textHours = new SpannableString(getActivity().getString(dayRes, hours));
        // Colours the first three characters blue, so the text formatted from dayRes must be at
        // least three characters long or setSpan throws.
        textHours.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.blue)), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        dayText.setText(textHours);

        // dayOfWeek is compared with Calendar.DAY_OF_WEEK (SUNDAY=1 to SATURDAY=7), and only
        // today's row is bolded.
        if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == dayOfWeek) {
            dayText.setTypeface(dayText.getTypeface(), Typeface.BOLD);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Turns off the my-location layer before the map is destroyed.
        mapView.getMap().setMyLocationEnabled(false);
        mapView.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        mapView.onPause();
    }

    /**
     * Issues one query for all shops, then one concept query per shop, and keeps every "sta"
     * concept. The list is sorted by straight-line distance from shopLocation, ascending, and the
     * nearest is returned, or null when no shop has a station.
     */
    private ConceptDetail getTheClosestGasStation(final Location shopLocation) {
        DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(getActivity()));

        QueryResultIterable<Shop> shops = dbc.query(Shop.class).query();
        List<ConceptDetail> conceptsArray = new ArrayList<ConceptDetail>();

        for (Shop s : shops) {
            QueryResultIterable<ConceptDetail> concepts = dbc.query(ConceptDetail.class)
                    .withSelection("shopId = ?", s._id.toString()).query();
            for (ConceptDetail conceptDetail : concepts) {
                if (conceptDetail.type.equals("sta")) {
                    conceptsArray.add(conceptDetail);
                }
            }
            concepts.close();
        }
        shops.close();

        Collections.sort(conceptsArray, new Comparator<ConceptDetail>() {
            @Override
            public int compare(ConceptDetail lhs, ConceptDetail rhs) {
                // ascending by distance from the shop
                Location lhsLocation = new Location("");
                lhsLocation.setLatitude(lhs.latitude);
                lhsLocation.setLongitude(lhs.longitude);

                Location rhsLocation = new Location("");
                rhsLocation.setLatitude(rhs.latitude);
                rhsLocation.setLongitude(rhs.longitude);

                // distanceTo returns metres as a float, widened for Double.compare; both distances
                // are recomputed on every comparison.
                return Double.compare(shopLocation.distanceTo(lhsLocation), shopLocation.distanceTo(rhsLocation));
            }
        });

        return (conceptsArray.size() == 0) ? null : conceptsArray.get(0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The location request is handled here; on a grant the last known location is fetched
        // as in init(), and other codes go to super.
        if (requestCode == PermissionsManager.REQUEST_LOCATION_PERMISSION) {
            // On denial a snackbar is shown and currentUserLocation stays null, so the picker
            // opens without a location.
            if (!PermissionsManager.verifyPermissions(grantResults)) {
                Utility.snackBarShow(getView(), R.string.permissions_location_denied);
            } else {
                ReactiveLocationProvider locationProvider = new ReactiveLocationProvider(getActivity());
                locationProvider.getLastKnownLocation()
                        .subscribe(location -> currentUserLocation = location,
                                throwable -> { /* ignored */ });
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
