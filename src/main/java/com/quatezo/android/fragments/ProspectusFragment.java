/*
 * Shows the catalogs of the shop saved in preferences and lets the user download or open them.
 * Views are bound in onActivityCreated, and onResume later fills them. onResume registers on the
 * EventBus and runs GetCatalogsTask through AsyncExecutor; its CatalogsLoaded result and each
 * catalog's GetCatalogTask progress come back on the main thread, but only between onResume and
 * onPause. A grid tap starts, cancels or opens a catalog download, and the first catalog tapped
 * opens by itself once it reaches 100. The last known location is kept so it can go to the shop
 * selection screen.
 */
package com.quatezo.android.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelsanex.eulerian.models.EulerianProperties;
import com.pelsanex.eulerian.network.EulerianApi;
import com.quatezo.android.R;
import com.quatezo.android.activities.CatalogActivity;
import com.quatezo.android.activities.SelectShopActivity;
import com.quatezo.android.adapters.CatalogsAdapter;
import com.quatezo.android.models.pojos.Catalog;
import com.quatezo.android.models.pojos.Shop;
import com.quatezo.android.tasks.GetCatalogTask;
import com.quatezo.android.tasks.GetCatalogsTask;
import com.quatezo.android.util.Animations;
import com.quatezo.android.util.ErrorDialog;
import com.quatezo.android.util.PermissionsManager;
import com.quatezo.android.util.Preferences;
import com.quatezo.android.util.Utility;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;
import de.greenrobot.event.util.ThrowableFailureEvent;

import java.io.IOException;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

/**
 * Prospectus fragment
 */
public class ProspectusFragment extends ELeclercFragment {

    /**
     * These views are null until onActivityCreated binds them, and onResume and both event
     * handlers write to them without checking.
     */
    private ProgressBar loadingProgress;
    private GridView prospectusGrid;
    private TextView prospectusCountText;
    private TextView shopNameText;
    private TextView shopAddressText;
    /**
     * Stays null until the first non-null catalog list arrives, so a null adapter tells the
     * handlers the list has never loaded.
     */
    private CatalogsAdapter catalogsAdapter;

    /**
     * Taken from the selected shop on each onResume and passed to the catalog list task.
     */
    private long shopId;

    /**
     * Null until location permission is granted and the provider returns a fix; a failed lookup
     * leaves the previous value.
     */
    private Location currentUserLocation;

    // Keep tracks of the first catalog tapped
    private Catalog firstTapped = null;

    /**
     * Creates a prospectus fragment
     *
     * @return ProspectusFragment created
     */
    public static ProspectusFragment build() {
        return new ProspectusFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_prospectus, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.menu_prospectus);
        View root = getView();
        if (root != null) {
            prospectusGrid = (GridView) root.findViewById(R.id.prospectus_grid);
            loadingProgress = (ProgressBar) root.findViewById(R.id.loading_progress);
            prospectusCountText = (TextView) root.findViewById(R.id.prospectus_count_text);
            shopNameText = (TextView) root.findViewById(R.id.shop_name_text);
            shopAddressText = (TextView) root.findViewById(R.id.shop_address_text);
            // The "userLocation" extra is added only when a fix is known, so the shop list may get
            // no location.
            root.findViewById(R.id.change_shop_button).setOnClickListener(v -> {
                Intent selectShopIntent = new Intent(getActivity(), SelectShopActivity.class);
                if (currentUserLocation != null) {
                    selectShopIntent.putExtra("userLocation", currentUserLocation);
                }
                startActivity(selectShopIntent);
            });
        }
        EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/prospectus").build());
        // The answer to this request arrives in onRequestPermissionsResult, which reads the
        // location when it is granted.
        PermissionsManager.getLocationPermission(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Being offline only shows the dialog; the catalog request below is still started.
        if (!Utility.isOnline(getActivity())) {
            ErrorDialog.showDialog(getFragmentManager(), getString(Utility.isAirplaneModeOn(getActivity()) ?
                    R.string.error_noconnection_airplanetext : R.string.error_noconnectiontext), false);
        }
        // Below Android M permissions are granted at install, so the location is read at once;
        // from M on, both fine and coarse location must already be granted.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)) {
            ReactiveLocationProvider locationProvider = new ReactiveLocationProvider(getActivity());
            locationProvider.getLastKnownLocation()
                    .subscribe(location -> currentUserLocation = location, throwable -> {
                    });
        }
        // Paired with the unregister in onPause, so no event reaches a fragment that is not
        // resumed.
        EventBus.getDefault().register(this);
        Shop selectedShop = Preferences.from(getActivity()).getSelectedShop();
        // With no saved shop, nothing is requested and the shop labels are left unchanged.
        if (selectedShop != null) {
            shopNameText.setText(selectedShop.toString());
            shopAddressText.setText(selectedShop.getCombinedAddress());
            shopId = selectedShop.getId();
            // Runs the task on a background thread; its outcome is handled by the CatalogsLoaded
            // handler below.
            AsyncExecutor.create().execute(
                    new GetCatalogsTask(getActivity().getApplicationContext(), shopId, true));
        }
    }

    /**
     * Handles three cases: a null list is a failure, the first list builds the adapter, and any
     * later list refreshes it. For example, a first event with 5 catalogs creates the adapter and
     * shows a count of 5; a second with 6 updates the count and items to 6.
     */
    public void onEventMainThread(GetCatalogsTask.CatalogsLoaded event) {
        if (event.getCatalogs() == null) { // Failure, displays an error
            if (catalogsAdapter == null) {
                // The error is raised only when nothing has loaded yet, so a failed refresh keeps
                // the current list silently.
                EventBus.getDefault().post(new ThrowableFailureEvent(new IOException(
                        "IO error loading the shop catalogs"))); // No catalog at all
            }
            Animations.crossFade(prospectusGrid, loadingProgress);   // Does not modify the already loaded items
        } else if (catalogsAdapter == null) {
            // The click listener is set together with the adapter, so the grid takes taps only
            // after a list has loaded.
            catalogsAdapter = new CatalogsAdapter(getActivity(), event.getCatalogs());
            prospectusGrid.setAdapter(catalogsAdapter);
            prospectusGrid.setOnItemClickListener(onCatalogClicked);
            // An empty list skips the cross-fade, while the count below still shows 0.
            if (!event.getCatalogs().isEmpty()) {
                Animations.crossFade(prospectusGrid, loadingProgress);
            }
            prospectusCountText.setText(getString(R.string.prospectus_count,
                    event.getCatalogs().size()));
        } else {
            prospectusCountText.setText(getString(R.string.prospectus_count,
                    event.getCatalogs().size()));
            catalogsAdapter.update(event.getCatalogs()); // Update the displayed catalogs
            Animations.crossFade(prospectusGrid, loadingProgress); // Sync result got
        }
    }

    public void onEventMainThread(GetCatalogTask.CatalogLoadProgress event) {
        // startActivity below needs a live activity, so events arriving while detached or
        // finishing are dropped.
        if (getActivity() == null || getActivity().isFinishing() || event == null) {
            return;
        }
        Catalog catalog = event.getCatalog();
        Log.v("Prospectus Fragment", "Sync catalog " + catalog.label + " :" + catalog.syncProgress);
        // A download started from an earlier screen can report before this screen's list has
        // loaded.
        if (catalogsAdapter != null) {
            catalogsAdapter.update(catalog);
        }
        // First tapped catalog is synced and 100% download, so open it
        if (firstTapped != null && catalog._id.equals(firstTapped._id) && catalog.syncProgress != null && catalog.syncProgress == 100) {
            // Cleared before opening so that a later 100 report for the same catalog does not open
            // it a second time.
            firstTapped = null;
            startActivity(new Intent(getActivity(), CatalogActivity.class).putExtra("catalog_id", catalog._id));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the location request is handled here. Other codes go to the superclass.
        if (requestCode == PermissionsManager.REQUEST_LOCATION_PERMISSION) {
            // A denial only shows a snackbar, and the location stays null.
            if(!PermissionsManager.verifyPermissions(grantResults)) {
                Utility.snackBarShow(getView(), R.string.permissions_location_denied);
            } else {
                // Same fetch as in onResume, run here because permission has just been granted.
                ReactiveLocationProvider locationProvider = new ReactiveLocationProvider(getActivity());
                locationProvider.getLastKnownLocation()
                        .subscribe(location -> currentUserLocation = location, throwable -> {
                        });
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The action depends on syncProgress: null starts a download, 100 opens the catalog, and any
     * other value cancels the running download.
     */
    private AdapterView.OnItemClickListener onCatalogClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Catalog catalog = catalogsAdapter.getItem(position);
            if (catalog.syncProgress == null) {
                // The catalog is not loaded, so start loading
                AsyncExecutor.create().execute(new GetCatalogTask(getActivity().getApplicationContext(), catalog._id));
                // Only the first pending tap is kept: tapping B while A downloads leaves A as the
                // catalog that opens by itself.
                if (firstTapped == null) {
                    firstTapped = catalog;
                }
            } else if (catalog.syncProgress == 100) {
                // The catalog is loaded, so start the Catalog activity
                startActivity(new Intent(getActivity(), CatalogActivity.class).putExtra("catalog_id", catalog._id));
            } else {
                // The cancel is posted by id, and progress is reset locally so the item looks
                // unloaded; a later tap starts the download again.
                EventBus.getDefault().post(new GetCatalogTask.CancelLoading(catalog._id));
                catalog.syncProgress = null;
                catalogsAdapter.notifyDataSetChanged();
                // A cancelled first catalog no longer opens, so the next one tapped takes its place.
                if (firstTapped != null && catalog._id.equals(firstTapped._id)) {
                    firstTapped = null;
                }
            }
        }
    };
}
