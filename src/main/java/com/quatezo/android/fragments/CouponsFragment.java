/*
 * Shows the discount coupons still available and lets a user with a registered loyalty card select
 * some and add them to that card. Network work runs in tasks started through AsyncExecutor, and
 * their results arrive in the onEventMainThread handlers, which receive events only while the
 * fragment is registered on the EventBus, between onResume and onPause. Each resume calls init,
 * which requests a master checksum; its handler either reuses the offers held in the shared
 * CouponsFactory singleton or downloads them again, then loads the card's coupons when a card is
 * registered. Every successful path ends in loadCoupons, and adapter selection changes are stored
 * in CouponsFactory and show or hide the save popup.
 */
package com.quatezo.android.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelsanex.eulerian.models.EulerianProperties;
import com.pelsanex.eulerian.network.EulerianApi;
import com.quatezo.android.R;
import com.quatezo.android.activities.CouponsInCardActivity;
import com.quatezo.android.activities.MainActivity;
import com.quatezo.android.adapters.CouponsListAdapter;
import com.quatezo.android.models.pojos.Coupon;
import com.quatezo.android.tasks.AddCouponsInCardTask;
import com.quatezo.android.tasks.GetCouponsInCardTask;
import com.quatezo.android.tasks.GetCouponsTask;
import com.quatezo.android.tasks.GetMasterCouponTask;
import com.quatezo.android.util.Animations;
import com.quatezo.android.util.CouponsFactory;
import com.quatezo.android.util.ErrorDialog;
import com.quatezo.android.util.Preferences;
import com.quatezo.android.util.Utility;
import com.localytics.android.Localytics;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

public class CouponsFragment extends ELeclercFragment implements CouponsListAdapter.OnCouponSelectedChangeListener {

    private TextView numberText, emptyText,
            myOffersExplanationText;
    private LinearLayout offersLayout;
    private ProgressBar loadingProgress;
    private View footerWarningsView, tutorialView, popupDownload, viewCard, viewLayout;
    private TextView textCardTitle, textCardInfo, textCardCouponCount, textCardCouponCountInfo,
            textCardRegister;
    private Button cancelButton, validateButton;

    /**
     * Built in onActivityCreated; init switches its selection on or off depending on whether a
     * card is registered.
     */
    private CouponsListAdapter couponsListAdapter = null;
    /**
     * Checksum of the list currently being downloaded, held between the master response and the
     * CouponsLoaded event that stores it in preferences.
     */
    private String downloadingMd5;

    public static CouponsFragment build() {
        return new CouponsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        // Clearing the stored checksum means the first master response after this fragment is
        // created never matches, so the full offer list is downloaded at least once per fragment
        // instance.
        Preferences.from(getActivity()).setMd5Coupons(null);

        getActivity().setTitle(getString(R.string.menu_discount_coupons));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_coupons, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        // Without a view there is nothing to bind, so no listener, adapter or tracking call is set
        // up.
        if (view == null) {
            return;
        }

        tutorialView = view.findViewById(R.id.tutorial_view);

        /** Find all elements */
        numberText = (TextView) view.findViewById(R.id.available_coupons_text);
        offersLayout = (LinearLayout) view.findViewById(R.id.coupons_listview);

        // Inflated with offersLayout only for its layout params and not attached; the same footer
        // is re-added after each removeAllViews, which detaches it first, so addView does not fail
        // on a view that already has a parent.
        footerWarningsView = LayoutInflater.from(getActivity()).inflate(R.layout.part_couponfooter, offersLayout, false);

        myOffersExplanationText = (TextView) view.findViewById(R.id.my_offers_explanation_text);

        emptyText = (TextView) view.findViewById(R.id.empty_text);

        viewCard = view.findViewById(R.id.card_rlayout);
        viewLayout = view.findViewById(R.id.view_layout);

        textCardTitle = (TextView) view.findViewById(R.id.card_title_text);
        textCardInfo = (TextView) view.findViewById(R.id.card_info_text);
        textCardCouponCount = (TextView) view.findViewById(R.id.card_coupon_count_text);
        textCardCouponCountInfo = (TextView) view.findViewById(R.id.card_coupon_count_info_text);
        textCardRegister = (TextView) view.findViewById(R.id.card_register_text);

        popupDownload = view.findViewById(R.id.popup_download);
        cancelButton = (Button) view.findViewById(R.id.cancel_button);
        validateButton = (Button) view.findViewById(R.id.validate_button);

        // Passes this fragment as the listener, so onCouponSelectedChanged receives each selection
        // change from the adapter.
        couponsListAdapter = new CouponsListAdapter(getActivity(), this, false, false);
        loadingProgress = (ProgressBar) view.findViewById(R.id.loading_progress);

        /** Add action event for popups */
        cancelButton.setOnClickListener(v -> {
            // Cancelling drops the selection and rebuilds the list so no item stays shown as
            // selected.
            hidePopupSave();
            CouponsFactory.getInstance().unselectOffersStillAvailables();
            updateCouponsListLayout();
        });

        validateButton.setOnClickListener(v -> {
            // Sends the loyalty card EAN and the ids of the selected offers; the CouponsAdded
            // handler then hides the popup and refreshes the counts.
            AsyncExecutor.create().execute(new AddCouponsInCardTask(Preferences.from(getActivity()).getLoyatyCardEan(),
                    CouponsFactory.getInstance().getSelectedOfferIds()));
        });

        view.findViewById(R.id.showcoupons_button).setOnClickListener(v -> {
            // Swaps the tutorial for the spinner before init starts loading again.
            Animations.crossFade(loadingProgress, tutorialView);
            init();
        });

        EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/mesbonsdereduction")
                .build());

        Localytics.tagEvent("Viewed Vouchers");
    }

    /**
     * Event managers
     */
    @Override
    public void onResume() {
        super.onResume();

        // We need to register ourselves in the bus
        EventBus.getDefault().register(this);

        // Runs on every resume, so returning to this screen always checks the master checksum
        // again.
        init();
    }

    @Override
    public void onPause() {
        super.onPause();

        // We need to remove ourselves from the bus
        EventBus.getDefault().unregister(this);
    }

    /**
     * A null value means the request failed. If the stored value is non-null and the new one is
     * empty or equal, the offers already in CouponsFactory are reused. Any other value downloads
     * the full list again and is stored once that list arrives.
     */
    public void onEventMainThread(GetMasterCouponTask.MasterCouponLoaded masterCouponLoaded) {
        final Preferences preferences = Preferences.from(getActivity());
        String md5 = masterCouponLoaded.getMd5Coupon();

        // Null stops the chain here: the spinner is hidden and the error text depends on airplane
        // mode, and nothing else is loaded.
        if (md5 == null) {
            Animations.fadeOut(loadingProgress);

            ErrorDialog.showDialog(getFragmentManager(),
                    getString(Utility.isAirplaneModeOn(getActivity())
                            ? R.string.error_noconnection_airplanetext
                            : R.string.error_noconnectiontext),
                    false);

        } else if ((preferences.getMd5Coupons() != null) &&
                (TextUtils.isEmpty(md5) || preferences.getMd5Coupons().equals(md5))) {

            // Both reuse and download continue the same way: with a card, the card's coupons are
            // fetched first and that handler calls loadCoupons.
            if (preferences.isCardRegistered()) {
                AsyncExecutor.create().execute(new GetCouponsInCardTask(preferences.getLoyatyCardEan()));
            } else {
                loadCoupons();
            }

        } else {
            // Stored only when the download delivers, so a response with the same value after a
            // failed or missed download fetches the list again.
            downloadingMd5 = md5;
            AsyncExecutor.create().execute(new GetCouponsTask());
        }
    }

    public void onEventMainThread(AddCouponsInCardTask.CouponsAdded couponsAdded) {
        hidePopupSave();

        // Formats the count to two digits, so 3 shows as "03" and 12 as "12"; the number comes
        // from CouponsFactory, not from the event.
        textCardCouponCount.setText(String.format("%02d", CouponsFactory.getInstance().getOffersInCard().size()));
        textCardCouponCountInfo.setText(getResources().getQuantityString(R.plurals.coupon_count,
                CouponsFactory.getInstance().getOffersInCard().size()));

        // Rebuilds the list so the offers just added are reflected in the available count.
        loadCoupons();

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.coupon_added)
                .setMessage(R.string.coupon_added_description)
                .setPositiveButton(R.string.coupon_see_my_coupons, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the screen that lists the coupons already on the card.
                        startActivity(new Intent(getActivity(), CouponsInCardActivity.class));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.coupon_close_dialog, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    public void onEventMainThread(GetCouponsTask.CouponsLoaded couponsLoaded) {
        Preferences preferences = Preferences.from(getActivity());

        // The downloaded offers replace what the shared factory held, and only then is the pending
        // checksum stored, keeping checksum and stored offers matched.
        CouponsFactory.getInstance().setOffers(couponsLoaded.coupons);
        preferences.setMd5Coupons(downloadingMd5);

        if (preferences.isCardRegistered()) {
            AsyncExecutor.create().execute(new GetCouponsInCardTask(preferences.getLoyatyCardEan()));
        } else {
            loadCoupons();
        }
    }

    public void onEventMainThread(GetCouponsInCardTask.CouponsInCardLoaded couponsInCardLoaded) {
        // The count shown on the card header comes from this event, unlike the CouponsAdded
        // handler which reads it from CouponsFactory.
        int count = couponsInCardLoaded.coupons.size();

        textCardCouponCount.setText(String.format("%02d", count));
        textCardCouponCountInfo.setText(getResources().getQuantityString(R.plurals.coupon_count, count));

        loadCoupons();
    }

    /**
     * View
     */
    public void loadCoupons() {
        // Counts only offers still available, so an empty result shows the empty text instead of
        // any list.
        int count = CouponsFactory.getInstance().getOffersStillAvailables().size();
        numberText.setText(
                getResources().getQuantityString(
                        R.plurals.coupon_available_count,
                        count,
                        count
                )
        );

        if (count == 0) {
            // Clears old items so a list from an earlier load does not stay under the empty text.
            offersLayout.removeAllViews();
            emptyText.setVisibility(View.VISIBLE);

            Animations.crossFade(viewLayout, loadingProgress);
        } else {
            emptyText.setVisibility(View.GONE);

            updateCouponsListLayout();
        }
    }

    public void updateCouponsListLayout() {
        // Every call rebuilds all item views from scratch; getView gets no convertView, so nothing
        // is recycled.
        offersLayout.removeAllViews();
        for (int i = 0; i < couponsListAdapter.getCount(); i++) {
            View item = couponsListAdapter.getView(i, null, null);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The 10 dp bottom margin is converted to pixels by screen density, so with density
            // 2.0 each item gets 20 px.
            param.setMargins(0, 0, 0, (int) (10 * getActivity().getResources().getDisplayMetrics().density));
            item.setLayoutParams(param);
            offersLayout.addView(item);
        }
        // The footer is always the last child, placed after the coupons.
        offersLayout.addView(footerWarningsView);

        // Loading ends here or in the empty branch of loadCoupons, both replacing the spinner with
        // the content.
        Animations.crossFade(viewLayout, loadingProgress);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_help, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processedMenuItem = true;
        switch (item.getItemId()) {
            case R.id.menu_item_info:
                // Shows the tutorial in place of the content and records a help page view;
                // returning true marks the item handled.
                Animations.crossFade(tutorialView, viewLayout);
                EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/mesbonsdereduction|aide")
                        .build());
                break;
            default:
                processedMenuItem = super.onOptionsItemSelected(item);
                break;
        }

        return processedMenuItem;
    }

    private void init() {
        final Preferences preferences = Preferences.from(getActivity());

        if (preferences.isFirstInitializationInCouponScreen()) {
            // On the first visit only the tutorial is shown and no request is made; loading starts
            // from its show coupons button.
            Animations.crossFade(tutorialView, loadingProgress);

        } else {
            if (preferences.isCardRegistered()) {
                textCardTitle.setVisibility(View.VISIBLE);
                textCardTitle.setText(preferences.getLoyaltyCardName());

                textCardInfo.setText(getString(R.string.coupon_intro_registered));

                textCardRegister.setVisibility(View.GONE);
                textCardCouponCount.setVisibility(View.VISIBLE);
                textCardCouponCountInfo.setVisibility(View.VISIBLE);

                myOffersExplanationText.setText(getString(R.string.coupon_info_registered));

                // Only a registered card allows selecting coupons, since adding them needs the
                // card EAN.
                couponsListAdapter.enableSelection(true);

            } else {
                textCardTitle.setVisibility(View.GONE);

                textCardInfo.setText(getString(R.string.coupon_intro_unregistered));

                textCardRegister.setVisibility(View.VISIBLE);
                textCardCouponCount.setVisibility(View.GONE);
                textCardCouponCountInfo.setVisibility(View.GONE);

                myOffersExplanationText.setText(getString(R.string.coupon_info_unregistered));

                couponsListAdapter.enableSelection(false);
            }

            viewCard.setOnClickListener(v -> {
                // The registration state is read at click time, so a card registered after init
                // still opens the card coupons screen.
                if (preferences.isCardRegistered()) {
                    startActivity(new Intent(getActivity(), CouponsInCardActivity.class));
                } else if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).openCardFragment();
                }
            });

            // Starts the chain handled by the MasterCouponLoaded handler.
            AsyncExecutor.create().execute(new GetMasterCouponTask());
        }
    }

    /**
     * Adapter
     */
    @Override
    public void onCouponSelectedChanged(int index, Coupon offer, boolean selected) {
        // Reads the result from the factory after the update rather than trusting the selected
        // flag passed in, so the popup stays visible while any offer remains selected.
        CouponsFactory.getInstance().updateSelection(offer);
        if (CouponsFactory.getInstance().getSelectedOffers().isEmpty()) {
            hidePopupSave();
        } else {
            showPopupSave();
        }

        // Rebuilds the list so the item views reflect the new selection.
        updateCouponsListLayout();
    }

    /**
     * POP UP DISPLAY
     */
    private void showPopupSave() {
        // The popup holds the cancel and validate buttons bound in onActivityCreated.
        popupDownload.setVisibility(View.VISIBLE);
    }

    private void hidePopupSave() {
        popupDownload.setVisibility(View.GONE);
    }
}
