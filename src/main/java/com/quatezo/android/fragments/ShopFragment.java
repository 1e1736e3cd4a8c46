/*
 * Shows one shop's details: name, address, weekly opening hours, phone, a fixed map, the concepts
 * offered there and a rotating banner of exception notices. onResume picks the shop. It uses the
 * local Cupboard database row whose id was given to build(String), or else the shop stored in
 * Preferences, and then refills every view from it. onActivityCreated must run first, because it
 * binds the views and button listeners that onResume fills. Each of the seven day rows goes
 * through getDayDate and setOpeningTime, which lays per-date opening and closure exceptions over
 * the regular hours. The MapView receives the host's lifecycle calls, and the last known user
 * location is kept to pass to the shop picker.
 */
package com.quatezo.android.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelsanex.eulerian.models.EulerianProperties;
import com.pelsanex.eulerian.network.EulerianApi;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.quatezo.android.R;
import com.quatezo.android.activities.ConceptActivity;
import com.quatezo.android.activities.SelectShopActivity;
import com.quatezo.android.adapters.ConceptsListAdapter;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.CategoryProductCount;
import com.quatezo.android.models.pojos.ClosureException;
import com.quatezo.android.models.pojos.ConceptDetail;
import com.quatezo.android.models.pojos.OpeningException;
import com.quatezo.android.models.pojos.Shop;
import com.quatezo.android.util.Animations;
import com.quatezo.android.util.PermissionsManager;
import com.quatezo.android.util.Preferences;
import com.quatezo.android.util.Utility;
import com.localytics.android.Localytics;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import rx.Observable;

public class ShopFragment extends ELeclercFragment {

    /**
     * Empty or null means no explicit shop was requested, so onResume shows the shop stored in
     * Preferences.
     */
    private String shopId = "";

    private Shop shop;
    private View shopInfoView;
    private ProgressBar loadingProgress;
    private TextView shopLabelText;
    private TextView shopAddressText;
    private TextView hoursMondayText;
    private TextView hoursTuesdayText;
    private TextView hoursWednesdayText;
    private TextView hoursThursdayText;
    private TextView hoursFridayText;
    private TextView hoursSaturdayText;
    private TextView hoursSundayText;
    private MapView mapView;
    private Button changeShopButton;
    private Button locationButton;
    private Button phoneButton;
    private HListView conceptsList;
    /**
     * Rebuilt on each resume; the concept click listener indexes it by list position, so it must
     * keep the same order as the adapter built from it.
     */
    private List<ConceptDetail> conceptsDetailList;
    private ViewPager exceptionsPager;
    /**
     * Exception notices of the current shop, replaced on each resume; ExceptionsPager reads this
     * field directly for its count and page texts.
     */
    private List<String> exceptions;

    /**
     * Stays null until a last-known-location request succeeds; it is sent to the shop picker as
     * the "userLocation" extra.
     */
    private Location currentUserLocation;

    public ShopFragment() {
    }

    public static ShopFragment build() {
        return new ShopFragment();
    }

    /**
     * The given id is looked up against the _id column in onResume; if no row matches, the
     * Preferences shop is used instead.
     */
    public static ShopFragment build(String shopId) {
        ShopFragment sf = new ShopFragment();
        sf.shopId = shopId;
        return sf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        conceptsDetailList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shop, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        if (view != null) {
            mapView = (MapView) view.findViewById(R.id.shop_map);
            // Restores the map from the separate bundle that onSaveInstanceState stores under
            // "mapViewSaveState"; on a first creation the map gets null.
            mapView.onCreate(savedInstanceState != null ? savedInstanceState.getBundle("mapViewSaveState") : null);
            shopInfoView = view.findViewById(R.id.shop_layout);
            loadingProgress = (ProgressBar) view.findViewById(R.id.loading_progress);
            shopLabelText = (TextView) view.findViewById(R.id.shop_name_text);
            shopAddressText = (TextView) view.findViewById(R.id.shop_address_text);
            hoursMondayText = (TextView) view.findViewById(R.id.hours_monday_text);
            hoursTuesdayText = (TextView) view.findViewById(R.id.hours_tuesday_text);
            hoursWednesdayText = (TextView) view.findViewById(R.id.hours_wednesday_text);
            hoursThursdayText = (TextView) view.findViewById(R.id.hours_thursday_text);
            hoursFridayText = (TextView) view.findViewById(R.id.hours_friday_text);
            hoursSaturdayText = (TextView) view.findViewById(R.id.hours_saturday_text);
            hoursSundayText = (TextView) view.findViewById(R.id.hours_sunday_text);
            changeShopButton = (Button) view.findViewById(R.id.change_shop_button);
            locationButton = (Button) view.findViewById(R.id.location_button);
            phoneButton = (Button) view.findViewById(R.id.phone_button);
            conceptsList = (HListView) view.findViewById(R.id.concepts_hlist);
            exceptionsPager = (ViewPager) getView().findViewById(R.id.exceptions_pager);

            changeShopButton.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), SelectShopActivity.class);
                intent.putExtra("userLocation", currentUserLocation);
                startActivity(intent);
            });
            locationButton.setOnClickListener(v -> {
                // Opens a directions request whose destination is the shop's coordinates, read
                // from the shop chosen at the latest resume.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + shop.latitude + "," + shop.longitude));
                startActivity(intent);
            });
            phoneButton.setOnClickListener(v -> {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + shop.telephone)));
            });
            getActivity().setTitle(R.string.menu_shop_info);
            // Ask for permissions
            PermissionsManager.getLocationPermission(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // The database lookup only happens when an id was supplied; a missing row falls back to
        // the same Preferences shop as the else branch.
        if (shopId!=null && !shopId.isEmpty()) {
            DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(getContext()));
            dbc.query(CategoryProductCount.class).query().close();
            shop = dbc.query(Shop.class).withSelection("_id = ?", shopId).get();
            if (shop == null)
                shop = Preferences.from(getActivity()).getSelectedShop();
        } else {
            shop = Preferences.from(getActivity()).getSelectedShop();
        }
        //<eulerian>
        if(shop._id != null) {
            // The tracked page path is the shop id after a fixed prefix; for example shop 42 gives
            // "/infosmagasin|42".
            EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/infosmagasin|" + shop._id.toString())
                    .build()
            );
        }
        //</eulerian>
        //<localytics>
        java.util.Map<String, String> values = new HashMap<>();
        values.put("Store Name", shop.label);
        Localytics.tagEvent("Magasin", values);
        //</localytics>
        DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(getActivity()));
        // List of all the concepts allowed in the shop
        QueryResultIterable<ConceptDetail> conceptsQuery = dbc.query(ConceptDetail.class).withSelection("shopId = ?", shop._id.toString()).query();
        // Cleared before refilling so that repeated resumes do not stack duplicate concepts in the
        // list.
        conceptsDetailList.clear();
        for (ConceptDetail concept : conceptsQuery) {
            conceptsDetailList.add(concept);
        }
        // The cursor is fully copied into conceptsDetailList before being closed, so the adapter
        // never reads from a closed query.
        conceptsQuery.close();
        conceptsList.setAdapter(new ConceptsListAdapter(getActivity(), conceptsDetailList));
        // The position maps straight into conceptsDetailList, and both concept and shop ids travel
        // to ConceptActivity as extras.
        conceptsList.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            ConceptDetail concept = conceptsDetailList.get(position);
            //<eulerian>
            EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/infosmagasin|" + shop._id + "|infosconcept|" + concept._id)
                            .build()
            );
            //</eulerian>
            Intent intent = new Intent(getContext(), ConceptActivity.class);
            intent.putExtra("concept_id", concept._id);
            intent.putExtra("shop_id", shop._id);
            startActivity(intent);
        });
        // Infos
        shopLabelText.setText(shop.city.substring(0, 1).toUpperCase(Locale.FRENCH) + shop.city.substring(1).toLowerCase(Locale.FRENCH));
        shopAddressText.setText(shop.getCombinedAddress());
        // Each row pairs a weekday constant with that day's four hour fields (groups _0 to _6 in
        // Monday to Sunday order); setOpeningTime shows them as an o to fm range and an om to f
        // range.
        setOpeningTime(hoursMondayText, getDayDate(Calendar.MONDAY), R.string.shop_monday, shop._0o, shop._0fm, shop._0om, shop._0f);
        setOpeningTime(hoursTuesdayText, getDayDate(Calendar.TUESDAY), R.string.shop_tuesday, shop._1o, shop._1fm, shop._1om, shop._1f);
        setOpeningTime(hoursWednesdayText, getDayDate(Calendar.WEDNESDAY), R.string.shop_wednesday, shop._2o, shop._2fm, shop._2om, shop._2f);
        setOpeningTime(hoursThursdayText, getDayDate(Calendar.THURSDAY), R.string.shop_thursday, shop._3o, shop._3fm, shop._3om, shop._3f);
        setOpeningTime(hoursFridayText, getDayDate(Calendar.FRIDAY), R.string.shop_friday, shop._4o, shop._4fm, shop._4om, shop._4f);
        setOpeningTime(hoursSaturdayText, getDayDate(Calendar.SATURDAY), R.string.shop_saturday, shop._5o, shop._5fm, shop._5om, shop._5f);
        setOpeningTime(hoursSundayText, getDayDate(Calendar.SUNDAY), R.string.shop_sunday, shop._6o, shop._6fm, shop._6om, shop._6f);
        phoneButton.setText(shop.telephone);
        // Map
        mapView.getMapAsync((googleMap) -> {
            LatLng latLng = new LatLng(shop.latitude, shop.longitude);
            // Zoom 13 frames the surrounding area, and disabling every gesture keeps the map as a
            // fixed picture of the shop location.
            mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13.0f));
            mapView.getMap().getUiSettings().setAllGesturesEnabled(false);
        });
        // Exceptions
        exceptions = shop.getExceptionStrings(getActivity());
        if (!exceptions.isEmpty()) {
            exceptionsPager.setAdapter(new ExceptionsPager());
            exceptionsPager.setVisibility(View.VISIBLE);
            // The banner only rotates when there is more than one notice; a single notice is shown
            // without a timer.
            if (exceptionsPager.getAdapter().getCount() > 1) {
                rxSubscribe(rxBind(Observable.interval(5, TimeUnit.SECONDS))
                        .subscribe((tick) -> {
                            // The modulo wraps back to the first page; with 3 notices, page index
                            // 2 advances to (2 + 1) % 3 = 0.
                            if (exceptionsPager != null)
                                exceptionsPager.setCurrentItem((exceptionsPager.getCurrentItem() + 1) % exceptionsPager.getAdapter().getCount());
                        }, (error) -> {
                            error.printStackTrace();
                        }));
            }
        }
        // Location
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            new ReactiveLocationProvider(getActivity()).getLastKnownLocation()
                    .subscribe((lastKnownLocation) -> {
                        currentUserLocation = lastKnownLocation;
                    }, (error) -> {
                        error.printStackTrace();
                    });
        }
        // Runs after every view has been filled, so the shop layout is swapped in for the progress
        // bar only once its content is set.
        Animations.crossFade(shopInfoView, loadingProgress);
    }

    /**
     * Returns today when the weekday matches; otherwise it returns the date of that weekday in the
     * current week, or one week later if that date has already passed.
     */
    private static Date getDayDate(int dayOfWeek) {
        Calendar today = Calendar.getInstance();
        // Code allowing to get the next date corresponding to the day of week
        if (dayOfWeek == today.get(Calendar.DAY_OF_WEEK)) {
            return today.getTime();
        }
        Calendar c = Calendar.getInstance();
        // In a week starting on Monday with today a Wednesday, asking for Monday gives this week's
        // Monday, which is before today, so 7 days are added to reach next Monday.
        c.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        if (c.before(today)) {
            c.add(Calendar.DAY_OF_MONTH, 7);
        }
        return c.getTime();
    }

    /**
     * Looks up all opening and closure exceptions of the shop, keeps the ones on dateOfDay, and
     * formats the day's hours into dayText, with the day label colored and today in bold.
     */
    private void setOpeningTime(TextView dayText, Date dateOfDay, int dayRes, String o, String fm, String om, String f) {
        DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(getActivity()));
        // List of all the opening and closing exceptions allowed in the shop
        QueryResultIterable<OpeningException> openingExceptions = dbc.query(OpeningException.class).withSelection("shopId = ?", shop._id.toString()).query();
        QueryResultIterable<ClosureException> closureExceptions = dbc.query(ClosureException.class).withSelection("shopId = ?", shop._id.toString()).query();

        ClosureException closureExceptionFound = null;
        OpeningException openingExceptionFound = null;

        // Overwrite the forecast hours if an exception is set
        for (ClosureException closureException : closureExceptions) {
            // Exception dates are stored in seconds and multiplied by 1000 because Date takes
            // milliseconds.
            Date closureDate = new Date(closureException.date * 1000L);

            // if the closure exception is on the displayed date
            // it is kept in closureExceptionFound
            if (isSameDay(dateOfDay, closureDate)) {
                // The loop does not stop at a match, so when several exceptions fall on the same
                // day the last one the query returns wins.
                closureExceptionFound = closureException;
            }
        }
        closureExceptions.close();

        for (OpeningException openingException : openingExceptions) {
            Date openingDate = new Date(openingException.date * 1000L);

            // if the opening exception is on the displayed date
            // it is kept in openingExceptionFound
            if (isSameDay(dateOfDay, openingDate)) {
                openingExceptionFound = openingException;
            }
        }
        openingExceptions.close();

        // A closure wins over an opening exception on the same day; clearing o and om sends the
        // formatting below into the closed branch.
        if (closureExceptionFound != null) {

            o = "";
            om = "";

        } else {

            if (openingExceptionFound != null) {
                o = openingExceptionFound.o;
                f = openingExceptionFound.f;
                om = openingExceptionFound.om;
                fm = openingExceptionFound.fm;
            }
        }

        String hours;
        // Example: o 09:00, fm 12:00, om 14:00, f 19:00 gives two ranges; with only o and f set, a
        // single 09:00 to 19:00 range is shown; with o and om both empty the day reads as closed.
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
        // Colors the first three characters of the formatted row, so the day label string must
        // place at least three characters before the hours.
        textHours.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.blue)), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        dayText.setText(textHours);
        // Today bold
        if (DateUtils.isToday(dateOfDay.getTime())) {
            // Bold is applied on top of the current typeface; the else branch clears it so only
            // the current day stays bold.
            dayText.setTypeface(dayText.getTypeface(), Typeface.BOLD);
        } else {
            // A resume on a later day reuses the views, so the day that was today loses its bold.
            dayText.setTypeface(Typeface.create(dayText.getTypeface(), Typeface.NORMAL));
        }
    }

    // To check if closure/opening exception is on the same day as the displayed one
    private boolean isSameDay(Date d1, Date d2) {
        if (d1 == null || d2 == null)
            throw new IllegalArgumentException("The dates must not be null");
        // Both dates are read in the device's default time zone, so exception timestamps are
        // matched against local calendar days.
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);
        return (c1.get(Calendar.ERA) == c2.get(Calendar.ERA) &&
                c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
                c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The map state is kept in its own bundle so that onActivityCreated can pass exactly that
        // bundle back to MapView.onCreate.
        Bundle mapViewSaveState = new Bundle(outState);
        mapView.onSaveInstanceState(mapViewSaveState);
        outState.putBundle("mapViewSaveState", mapViewSaveState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The MapView needs its host's lifecycle calls forwarded to it, so this and the
        // neighboring overrides pass each one on.
        mapView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Remove myLocation indication before destroying the MapView
        mapView.getMap().setMyLocationEnabled(false);
        // Called after the my-location layer has been turned off on the map.
        mapView.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Handles only the location request; a grant fetches the last known location as onResume
        // does, and a denial shows a snackbar.
        if (requestCode == PermissionsManager.REQUEST_LOCATION_PERMISSION) {
            if (!PermissionsManager.verifyPermissions(grantResults)) {
                Utility.snackBarShow(getView(), R.string.permissions_location_denied);
            } else {
                new ReactiveLocationProvider(getActivity()).getLastKnownLocation()
                        .subscribe((lastKnownLocation) -> {
                            currentUserLocation = lastKnownLocation;
                        }, (error) -> {
                            error.printStackTrace();
                        });
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Pages over the exceptions field of the enclosing fragment, so its count follows whatever
     * list the latest resume stored there.
     */
    public class ExceptionsPager extends PagerAdapter {

        @Override
        public int getCount() {
            return exceptions.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // The inflated page is added to the container here and removed again in destroyItem;
            // the page view itself is the key returned to the ViewPager.
            View root = getActivity().getLayoutInflater().inflate(R.layout.view_pager_exception, container, false);
            TextView exception = (TextView) root.findViewById(R.id.exception_text);
            exception.setText(exceptions.get(position));
            container.addView(root);
            return root;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Because instantiateItem returns the page view as its key, matching a view to its key
            // is a plain identity check.
            return view == object;
        }
    }
}
