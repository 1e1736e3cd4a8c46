/*
 * Shows the home screen for the shop chosen in preferences: today's opening hours, a rotating ad
 * carousel, a horizontal list of catalogs and a loyalty card summary. onActivityCreated looks up
 * the views and sizes the ad pager. onResume registers with EventBus and starts background tasks
 * through AsyncExecutor. Their results come back as events to the onEventMainThread handlers,
 * which update preferences and views. Registration is held only from onResume to onPause, so the
 * handlers run only while the fragment is resumed.
 */
package com.quatezo.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsanex.eulerian.models.EulerianProperties;
import com.pelsanex.eulerian.network.EulerianApi;
import com.quatezo.android.R;
import com.quatezo.android.activities.CatalogActivity;
import com.quatezo.android.activities.MainActivity;
import com.quatezo.android.adapters.AdsAdapter;
import com.quatezo.android.adapters.CatalogsAdapter;
import com.quatezo.android.models.pojos.Ad;
import com.quatezo.android.models.pojos.Catalog;
import com.quatezo.android.models.pojos.Shop;
import com.quatezo.android.tasks.GetCardBalanceTask;
import com.quatezo.android.tasks.GetCatalogTask;
import com.quatezo.android.tasks.GetCatalogsTask;
import com.quatezo.android.tasks.GetHomeAdsTask;
import com.quatezo.android.util.Animations;
import com.quatezo.android.util.ErrorDialog;
import com.quatezo.android.util.Preferences;
import com.quatezo.android.util.Utility;
import com.viewpagerindicator.CirclePageIndicator;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;
import de.greenrobot.event.util.ThrowableFailureEvent;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.util.ISO8601DateFormat;

import rx.Observable;

public class HomeFragment extends ELeclercFragment {

	/**
	 * Seconds between automatic page advances of the ad carousel, fed to Observable.interval in
	 * the ads handler.
	 */
	private static final int ADS_INTERVAL = 5;


	private TextView textShopHours;


	private ViewPager adsPager;
	private CirclePageIndicator pageIndicator;
	private HListView prospectusList;
	private CatalogsAdapter catalogsAdapter;
	
	private View viewCard;
	private TextView textCardTitle, textCardRegister, textCardInfo, textCardPrice, textCardTickets;


	/**
	 * The first catalog tapped for download that has not yet been auto-opened. Later taps do not
	 * replace it. The progress handler opens it once it reaches 100 and then resets this to null.
	 */
	private Catalog firstTapped = null;
	private AdapterView.OnItemClickListener onCatalogClicked = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			Catalog catalog = catalogsAdapter.getItem(position);
			// A null syncProgress means the catalog is not loaded, so this starts a download. A
			// value of 100 means it is complete, so it opens. Any other value means a download is
			// running: that download is cancelled and the row is reset so it shows as not loaded.
			if (catalog.syncProgress == null) {
				AsyncExecutor.create().execute(new GetCatalogTask(getActivity().getApplicationContext(), catalog._id));
				if (firstTapped == null) {
					firstTapped = catalog;
				}
			}
			else if (catalog.syncProgress == 100) {
				startActivity(new Intent(getActivity(), CatalogActivity.class).putExtra("catalog_id", catalog._id));
			}
			else {
				EventBus.getDefault().post(new GetCatalogTask.CancelLoading(catalog._id));
				catalog.syncProgress = null;
				catalogsAdapter.notifyDataSetChanged();
			}
		}
	};



	/**
	 * Factory with no arguments; the fragment reads all its state from preferences and events.
	 */
	public static HomeFragment build() {
		return new HomeFragment();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Required for onCreateOptionsMenu to be called, so the scan item appears.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View view = getView();
		if (view != null) {
			this.textShopHours = (TextView) view.findViewById(R.id.shop_hours_text);
			this.prospectusList = (HListView) view.findViewById(R.id.prospectus_hlist);

			this.viewCard = view.findViewById(R.id.card_layout);
			this.textCardTitle = (TextView) view.findViewById(R.id.card_title_text);
			this.textCardInfo = (TextView) view.findViewById(R.id.card_info_text);
			this.textCardPrice = (TextView) view.findViewById(R.id.card_price_text);
			this.textCardTickets = (TextView) view.findViewById(R.id.card_tickets_text);
			this.textCardRegister = (TextView) view.findViewById(R.id.card_register_text);

			this.adsPager = (ViewPager) view.findViewById(R.id.ads_pager);
			this.pageIndicator = (CirclePageIndicator) view.findViewById(R.id.ads_page_indicator);
		}

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// The ad pager spans the screen width, and its height is 0.433333 of that width. For
		// example, a width of 1080 px gives 1080 * 0.433333 = 467.99964, which the int cast
		// truncates to 467 px.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(displaymetrics.widthPixels, (int) (displaymetrics.widthPixels*0.433333f));
		// Top margin of 10 dp converted to pixels; at density 3 this is 30 px.
		lp.setMargins(0, (int) (10 * displaymetrics.density), 0, 0);
		this.adsPager.setLayoutParams(lp);

		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setIcon(R.drawable.eleclerc_logo);
		}

		// Records a "/home" page view with the EulerianApi tracker.
		EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/home").build());
	}

	@Override
	public void onResume() {
		super.onResume();

		// When offline, only a dialog is shown; the tasks below are still started.
		if (!Utility.isOnline(getActivity())) {
			ErrorDialog.showDialog(
					getFragmentManager(),
					getString(Utility.isAirplaneModeOn(getActivity()) ? R.string.error_noconnection_airplanetext : R.string.error_noconnectiontext),
					false);
		}

		// Registering before the tasks start means their result events can reach the handlers
		// below.
		EventBus.getDefault().register(this);

		Preferences preferences = Preferences.from(getContext());

		Shop shop = preferences.getSelectedShop();
		if (shop != null) {

			getActivity().setTitle(shop.toString());

			String openingHoursForToday = shop.getOpeningHoursForToday(getActivity());
			// The hours string is compared with the literal "closed". In any other case a leading
			// space is added, the hours are coloured orange, and they are appended after the
			// "today" label.
			if (!openingHoursForToday.equals("closed")) {
				Spannable hours = new SpannableString(" ".concat(openingHoursForToday));
				hours.setSpan(
						new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.orange)),
						0, hours.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
				);
				this.textShopHours.setText(TextUtils.concat(new SpannableString(getString(R.string.shop_hours_today)), hours));
			}
			else {
				this.textShopHours.setText(getString(R.string.shop_hours_today_closed));
			}
			this.textShopHours.setOnClickListener(v -> {
				if (getActivity() instanceof MainActivity && !getActivity().isFinishing()) {
					((MainActivity) getActivity()).openShopInfoFragment();
				}
			});

			// Catalogs and ads are requested per shop id. With no selected shop, neither request
			// is made and the list and pager keep their current content.
			AsyncExecutor.create().execute(new GetCatalogsTask(getActivity().getApplicationContext(), shop.getId(), true));
			AsyncExecutor.create().execute(new GetHomeAdsTask(shop.getId()));
		}

		// For a registered card, a balance refresh starts only if an EAN is stored. Meanwhile the
		// cached name, date and balance from preferences are shown. The balance is stored in
		// cents: 1234 is shown as 12.34.
		if (preferences.isCardRegistered()) {
			String ean = preferences.getLoyatyCardEan();
			if (ean != null) {
				AsyncExecutor.create().execute(new GetCardBalanceTask(ean, preferences.getLoyatyCardPin()));
			}

			this.textCardTitle.setText(preferences.getLoyaltyCardName() == null ? "" : preferences.getLoyaltyCardName());
			if (preferences.getLoyaltyCardLastUpdated() != null) {
				this.textCardInfo.setText(
						getString(
								R.string.card_date,
								DateFormat.getDateFormat(getActivity()).format(preferences.getLoyaltyCardLastUpdated())
						)
				);
			}
			if (preferences.getLoyaltyCardBalance() != null) {
				this.textCardPrice.setText(
						getString(
								R.string.card_amount,
								preferences.getLoyaltyCardBalance() / 100f
						)
				);
			}
			this.textCardPrice.setVisibility(View.VISIBLE);
			this.textCardTickets.setVisibility(View.VISIBLE);
			this.textCardRegister.setVisibility(View.GONE);
		}
		else {
			// With no registered card, the card area becomes a registration prompt and the price
			// and ticket fields are hidden.
			this.textCardTitle.setText(getString(R.string.card_eleclerc));
			this.textCardInfo.setText(getString(R.string.card_register));
			this.textCardPrice.setVisibility(View.GONE);
			this.textCardTickets.setVisibility(View.GONE);
			this.textCardRegister.setVisibility(View.VISIBLE);
		}
		// Tapping the card opens the card screen only when the host is a MainActivity that is not
		// finishing.
		this.viewCard.setOnClickListener(v -> {
			if (this.getActivity() instanceof MainActivity && !this.getActivity().isFinishing()) {
				((MainActivity) this.getActivity()).openCardFragment();
			}
		});
	}

	/**
	 * A null balance from the server falls back to the cached one. An error dialog appears only
	 * when nothing is cached either. On success the name is stored as "surname name" together with
	 * the balance.
	 */
	public void onEventMainThread(GetCardBalanceTask.CardBalanceLoaded cardBalanceLoaded) {
		Preferences preferences = Preferences.from(this.getContext());
		if (cardBalanceLoaded.getCardBalance() == null) {
			Integer balance = preferences.getLoyaltyCardBalance();
			if (balance == null) {
				Log.e("CardFragmentEvent", "Balance neither stored in preferences nor could it be loaded from the server!");
				ErrorDialog.showDialog(this.getFragmentManager(), getString(R.string.error_noaccountbalance), false);
			}
		}
		else {
			preferences.setLoyaltyCardName(cardBalanceLoaded.getCardBalance().surname + " " + cardBalanceLoaded.getCardBalance().name);
			// Converts to cents, rounded to the nearest cent. The update date is set to now.
			preferences.setLoyaltyCardBalance(Math.round(cardBalanceLoaded.getCardBalance().solde * 100), new Date());

			// Refreshes the same views as onResume, now from the values just saved.
			this.textCardTitle.setText(preferences.getLoyaltyCardName() == null ? "" : preferences.getLoyaltyCardName());
			if (preferences.getLoyaltyCardLastUpdated() != null) {
				this.textCardInfo.setText(
						getString(
								R.string.card_date,
								DateFormat.getDateFormat(getActivity()).format(preferences.getLoyaltyCardLastUpdated())
						)
				);
			}
			if (preferences.getLoyaltyCardBalance() != null) {
				this.textCardPrice.setText(
						getString(
								R.string.card_amount,
								preferences.getLoyaltyCardBalance() / 100f
						)
				);
			}
		}
	}

	/**
	 * Keeps only the ads for which the current time lies strictly between beginDate and endDate,
	 * both parsed as ISO 8601. Ads with unparseable dates are dropped and logged.
	 */
	public void onEventMainThread(List<Ad> ads) {
		if (ads.isEmpty()) {
			this.adsPager.setVisibility(View.GONE);
			this.pageIndicator.setVisibility(View.GONE);
		}
		else {

			List<Ad> adsList = new ArrayList<>();
			ISO8601DateFormat df = new ISO8601DateFormat();
			Date now = new Date();
			for (Ad ad : ads) {
				try {
					Date beginDate = df.parse(ad.beginDate);
					// The nested try makes the log say which of the two dates failed to parse.
					try {
						Date endDate = df.parse(ad.endDate);
						if (now.after(beginDate) && now.before(endDate)) {
							adsList.add(ad);
						}
					}
					catch (ParseException e) {
						Log.e("HomeFragment", "Error while parsing end date : " + ad.endDate);
					}
				}
				catch (ParseException e) {
					Log.e("HomeFragment", "Error while parsing begin date : " + ad.beginDate);
				}
			}

			this.adsPager.setAdapter(new AdsAdapter(getActivity(), adsList));
			this.pageIndicator.setViewPager(this.adsPager);
			// Auto-rotation runs only with two or more active ads. Each tick moves forward one
			// page and wraps with the modulo: with 3 ads, page 2 goes to (2+1) % 3 = 0. Errors
			// from the timer are ignored by the empty handler.
			if (adsList.size() > 1) {
				this.rxSubscribe(
					rxBind(Observable.interval(ADS_INTERVAL, TimeUnit.SECONDS))
						.subscribe(
							tick -> {
								if (this.adsPager != null) {
									this.adsPager.setCurrentItem((this.adsPager.getCurrentItem()+1) % this.adsPager.getAdapter().getCount());
								}
							},
							throwable -> {}
						)
				);
			}
		}
	}



	/**
	 * Logic code for Prospectus list
	 */

	public void onEventMainThread(GetCatalogsTask.CatalogsLoaded event) {
		// Null catalogs means loading failed. The error event is posted only when no list was ever
		// shown, so a failed refresh keeps the existing list.
		if (event.getCatalogs() == null) {
			if (this.catalogsAdapter == null) {
				// post an error event to the EventBus object
				EventBus.getDefault().post(new ThrowableFailureEvent(new IOException("IO error loading the shop catalogs")));
			}
			Animations.fadeIn(this.prospectusList);
		}
		else if (this.catalogsAdapter == null) {
			this.catalogsAdapter = new CatalogsAdapter(getActivity(), event.getCatalogs());
			this.prospectusList.setAdapter(this.catalogsAdapter);
			this.prospectusList.setOnItemClickListener(onCatalogClicked);
			if (!event.getCatalogs().isEmpty()) {
				Animations.fadeIn(this.prospectusList);
			}
		}
		else {
			this.catalogsAdapter.update(event.getCatalogs());
			Animations.fadeIn(this.prospectusList);
		}
	}

	public void onEventMainThread(GetCatalogTask.CatalogLoadProgress progress) {
		// Events that arrive while the activity is gone or finishing, or null events, are ignored.
		if (getActivity() == null || getActivity().isFinishing() || progress == null) return;
		Catalog catalog = progress.getCatalog();
		Log.v("Prospectus Fragment", "Sync catalog " + catalog.label + " :" + catalog.syncProgress);
		this.catalogsAdapter.update(catalog);
		// Matching uses _id, so a different Catalog object for the same catalog still counts as
		// the tapped one. The catalog opens automatically only when its progress is exactly 100.
		if (firstTapped != null && catalog._id.equals(firstTapped._id)) {
			if (catalog.syncProgress != null && catalog.syncProgress == 100) {
				firstTapped = null;
				startActivity(new Intent(getActivity(), CatalogActivity.class).putExtra("catalog_id", catalog._id));
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pairs with the registration in onResume.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Removes the logo that onActivityCreated put on the action bar.
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setIcon(null);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.menu_scan, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		boolean hasConsumed;
		switch (menuItem.getItemId()) {
			case R.id.menu_item_scan:
				// The scan item is reported as consumed even when the host is not a MainActivity.
				// Other items go to the superclass.
				if (getActivity() instanceof MainActivity && !getActivity().isFinishing()) {
					((MainActivity) getActivity()).openScanFragment();
				}
				hasConsumed = true;
				break;
			default:
				hasConsumed = super.onOptionsItemSelected(menuItem);
		}
		return hasConsumed;
	}
}
