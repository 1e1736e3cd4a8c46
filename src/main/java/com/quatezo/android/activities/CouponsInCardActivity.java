/*
 * Lists the coupons on the loyalty card, as given by the shared CouponsFactory instance, and
 * reports the visit to EulerianApi. onCreate sets the count text, fades the coupon view in over
 * the progress view, then sends a page view and an estimate holding one product per coupon. The
 * help menu item and the show-coupons button swap between the coupon view and the tutorial view.
 */
package com.quatezo.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsanex.eulerian.models.EulerianEstimate;
import com.pelsanex.eulerian.models.EulerianProperties;
import com.pelsanex.eulerian.models.Product;
import com.pelsanex.eulerian.network.EulerianApi;
import com.quatezo.android.R;
import com.quatezo.android.adapters.CouponsListAdapter;
import com.quatezo.android.models.pojos.Coupon;
import com.quatezo.android.util.Animations;
import com.quatezo.android.util.CouponsFactory;
import com.quatezo.android.util.Preferences;

/**
 * Show a list of all coupons currently stored in the loyalty card.
 */
public class CouponsInCardActivity extends ELeclercActivity {
    private View loadingProgress;
    private ListView offersListView;
    private CouponsListAdapter couponsListAdapter = null;
    private TextView couponsCountText;
    private View couponsView;
    private View footerWarningsView;
    private View tutorialView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_couponsincard);

        offersListView = (ListView) findViewById(R.id.coupons_listview);
        couponsCountText = (TextView) findViewById(R.id.coupons_count_text);
        couponsView = findViewById(R.id.coupons_view);
        loadingProgress = findViewById(R.id.loading_progress);
        // Inflated against the list but not attached (false), so the addFooterView call below can
        // add it as a footer.
        footerWarningsView = LayoutInflater.from(this).inflate(R.layout.part_couponfooter, offersListView, false);
        tutorialView = findViewById(R.id.tutorial_view);

        findViewById(R.id.showcoupons_button).setOnClickListener(v -> Animations.crossFade(couponsView, tutorialView));

        couponsListAdapter = new CouponsListAdapter(this, null, true, false);
        offersListView.setAdapter(couponsListAdapter);
        offersListView.addFooterView(footerWarningsView);

        // The size is passed twice, once to choose the plural form and once as the format
        // argument. Three coupons select the other-quantity form, filled with 3.
        couponsCountText.setText(getResources().getQuantityString(R.plurals.coupon_downloaded, CouponsFactory.getInstance().getOffersInCard().size(), CouponsFactory.getInstance().getOffersInCard().size()));

        Animations.crossFade(couponsView, loadingProgress);
        EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/mesbonsdereduction|surmacarte").build());

        // The estimate takes the loyalty card number from Preferences as its reference and has
        // amount 0. Each coupon becomes a product with quantity 1, its offer ID as reference and
        // its discount as price.
        EulerianEstimate.Builder estimateBuilder = new EulerianEstimate.Builder("/mesbonsdereduction|surmacarte");
        estimateBuilder.setReference(Preferences.from(this).getLoyatyCardEan());
        estimateBuilder.setAmount(0);
        estimateBuilder.setType("bons_de_reduction");
        for (Coupon coupon : CouponsFactory.getInstance().getOffersInCard()) {
            Product product = new Product();
            product.setName(coupon.name);
            product.setReference(coupon.offerID);
            product.setQuantity(1);
            product.setPrice(coupon.discount);
            estimateBuilder.addProduct(product);
        }
        EulerianApi.getInstance().track(estimateBuilder.build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_info:
                // Brings the tutorial back over the coupon list; the showcoupons button does the
                // reverse.
                Animations.crossFade(tutorialView, couponsView);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
