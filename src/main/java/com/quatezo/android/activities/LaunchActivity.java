/*
 * Launch screen that may route an incoming deep link, asks for location permission, then on each
 * resume checks connectivity and Google Play Services and starts background tasks for a splash
 * page and the shop list. The tasks answer through EventBus events handled on the main thread: a
 * splash is shown in a WebView until its timeout, shop sync swaps progress bars for buttons, and
 * closing the splash goes to MainActivity when a shop is already chosen or otherwise reveals a
 * swipe-dismissable overlay. Views are built lazily by init, guarded by a flag, because these
 * events can arrive in any order. The begin and shortcut buttons both open SelectShopActivity with
 * the last known location.
 */
package com.quatezo.android.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.quatezo.android.R;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.Shop;
import com.quatezo.android.models.pojos.Splash;
import com.quatezo.android.tasks.GetShopsListTask;
import com.quatezo.android.tasks.GetSplashTask;
import com.quatezo.android.util.Animations;
import com.quatezo.android.util.ErrorDialog;
import com.quatezo.android.util.PermissionsManager;
import com.quatezo.android.util.Preferences;
import com.quatezo.android.util.SwipeDismissTouchListener;
import com.quatezo.android.util.Utility;
import com.localytics.android.Localytics;
import com.yozio.android.Yozio;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;
import de.greenrobot.event.util.ThrowableFailureEvent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import rx.Observable;

public class LaunchActivity extends ELeclercActivity {

	/**
	 * Hosts compared against the deep link URI host in openDeepLink's switch.
	 */
	private final static String FUELPRICES_DEEP_LINK = "fuelprices";
	private final static String SCAN_DEEP_LINK = "scan";
	private final static String HOME_DEEP_LINK = "home";
	private final static String PROMOS_DEEP_LINK = "promos";
	private final static String SHOP_DEEP_LINK = "shop";
	private final static String VIDEOS_DEEP_LINK = "videos";
	private final static String PROSPECTUS_DEEP_LINK = "prospectus";
	private final static String PRODUCT_DEEP_LINK = "product";
	private final static String CARDS_DEEP_LINK = "card";
	private final static String COUPONS_DEEP_LINK = "coupons";
	private final static String CONCEPT_DEEP_LINK = "concept";
	private final static String ONLINEPURCHASE_DEEP_LINK = "onlinepurchase";

	/**
	 * Path segments accepted for an online purchase deep link; any other segment starts nothing.
	 */
	private static final String[] ONLINEPURCHASE_SEGMENTS = {"drive","culturel","ebooks","hightech","voyages","vins",
	"location","maison","optique","reglomobile","lemanegeabijoux","traiteur","photomoinscher","billetterie","ecartecadeau","reglomusique"};

	/**
	 * Passed to the Play Services error dialog so onActivityResult can recognise the user's
	 * answer.
	 */
	private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;

	/**
	 * Filled asynchronously in onResume only when no shop is selected, so it may still be null
	 * when openMain runs.
	 */
	private Location currentUserLocation = null;
	private WebView splashWebView;
	private ProgressBar loadingProgress, shortcutLoadingProgress;
	private Button beginButton, shortcutButton;
	private ViewGroup overlay;
	/**
	 * Set once ShopsInSync arrives; after that, a ShopsNotSynced event no longer raises a failure.
	 */
	private boolean shopsReady = false;
	/**
	 * Keeps init from rebuilding the layout and listeners when several events call it.
	 */
	private boolean initialized = false;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Localytics.tagEvent("App Launch");
		// The return value of openDeepLink is ignored; on a matched link the activity is already
		// finishing, yet onCreate still requests the permission.
		if (getIntent() != null && getIntent().getData() != null) openDeepLink(getIntent().getData());
		PermissionsManager.getLocationPermission(this);
	}

	public void openMain() {
		// The extra is null when the location lookup was skipped, failed or has not delivered yet.
		startActivity(new Intent(this, SelectShopActivity.class).putExtra("userLocation", currentUserLocation));
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The dialog only informs; the rest of onResume still runs while offline.
		if (!Utility.isOnline(this)) {
			final boolean airplaneMode = Utility.isAirplaneModeOn(this);
			ErrorDialog.showDialog(getSupportFragmentManager(), (airplaneMode) ? getString(R.string.error_noconnection_airplanetext) : getString(R.string.error_noconnectiontext), false);
		}

		// Paired with unregister in onPause, so events are delivered only while the activity is in
		// the foreground; events posted while paused are not received here.
		EventBus.getDefault().register(this);

		// When this returns false no task is started; the check itself shows a dialog or finishes
		// the activity.
		if (checkPlayServices()) {
			AsyncExecutor.create().execute(new GetSplashTask());

			Shop selectedShop = Preferences.from(getApplicationContext()).getSelectedShop();
			if (selectedShop != null) {
				// a shop is already selected: fetch the shops in the background if necessary
				if (Preferences.from(this).shouldRunShopSync()) AsyncExecutor.create().execute(new GetShopsListTask(getApplicationContext()));
			} else {
				// no shop selected
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
								&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Attempted only below Android M or when both location permissions are
					// granted; on error the field keeps its previous value.
					new ReactiveLocationProvider(this).getLastKnownLocation().subscribe(
									location -> currentUserLocation = location,
									throwable -> {/*not able to get last location, so it's likely to be null anyway*/});
				}
				// With no selected shop, the shop list is always fetched, whatever the sync
				// preference says.
				AsyncExecutor.create().execute(new GetShopsListTask(getApplicationContext()));
				DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(this));
				// A single row is enough to learn whether any shop is stored; if one is,
				// ShopsInSync is posted at once so the buttons are enabled without waiting for the
				// network.
				Shop shop = dbc.query(Shop.class).limit(1).get();
				if (shop != null) {
					// shops are already stored locally, we can proceed
					EventBus.getDefault().post(new GetShopsListTask.ShopsInSync());
				}
			}
		}
	}

	/**
	 * Without a splash the screen moves straight to the closing logic.
	 */
	public void onEventMainThread(GetSplashTask.NoSplash result) {
		onClosingSplash();
	}

	/**
	 * Called when the splash task delivers a Splash object; it builds the views, since the splash
	 * WebView lives in the layout that init inflates.
	 */
	public void onEventMainThread(final Splash splash) {
		init();
		splashWebView.getSettings().setJavaScriptEnabled(true);
		splashWebView.getSettings().setUseWideViewPort(true);
		splashWebView.loadUrl(splash.url);
		// The first tick arrives splash.timeout seconds after the splash is loaded, e.g. a timeout
		// of 5 closes the splash five seconds after loading starts.
		rxSubscribe(rxBind(Observable.interval(splash.timeout, TimeUnit.SECONDS))
				.subscribe(aLong -> onClosingSplash()));
	}

	public void onEventMainThread(GetShopsListTask.ShopsInSync result) {
		shopsReady = true;
		// May come before the splash events (at once when shops are stored), so the views are built first.
		init();
		// Swaps each progress bar for its button.
		Animations.crossFade(beginButton, loadingProgress);
		Animations.crossFade(shortcutButton, shortcutLoadingProgress);
	}

	public void onEventMainThread(GetShopsListTask.ShopsNotSynced result) {
		// The failure is posted as a ThrowableFailureEvent on the default bus only when no
		// ShopsInSync has arrived, e.g. stored shops already reported as in sync make a failed
		// refresh harmless.
		if (!shopsReady) EventBus.getDefault().post(new ThrowableFailureEvent(new Exception("Shops could not be synced, but we need them.")));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here matches the register call in onResume, which runs again on every
		// return.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				// The dialog reports back through onActivityResult with
				// REQUEST_CODE_RECOVER_PLAY_SERVICES.
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
			} else {
				Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG).show();
				finish();
			}
			// Both failure branches return false, so onResume starts no task.
			return false;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_RECOVER_PLAY_SERVICES:
				// Only a cancel finishes the activity; for any other result the following onResume
				// runs checkPlayServices again.
				if (resultCode == RESULT_CANCELED) {
					Toast.makeText(this, "Google Play Services must be installed.", Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void onClosingSplash() {
		Shop selectedShop = Preferences.from(getApplicationContext()).getSelectedShop();

		// With a stored shop the user skips selection; otherwise the splash part is hidden and the
		// welcome overlay is shown.
		if (selectedShop != null) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
		} else {
			// init runs first because NoSplash can reach this before any view exists.
			init();
			findViewById(R.id.splash_layout).setVisibility(View.GONE);
			overlay.setVisibility(View.VISIBLE);
		}
	}

	private void init() {
		if (!initialized) {
			initialized = true;

			// Replaces whatever content was set before, then looks up the splash and begin
			// controls inside it.
			setContentView(R.layout.activity_start);
			splashWebView = (WebView) findViewById(R.id.webview);
			loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
			beginButton = (Button) findViewById(R.id.begin_button);
			beginButton.setOnClickListener(v -> openMain());
			findViewById(R.id.close_button).setOnClickListener(v -> onClosingSplash());

			// With attachToRoot true, inflate returns the root it was given, so overlayWrapper is
			// the activity's content frame.
			final FrameLayout overlayWrapper = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.view_welcome, (FrameLayout) findViewById(android.R.id.content), true);
			overlay = (RelativeLayout) overlayWrapper.findViewById(R.id.start_wrapper);
			// A completed swipe removes the overlay from the content frame instead of just hiding
			// it.
			overlay.setOnTouchListener(new SwipeDismissTouchListener(overlay, null, new SwipeDismissTouchListener.OnDismissCallback() {
				@Override
				public void onDismiss(View view, Object token) {
					overlayWrapper.removeView(overlay);
				}
			}));
			shortcutLoadingProgress = (ProgressBar) overlay.findViewById(R.id.shortcutloading_progress);
			shortcutButton = (Button) overlay.findViewById(R.id.shortcut_button);
			shortcutButton.setOnClickListener(v -> openMain());
			// Hidden until onClosingSplash makes it visible.
			overlay.setVisibility(View.GONE);
		}
	}

	private boolean openDeepLink(Uri deepLinkUri) {
		String host = deepLinkUri.getHost();
		// A URI without a host is not treated as a deep link and returns false.
		if (host != null) {
			// D'abord on gère Yozio
			if (host.equals("deeplink.yozio.com")) {
				HashMap<String, Object> metaData = Yozio.getMetaData(getIntent());
				if (metaData.containsKey("yozio_android_deeplink_url")) {
					return openDeepLink(Uri.parse((String) metaData.get("yozio_android_deeplink_url")));
				} else {
					return false;
				}
			}

			// Puis tous les autres deeplinks
			Map<String, String> params = Utility.getQueryParameter(deepLinkUri);

			// Query parameters are read before the switch; each case checks only the keys it
			// needs.
			switch (host) {
				case PRODUCT_DEEP_LINK:
					if (params.containsKey("product_id"))
						startActivity(new Intent(this, ProductActivity.class).putExtra("product_id", params.get("product_id")));
					break;
				case SCAN_DEEP_LINK:
					startActivity(new Intent(this, MainActivity.class).putExtra("start_fragment", "scan"));
					break;
				case HOME_DEEP_LINK:
					startActivity(new Intent(this, MainActivity.class).putExtra("start_fragment", "home"));
					break;
				case PROMOS_DEEP_LINK:
					// The most specific target wins: rayon_id with univers_id opens "products",
					// univers_id alone opens "rayon", and no ids opens "promos"; a rayon_id
					// without univers_id falls to "promos".
					if (params.containsKey("rayon_id") && params.containsKey("univers_id"))
						startActivity(new Intent(this, MainActivity.class).putExtra("start_fragment", "products").putExtra("univers_id", params.get("univers_id")).putExtra("rayon_id", params.get("rayon_id")));
					else if (params.containsKey("univers_id"))
						startActivity(new Intent(this, MainActivity.class).putExtra("start_fragment", "rayon").putExtra("univers_id", params.get("univers_id")));
					else
						startActivity(new Intent(this, MainActivity.class).putExtra("start_fragment", "promos"));
					break;
				case PROSPECTUS_DEEP_LINK:
					if (params.containsKey("prospectus_id"))
						startActivity(new Intent(this, CatalogActivity.class).putExtra("catalog_label", params.get("prospectus_id")));
					else
						startActivity(new Intent(this, MainActivity.class).putExtra("start_fragment", "prospectus"));
					break;
				case SHOP_DEEP_LINK:
					if (params.containsKey("shop_id"))
						startActivity(new Intent(this, MainActivity.class).putExtra("start_fragment", "shop").putExtra("shop_id", params.get("shop_id")));
					else
						startActivity(new Intent(this, MainActivity.class).putExtra("start_fragment", "shop"));
					break;
				case FUELPRICES_DEEP_LINK:
					if (params.containsKey("station_id"))
						startActivity(new Intent(this, MainActivity.class).putExtra("start_fragment", "fuelprices").putExtra("station_id", params.get("station_id")));
					else
						startActivity(new Intent(this, MainActivity.class).putExtra("start_fragment", "fuelprices"));
					break;
				case VIDEOS_DEEP_LINK:
					startActivity(new Intent(this, MainActivity.class).putExtra("start_fragment", "videos"));
					break;
				case CARDS_DEEP_LINK:
					startActivity(new Intent(this, MainActivity.class).putExtra("start_fragment", "card"));
					break;
				case COUPONS_DEEP_LINK:
					startActivity(new Intent(this, MainActivity.class).putExtra("start_fragment", "coupons"));
					break;
				case CONCEPT_DEEP_LINK:
					// Both ids must be present and parse as longs; a non-numeric id starts
					// nothing, yet the break still leads to finish.
					if (params.containsKey("shop_id") && params.containsKey("concept_id")) {
						try {
							startActivity(new Intent(this, ConceptActivity.class)
									.putExtra("shop_id", Long.parseLong(params.get("shop_id")))
									.putExtra("concept_id", Long.parseLong(params.get("concept_id"))));
						} catch (NumberFormatException ignored) {
						}
					}
					break;
				case ONLINEPURCHASE_DEEP_LINK:
					// Every slash is stripped from the path, e.g. "/drive/" gives "drive", which
					// must exactly match an entry of ONLINEPURCHASE_SEGMENTS.
					String segment = deepLinkUri.getPath().replace("/", "");
					if (Arrays.asList(ONLINEPURCHASE_SEGMENTS).contains(segment)) {
						startActivity(new Intent(this, MainActivity.class)
								.putExtra("start_onlinepurchase_site", segment));
					}
					break;
				// Unknown hosts return false without finishing, so launch continues normally.
				default:
					return false;
			}
			// Any recognised host finishes this activity, even when its case started nothing, such
			// as a product link without product_id.
			finish();
			return true;
		}
		return false;
	}

}
