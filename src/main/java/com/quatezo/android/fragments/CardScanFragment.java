/*
 * Lets the user type or scan the loyalty card number and PIN, checks them against the server,
 * stores the card, then settles which shop the card belongs to before opening the card screen. A
 * tap on confirm validates the fields and starts a balance lookup in the background. Each task
 * result comes back on the main thread through the onEventMainThread handlers, which are
 * registered only between onResume and onPause. A successful balance saves the card and starts a
 * shop lookup. When the card's shop differs from the selected one, a conflict dialog decides, and
 * a change of shop resets shop data before the card screen opens.
 */
package com.quatezo.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelsanex.eulerian.models.EulerianEstimate;
import com.pelsanex.eulerian.models.EulerianProperties;
import com.pelsanex.eulerian.network.EulerianApi;
import com.quatezo.android.R;
import com.quatezo.android.activities.CardScanEanActivity;
import com.quatezo.android.activities.MainActivity;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.Shop;
import com.quatezo.android.tasks.GetCardBalanceTask;
import com.quatezo.android.tasks.GetShopFromCardTask;
import com.quatezo.android.tasks.GetShoppingListTask;
import com.quatezo.android.tasks.ResetShopDataTask;
import com.quatezo.android.util.Animations;
import com.quatezo.android.util.DeviceSpec;
import com.quatezo.android.util.ErrorDialog;
import com.quatezo.android.util.PermissionsManager;
import com.quatezo.android.util.Preferences;
import com.quatezo.android.util.Utility;
import com.quatezo.android.views.ShopConflictDialog;
import com.localytics.android.Localytics;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

/**
 * The fragment for adding or modifying the loyalty card
 */
public class CardScanFragment extends ELeclercFragment {
	/**
	 * Request code for the scanning activity; onActivityResult reads only results carrying this
	 * code, and the permission callback reuses it when it starts the scan after a grant.
	 */
	protected static final int ACTIVITY_SCANEAN = 0;

	/**
	 * True if the EAN has been scanned, False if manually entered
	 */
	private boolean codeFromScan = false;

	/**
	 * The loading progress bar
	 */
	private ProgressBar loadingProgress;

	/**
	 * The layout containing the content
	 */
	private View contentWrapper;

	/**
	 * The button to open the camera
	 */
	private Button scanButton;

	/**
	 * The button to confirm the card number
	 */
	private Button confirmButton;

	/**
	 * The field containing the first part of the card number, which is fixed
	 */
	private TextView numberFixed;

	/**
	 * The field containing the last part of the card number, which is modifiable
	 */
	private TextView numberText;

	/**
	 * The field containing the card PIN
	 */
	private TextView pinText;

	/**
	 * The listener on the confirm button
	 */
	private View.OnClickListener onConfirmCard = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Nothing is sent while offline; the else branch shows the airplane-mode message when
			// that mode is on, otherwise the general no-connection message.
			if (Utility.isOnline(getActivity())) {
				InputMethodManager mgr =
						(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard before any error dialog or the loading view appears.
				mgr.hideSoftInputFromWindow(confirmButton.getWindowToken(), 0);

				// The editable part must be exactly 10 characters, all digits; the regex catches
				// input such as "12345 7890", which passes the length test. Both failures show the
				// same message.
				if (numberText.getText().length() != 10) {
					ErrorDialog.showDialog(getFragmentManager(), getString(R.string.error_nocardnumer), false);
				} else if (!Pattern.compile("\\d+").matcher(numberText.getText().toString()).matches()) {
					ErrorDialog.showDialog(getFragmentManager(), getString(R.string.error_nocardnumer), false);
				} else if (pinText.getText().length() != 4) {
					ErrorDialog.showDialog(getFragmentManager(), getString(R.string.error_nocardpin), false);
				} else if (!Pattern.compile("\\d+").matcher(pinText.getText().toString()).matches()) {
					ErrorDialog.showDialog(getFragmentManager(), getString(R.string.error_nocardpin), false);
				} else {
					// Swaps the form for the progress bar; the form is faded back in when the
					// balance lookup fails or when the shop lookup returns.
					Animations.crossFade(loadingProgress, contentWrapper);

					// The full card number is the fixed prefix followed by the typed digits. The
					// balance handler rebuilds it from the fields, so what gets stored is whatever
					// the fields hold when the result arrives.
					String cardEan = numberFixed.getText().toString() + numberText.getText().toString();
					// The outcome is handled by the CardBalanceLoaded handler below, on the main
					// thread.
					AsyncExecutor.create().execute(new GetCardBalanceTask(cardEan, pinText.getText().toString()));
				}
			} else {
				ErrorDialog.showDialog(getFragmentManager(), getString(
						(Utility.isAirplaneModeOn(getActivity())) ? R.string.error_noconnection_airplanetext :
								R.string.error_noconnectiontext), false);
			}
		}
	};

	public static CardScanFragment build() {
		return new CardScanFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_cardscan, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View view = getView();
		if (view != null) {
			loadingProgress = (ProgressBar) view.findViewById(R.id.loading_progress);
			contentWrapper = view.findViewById(R.id.content_wrapper);
			scanButton = (Button) view.findViewById(R.id.scan_button);
			confirmButton = (Button) view.findViewById(R.id.confirm_button);

			numberText = (TextView) view.findViewById(R.id.number_text);
			numberFixed = (TextView) view.findViewById(R.id.number_fixed);
			pinText = (TextView) view.findViewById(R.id.pin_text);

			scanButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When this returns false no scan starts here; onRequestPermissionsResult
					// starts it if the camera request is later granted.
					if (PermissionsManager.getCameraPermission(CardScanFragment.this)) {
						startActivityForResult(new Intent(getActivity(), CardScanEanActivity.class), ACTIVITY_SCANEAN);
					}
				}
			});

			confirmButton.setOnClickListener(onConfirmCard);

			getActivity().setTitle(getString(R.string.menu_card));

			// Records a page view with the tracking API each time the views are set up.
			EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/macarteeleclerc|enregistrer").build());
		}
	}

	/**
	 * After the scanning activity has been stopped
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case ACTIVITY_SCANEAN:
				if (resultCode == Activity.RESULT_OK && data != null) {
					// The scanned code holds the whole card number, so the length of the fixed
					// prefix is cut off and only the editable tail goes into the field. With a
					// 3-character prefix and a 13-character scan, the last 10 characters remain.
					numberText.setText(data.getStringExtra("scanned_ean").substring(numberFixed.getText().length()));
					// Remembered so the registration event can report the card as scanned rather
					// than typed.
					codeFromScan = true;
				}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Events are delivered to this fragment only while it is resumed; a result posted while it
		// is paused does not reach these handlers.
		EventBus.getDefault().register(this);
	}

	/**
	 * Called when the card balance has been loaded
	 */
	public void onEventMainThread(GetCardBalanceTask.CardBalanceLoaded cardBalanceLoaded) {
		// A null balance means the lookup failed; the form comes back and the error code picks the
		// message.
		if (cardBalanceLoaded.getCardBalance() == null) {
			Animations.crossFade(contentWrapper, loadingProgress);

			int errorMessage = R.string.error_noconnectiontext;
			// Codes 85 and 86, 700001 and 700002 each select their own message. Any other code
			// gives error_nocardfound, and a missing code keeps the no-connection message.
			if (cardBalanceLoaded.getErrorCode() != null &&
					(cardBalanceLoaded.getErrorCode() == 85 || cardBalanceLoaded.getErrorCode() == 86)) {
				errorMessage = R.string.error_nocardothercountry;
			} else if (cardBalanceLoaded.getErrorCode() != null && cardBalanceLoaded.getErrorCode() == 700001) {
				errorMessage = R.string.error_nocardcardunknown;
			} else if (cardBalanceLoaded.getErrorCode() != null && cardBalanceLoaded.getErrorCode() == 700002) {
				errorMessage = R.string.error_nocardpinincorrect;
			} else if (cardBalanceLoaded.getErrorCode() != null) {
				errorMessage = R.string.error_nocardfound;
			}
			ErrorDialog.showDialog(getFragmentManager(), getString(errorMessage), false);
		} else {
			// On success the card number and PIN are saved from the current fields, the balance
			// and the holder's name are stored, and analytics identifies the customer by card
			// number.
			Preferences preferences = Preferences.from(getActivity().getApplicationContext());

			String cardEan = numberFixed.getText().toString() + numberText.getText().toString();
			preferences.setLoyatyCard(cardEan, pinText.getText().toString());
			// Stored as whole cents, rounded: a balance of 12.5 becomes 1250.
			preferences.setLoyaltyCardBalance(Math.round(cardBalanceLoaded.getCardBalance().solde * 100), new Date());
			preferences.setLoyaltyCardName(
					cardBalanceLoaded.getCardBalance().surname + " " + cardBalanceLoaded.getCardBalance().name);

			Localytics.setCustomerId(cardEan);
			Localytics.setCustomDimension(0, "Card Added");

			Map<String, String> values = new HashMap<>();
			// Reports whether the number came from the scanner or was typed.
			values.put("Method", (codeFromScan) ? "Scanned Card" : "Manual");
			Localytics.tagEvent("Registered Card", values);

			// The selected shop id is passed along so the ShopFromCardLoaded handler can weigh it
			// against the card's shop.
			AsyncExecutor.create().execute(new GetShopFromCardTask(cardEan, preferences.getSelectedShopId()));

			EulerianApi.getInstance().track(
					new EulerianEstimate.Builder("/macarteeleclerc|enregistrer", cardEan, "inscription_carte", 0)
							.build());
		}
	}

	/**
	 * Called when the shop attached to the loyalty card is loaded
	 */
	public void onEventMainThread(GetShopFromCardTask.ShopFromCardLoaded shopFromCardLoaded) {
		// Shows the form again in every branch, since the successful balance path left the
		// progress bar visible.
		Animations.crossFade(contentWrapper, loadingProgress);

		// With no shop tied to the card, the shopping list is fetched for the selected shop and
		// the card screen opens at once.
		if (shopFromCardLoaded.getShopForCard() == null) {
			AsyncExecutor.create().execute(
					new GetShoppingListTask(getActivity(), shopFromCardLoaded.getSelectedShop(),
							DeviceSpec.getDeviceId(getActivity()), false));

			if (getActivity() != null && !getActivity().isFinishing()) {
				((MainActivity) getActivity()).openCardFragment();
			}
		} else if (shopFromCardLoaded.getShopForCard() != null &&
				shopFromCardLoaded.getShopForCard() == shopFromCardLoaded.getSelectedShop()) {
			if (getActivity() != null && !getActivity().isFinishing()) {
				((MainActivity) getActivity()).openCardFragment();
			}
		} else {
			// For two different shops, both are read from the local database by id so the dialog
			// can show their labels; the user's choice returns as ShopConflictResolved.
			DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(getActivity()));
			Shop cardShop = dbc.get(Shop.class, shopFromCardLoaded.getShopForCard());
			Shop selectedShop = dbc.get(Shop.class, shopFromCardLoaded.getSelectedShop());

			ShopConflictDialog.showDialog(getFragmentManager(), cardShop.label, cardShop._id, selectedShop.label,
					selectedShop._id);
		}
	}

	/**
	 * Called when the user select a shop in the conflict dialog
	 */
	public void onEventMainThread(ShopConflictDialog.ShopConflictResolved shopConflictResolved) {
		Preferences preferences = Preferences.from(getActivity());

		Long oldShop = preferences.getSelectedShopId();
		// The selected shop is replaced only when one was set and differs from the choice. The
		// reset task then runs, and the card screen opens from the ShopDataReset handler. Keeping
		// the same shop, or having none selected, opens the card screen right away.
		if (oldShop != null && !oldShop.equals(shopConflictResolved.getNewShopId())) {
			preferences.setSelectedShop(shopConflictResolved.getNewShopId());
			AsyncExecutor.create().execute(new ResetShopDataTask(getActivity().getApplicationContext()));
		} else {
			if (getActivity() != null && !getActivity().isFinishing()) {
				((MainActivity) getActivity()).openCardFragment();
			}
		}
	}

	/**
	 * Called after the shop data have been reset
	 */
	public void onEventMainThread(ResetShopDataTask.ShopDataReset shopDataReset) {
		// A background result can arrive after the activity has gone or started finishing, so
		// navigation is skipped then.
		if (getActivity() != null && !getActivity().isFinishing()) {
			((MainActivity) getActivity()).openCardFragment();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the register call in onResume.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		switch (requestCode) {
			case PermissionsManager.REQUEST_CAMERA_PERMISSION:
				// An empty result array means the request was interrupted, and it is passed to the
				// superclass unchanged. A denial shows a snackbar, and a grant starts the scan
				// that the button could not start.
				if (grantResults.length > 0) {
					if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
						Utility.snackBarShow(getView(), R.string.permissions_camera_denied);
					} else {
						startActivityForResult(new Intent(getActivity(), CardScanEanActivity.class), ACTIVITY_SCANEAN);
					}
				} else {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
