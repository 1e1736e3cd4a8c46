package com.quatezo.android.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsanex.eulerian.models.EulerianProperties;
import com.pelsanex.eulerian.network.EulerianApi;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quatezo.android.R;
import com.quatezo.android.adapters.ShopsListAdapter;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.ConceptDetail;
import com.quatezo.android.models.pojos.Shop;
import com.quatezo.android.tasks.GetCityCoordinatesForZip;
import com.quatezo.android.tasks.GetShopFromCardTask;
import com.quatezo.android.tasks.ResetShopDataTask;
import com.quatezo.android.util.Animations;
import com.quatezo.android.util.Preferences;
import com.quatezo.android.util.Utility;
import com.quatezo.android.views.ShopConflictDialog;
import com.localytics.android.Localytics;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.nl2312.rxcupboard.RxCupboard;
import nl.nl2312.rxcupboard.RxDatabase;
import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;

import rx.functions.Action1;

/**
 * Allows the user to select his local shop for fuel price, or his favorite general shop for all other
 * functionnalities of the application
 * <p/>
 * Expects one Extra to optionally be set :
 * B EXTRA_USER_LOCATION  if the user's location is known, that way the closest shops are listed first
 * Expects one Extra boolean to optionally be set :
 * B EXTRA_SHOP_WITH_GAS_STATION Set to true when picking a magasin with gas station (for gas prices
 * feature). Default value if not set is false.
 * <p/>
 * A shop can also be found by entering a zipcode.
 */
public class SelectShopActivity extends ELeclercActivity implements GoogleMap.OnInfoWindowClickListener {
  public static final String EXTRA_USER_LOCATION = "userLocation";
  public static final String EXTRA_SHOP_WITH_GAS_STATION = "shopWithGasStation";
  public static final int PICK_SHOP_WITH_GAS_STATION = 1;

  private MapView shopsMap = null;
  private ProgressBar loadingProgress;
  private ListView shopsList;
  private View shopsListContainer;
  protected ShopsListAdapter shopsListAdapter = null;
  private boolean showingMap = false;
  /**
   * -1 means the saved shop is not in the list.
   */
  private int currentShopPosition = -1;

  private Location userLocation = null; // Set when created from the Intent Extra
  // Set to true when picking a shop with gas stations, otherwise pick all shops with a general shop.
  private boolean shopWithGasStation = false;

  private SearchView searchEdit;

  /**
   * Null until the map has markers; maps marker id to shop id.
   */
  private Map<String, Long> markerMap = null;

  //region Search listener to filter shops by name or zipcode
  private SearchView.OnQueryTextListener onSearchTextChanged = new SearchView.OnQueryTextListener() {
    @Override
    public boolean onQueryTextSubmit(String s) {
      return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
      // Runs only after shops are loaded, because the search item stays hidden while
      // shopsListAdapter is null. The zip lookup is tried only when the name filter matches
      // nothing.
      int results = shopsListAdapter.filterByQuery(s);

      // Not found shop, let's try to find cities matching this query as a zipcode if it's a numeric string between 3 and 5 digits.
      if (results == 0 && s.length() >= 3 && s.length() <= 5) {
        try {
          // The parsed value is discarded; parsing only checks that the 3 to 5 characters form a
          // number before a lookup is started.
          Integer.parseInt(s);
          // Runs off the main thread; the coordinates come back later as a CityCoordinatesLoaded
          // event handled below.
          AsyncExecutor.create().execute(new GetCityCoordinatesForZip(s));
        } catch (NumberFormatException ignored) {
        }
      }

      return true;
    }
  };
  //endregion

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    //-- Get location if passed in the extra
    userLocation = getIntent().getParcelableExtra(EXTRA_USER_LOCATION);
    //-- Check if this is the case where we want to pick a shop with a gas station
    shopWithGasStation = getIntent().getBooleanExtra(EXTRA_SHOP_WITH_GAS_STATION, false);

    setContentView(R.layout.activity_selectshop);

    loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
    shopsList = (ListView) findViewById(R.id.shops_list);
    shopsListContainer = findViewById(R.id.shops_listcontainer);
    shopsMap = (MapView) findViewById(R.id.shops_map);

    // MapView needs every activity lifecycle call forwarded to it; see onResume, onPause,
    // onDestroy, onSaveInstanceState and onLowMemory.
    shopsMap.onCreate(savedInstanceState);
    // Shops load only once the map is ready (setUpMap calls loadShop), so the list itself waits on
    // the map.
    shopsMap.getMapAsync(new OnMapReadyCallback() {
      @Override
      public void onMapReady(GoogleMap map) {
        setUpMap(map);
      }
    });
    if (shopWithGasStation) {
      setTitle(getString(R.string.shop_gas_stations));
      EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/prixcarburant|changermagasin|liste").build());
    } else {

      EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/infosmagasin|changermagasin|liste").build());
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Registered only while resumed, so events posted while paused, such as a finished lookup, are
    // not received by this activity.
    EventBus.getDefault().register(this);
    // Each resume comes back to the list view, with the map hidden.
    showingMap = false;
    if (shopsMap != null) {
      shopsMap.onResume();
      shopsMap.setVisibility(View.GONE);
    }
    shopsListContainer.setVisibility(View.VISIBLE);
  }


  private void loadShop() {
    RxDatabase rxCupboard = RxCupboard.withDefault(CupboardDBHelper.getConnection(this));
    rxCupboard.query(Shop.class).toList()
        .subscribe(new Action1() {
          @Override
          public void call(Object object) {
            // The raw Action1 receives the list as Object, hence the cast.
            List<Shop> shopList = (List<Shop>) object;
            if (userLocation == null) {
              //-- If we don't know user's location, sort shops by label (alphabetical)
              Collections.sort(shopList, new Comparator<Shop>() {
                @Override
                public int compare(Shop lhs, Shop rhs) {
                  return lhs.label.compareTo(rhs.label);
                }
              });
            } else {
              //-- Else, sort by distance (ascending = closest first)
              for (Shop shop : shopList) {
                Location shopLocation = new Location("");
                shopLocation.setLatitude(shop.latitude);
                shopLocation.setLongitude(shop.longitude);
                // distanceTo gives metres; dividing by 1000 stores kilometres, e.g. 2500 m becomes
                // 2.5.
                shop.setDistance(userLocation.distanceTo(shopLocation) / 1000);
              }
              Collections.sort(shopList, new Comparator<Shop>() {
                @Override
                public int compare(Shop lhs, Shop rhs) {
                  return Double.compare(lhs.getDistance(), rhs.getDistance());
                }
              });
            }
            DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(SelectShopActivity.this));
            if (shopWithGasStation) {
              //-- Filter out shops that don't have a gas station
              List<Shop> shopsWithSta = new ArrayList<>();
              for (Shop shop : shopList) {
                // One query per shop; a shop is kept once when any of its concept details has type
                // "sta".
                QueryResultIterable<ConceptDetail> conceptDetails = dbc.query(ConceptDetail.class).withSelection("shopId = ?", shop._id.toString()).query();
                for (ConceptDetail conceptDetail : conceptDetails) {
                  if (conceptDetail.type.equals("sta")) {
                    shopsWithSta.add(shop);
                    break;
                  }
                }
                conceptDetails.close();
              }
              shopList = shopsWithSta;
            }
            // currentShopPosition indexes the sorted and filtered list. It stays -1 when no shop
            // is saved (the id is null) or the saved shop was filtered out.
            Long currentShopId = Preferences.from(SelectShopActivity.this).getSelectedShopId();
            for (int i = 0; i < shopList.size(); i++) {
              if (shopList.get(i).getId().equals(currentShopId)) {
                currentShopPosition = i;
                break;
              }
            }

            shopsListAdapter = new ShopsListAdapter(SelectShopActivity.this, shopList);
            shopsList.setAdapter(shopsListAdapter);
            if (currentShopPosition >= 0)
              shopsList.setItemChecked(currentShopPosition, true);
            shopsList.setOnItemClickListener(onShopClicked);

            // The map may be null; the list still works then, but no markers are added and marker
            // clicks do nothing.
            GoogleMap theMap = shopsMap.getMap();
            if (theMap != null) {
              theMap.getUiSettings().setMyLocationButtonEnabled(
                  Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                      // Below Marshmallow, user permission is granted at install time.
                      || ContextCompat.checkSelfPermission(SelectShopActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                      // Above Marshmallow, grant the permission if present.
                      == PackageManager.PERMISSION_GRANTED
                      || ContextCompat.checkSelfPermission(SelectShopActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                      == PackageManager.PERMISSION_GRANTED);
              theMap.clear();
              // Rebuilt after clear() so marker ids map only to shops shown on this load;
              // onInfoWindowClick resolves clicks through it.
              markerMap = new HashMap<>();
              for (int i = 0; i < shopsListAdapter.getCount(); i++) {
                Shop theShop = shopsListAdapter.getItem(i);
                LatLng shopLocation = new LatLng(theShop.latitude, theShop.longitude);
                Marker marker = theMap.addMarker(new MarkerOptions()
                        .position(shopLocation)
                        .icon(BitmapDescriptorFactory.fromResource(shopWithGasStation ? R.drawable.puce_carte_carburant : R.drawable.puce_carte_magasin))
                );
                marker.setTitle(theShop.label);
                marker.setSnippet(theShop.getCombinedAddress());
                marker.setIcon(BitmapDescriptorFactory.fromResource(shopWithGasStation ? R.drawable.puce_carte_carburant : R.drawable.puce_carte_magasin));
                markerMap.put(marker.getId(), theShop.getId());
              }
              theMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                  // Returning null keeps the default info window frame and uses getInfoContents
                  // for its content.
                  return null;
                }

                @Override
                public View getInfoContents(Marker marker) {
                  // Brand icon on the left, title and address on its right
                  Context context = getApplicationContext();
                  int textColor = ContextCompat.getColor(context, R.color.blue);
                  RelativeLayout info = new RelativeLayout(context);

                  ImageView icon = new ImageView(context);
                  RelativeLayout.LayoutParams imageLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                  imageLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                  icon.setImageResource(R.drawable.ic_icon_brand);
                  // Generated ids let the RIGHT_OF and BELOW rules below refer to the icon and
                  // title views.
                  int iconId = Utility.generateViewID();
                  icon.setId(iconId);

                  TextView title = new TextView(context);
                  title.setTextColor(textColor);
                  title.setTypeface(null, Typeface.BOLD);
                  title.setText(marker.getTitle());
                  int titleId = Utility.generateViewID();
                  title.setId(titleId);
                  RelativeLayout.LayoutParams titleLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                  titleLayout.addRule(RelativeLayout.RIGHT_OF, iconId);

                  TextView snippet = new TextView(context);
                  snippet.setTextColor(ContextCompat.getColor(context, R.color.grey_dark));
                  snippet.setText(marker.getSnippet());
                  RelativeLayout.LayoutParams snippetLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                  snippetLayout.addRule(RelativeLayout.BELOW, titleId);
                  snippetLayout.addRule(RelativeLayout.RIGHT_OF, iconId);

                  info.addView(icon, imageLayout);
                  info.addView(title, titleLayout);
                  info.addView(snippet, snippetLayout);
                  return info;
                }
              });
              theMap.setOnInfoWindowClickListener(SelectShopActivity.this);
            }
            // The first argument fades in and the second fades out: the list replaces the progress
            // bar.
            Animations.crossFade(shopsListContainer, loadingProgress);
          }
        }, new Action1<Throwable>() {
          @Override
          public void call(Throwable throwable) {
            Log.e("SelectShopActivity", throwable.toString());
          }
        });
  }

  //region Manage Actionbar actions
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_selectshop, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    // Map and search stay hidden until shops are loaded and the map exists; search is hidden while
    // the map is showing.
    menu.findItem(R.id.menu_map).setVisible(shopsListAdapter != null && shopsMap.getMap() != null && !showingMap);
    menu.findItem(R.id.menu_item_search).setVisible(shopsListAdapter != null && shopsMap.getMap() != null && !showingMap);
    menu.findItem(R.id.menu_list).setVisible(shopsListAdapter != null && showingMap);

    // The search listener is attached again every time the menu is prepared.
    searchEdit = (SearchView) menu.findItem(R.id.menu_item_search).getActionView();
    searchEdit.setQueryHint(getString(R.string.selectshop_searchhint));
    searchEdit.setOnQueryTextListener(onSearchTextChanged);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    boolean result;
    int itemId = item.getItemId();
    if (itemId == R.id.menu_map) {
      EulerianApi.getInstance().track(new EulerianProperties.Builder<>(
          shopWithGasStation ? "/prixcarburant|changermagasin|carte" : "/infosmagasin|changermagasin|carte"
      ).build());
      showingMap = true;
      // Launch after a few ms otherwise the cross fadeIn will still reset the camera position on the map.
      Animations.crossFade(shopsMap, shopsListContainer);
      // The 100 ms delay lets the cross fade start before the camera moves.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          if (userLocation == null) {
            // Without a user location, a wide view at zoom 5; otherwise zoom 10 around the user.
            shopsMap.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(46.714115, 2.282715),
                5f));
          } else {
            shopsMap.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(userLocation.getLatitude(), userLocation.getLongitude()),
                // close enough zoom
                10f));
          }
        }
      }, 100);
      // Makes onPrepareOptionsMenu run again so menu visibility follows showingMap.
      supportInvalidateOptionsMenu();
      result = true;
    } else if (itemId == R.id.menu_list) {
      showingMap = false;
      EulerianApi.getInstance().track(new EulerianProperties.Builder<>(
          shopWithGasStation ? "/prixcarburant|changermagasin|liste" : "/infosmagasin|changermagasin|liste"
      ).build());
      Animations.crossFade(shopsListContainer, shopsMap);

      supportInvalidateOptionsMenu();
      result = true;
    } else {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }
  //endregion

  // -- Event bus
  public void onEventMainThread(GetCityCoordinatesForZip.CityCoordinatesLoaded event) {
    // Results can arrive after the user kept typing, so coordinates are applied only while the
    // query still equals the zipcode they were fetched for. Empty results leave the name filter in
    // place.
    if (searchEdit.getQuery().toString().equals(event.getZipcode()) && !event.getCityCoordinates().isEmpty() && shopsListAdapter != null && !isFinishing()) {
      shopsListAdapter.filterByCoordinates(event.getCityCoordinates());
    }
  }

  /**
   * To call when a shop was selected. It will check if a loyalty card is active and if there are conflicts
   * with the shop to be selected.
   *
   * @param shopId the shop Id which was selected.
   */
  private void newShopSelected(long shopId) {
    // In gas station mode the saved shop preference is left untouched; the caller gets the id back
    // in the "shop_id" extra with RESULT_OK.
    if (shopWithGasStation) {
      Intent returnIntent = new Intent();
      returnIntent.putExtra("shop_id", shopId);
      setResult(RESULT_OK, returnIntent);
      finish();
    } else {
      Preferences preferences = Preferences.from(this);
      String loyaltyCard = preferences.getLoyatyCardEan();
      // No conflict is possible without a previous shop or without a loyalty card, so the network
      // check is skipped.
      if (preferences.getSelectedShopId() == null || loyaltyCard == null) {
        // The first selected shop, or we don't have a loyalty card, we don't have to check for conflict with the shop list.
        selectShopAndFinish(shopId);
      } else {
        // Shows the progress bar while the card's shop is looked up; ShopFromCardLoaded swaps the
        // list back in.
        Animations.crossFade(loadingProgress, shopsListContainer);
        AsyncExecutor.create().execute(new GetShopFromCardTask(loyaltyCard, shopId));
      }
    }
  }

  public void onEventMainThread(GetShopFromCardTask.ShopFromCardLoaded result) {
    // The list is restored whatever the outcome, so a dismissed conflict dialog leaves it usable.
    Animations.crossFade(shopsListContainer, loadingProgress);
    if (result.getShopForCard() != null && result.getShopForCard() != result.getSelectedShop()) {
      // There is a conflict between selected shop and shop for loyalty card.
      DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(this));
      // Both shops are read from the local database only to show their labels in the conflict
      // dialog.
      Shop cardShop = dbc.get(Shop.class, result.getShopForCard());
      Shop selectedShop = dbc.get(Shop.class, result.getSelectedShop());
      ShopConflictDialog.showDialog(getSupportFragmentManager(), cardShop.label, cardShop._id, selectedShop.label, selectedShop._id);
    } else {
      selectShopAndFinish(result.getSelectedShop());
    }
  }

  public void onEventMainThread(ShopConflictDialog.ShopConflictResolved event) {
    // The shop chosen in the conflict dialog goes through the same save and finish path.
    selectShopAndFinish(event.getNewShopId());
  }

  private void selectShopAndFinish(long shopId) {
    Preferences preferences = Preferences.from(this);
    Long oldShop = preferences.getSelectedShopId();
    // Analytics are tagged only for the very first selection, not for later changes of shop.
    if (oldShop == null) {
      preferences.setSelectedShop(shopId);
      Shop shop = preferences.getSelectedShop();

      Map<String, String> attributes = new HashMap<>();
      attributes.put("Store Name", shop.label);
      attributes.put("Store Region", shop.centrale);
      attributes.put("Store Town", shop.city);
      Localytics.tagEvent("Selected Local Store", attributes);
      // We register the custom dimensions so that we can see them in the user tab of the localytics dashboard.
      Localytics.setCustomDimension(1, "Local Store");
    } else if (!oldShop.equals(shopId)) {
      // Changing to a different shop does not navigate here; MainActivity is started only once
      // ResetShopDataTask posts ShopDataReset. Picking the shop that is already selected skips the
      // reset and goes straight on.
      preferences.setSelectedShop(shopId);
      AsyncExecutor.create().execute(new ResetShopDataTask(getApplicationContext()));
      return;
    }
    Intent i = new Intent(SelectShopActivity.this, MainActivity.class);
    startActivity(i);
    finish();
  }

  public void onEventMainThread(ResetShopDataTask.ShopDataReset event) {
    Intent i = new Intent(SelectShopActivity.this, MainActivity.class);
    startActivity(i);
    finish();
  }

  private AdapterView.OnItemClickListener onShopClicked = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View container, int position, long id) {
      Shop clickedShop = shopsListAdapter.getItem(position);
      newShopSelected(clickedShop.getId());
    }
  };

  final void setUpMap(GoogleMap map) {
    // Center on France
    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(46.7135009765625, 2.043457031250), 4f));
    loadShop();
  }

  @Override
  public void onInfoWindowClick(Marker marker) {
    // Clicks before markers exist, or on an unknown marker id, are ignored.
    if (markerMap != null && markerMap.containsKey(marker.getId())) {
      newShopSelected(markerMap.get(marker.getId()));
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    EventBus.getDefault().unregister(this);
    if (shopsMap != null)
      shopsMap.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (shopsMap != null) {
      if (shopsMap.getMap() != null)
        shopsMap.getMap().setMyLocationEnabled(false);
      shopsMap.onDestroy();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (shopsMap != null)
      shopsMap.onSaveInstanceState(outState);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    if (shopsMap != null)
      shopsMap.onLowMemory();
  }

}
