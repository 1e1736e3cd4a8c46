/*
 * Shows the detail page of one product passed in the arguments, enriched with its shopping-list
 * row and catalog from the local Cupboard database. onActivityCreated builds the photo URL list,
 * fills the price, reduction, ticket and info views, wires the buttons, and logs the view to two
 * analytics APIs. The add, plus and minus buttons run a ModifyShoppingListTask on an AsyncExecutor
 * with the new quantity. The result comes back as a ShoppingListModified event, which is received
 * only while the fragment is resumed, because it registers with EventBus in onResume and
 * unregisters in onPause. The handler replaces shoppingProduct and calls updateShopping to refresh
 * the controls, and the inner pager adapter reads the shared productPhotos array.
 */
package com.quatezo.android.fragments;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsanex.eulerian.models.EulerianProduct;
import com.pelsanex.eulerian.models.EulerianProperties;
import com.pelsanex.eulerian.network.EulerianApi;
import com.quatezo.android.R;
import com.quatezo.android.activities.CatalogActivity;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.Catalog;
import com.quatezo.android.models.pojos.Category;
import com.quatezo.android.models.pojos.Product;
import com.quatezo.android.models.pojos.ShoppingProduct;
import com.quatezo.android.models.pojos.WinchCriteria;
import com.quatezo.android.tasks.ModifyShoppingListTask;
import com.quatezo.android.util.DeviceSpec;
import com.quatezo.android.util.ErrorDialog;
import com.quatezo.android.util.ImageUrls;
import com.quatezo.android.util.Preferences;
import com.quatezo.android.views.ProductAddedDialog;
import com.quatezo.android.views.WinchCriteriaView;
import com.localytics.android.Localytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;

public class ProductFragment extends ELeclercFragment {
    /**
     * product comes from the arguments; shoppingProduct is the database row stored under the same
     * id, or null when there is none; catalog is the Catalog row whose code matches, or null.
     */
    private Product product;
    private ShoppingProduct shoppingProduct;
    private Catalog catalog;

    private TextView addButton;
    private ImageButton plusButton;
    private TextView shopcountText;
    private ImageButton minButton;

    /**
     * Absolute image URLs read by ProductPhotosAdapter; while null, no adapter is set on the
     * pager.
     */
    private String[] productPhotos;

    public static ProductFragment build(Product product, boolean fromShopping) {
        ProductFragment f = new ProductFragment();

        Bundle b = new Bundle();
        b.putParcelable("product", product);
        b.putBoolean("from_shopping", fromShopping);

        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The Parcelable written by build is read back here, so the same product is shown after
        // the system recreates the fragment.
        product = getArguments().getParcelable("product");
        DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(getActivity()));

        // dbc.get returns the row keyed by the product id, or null when the product is not in the
        // shopping list.
        if (product != null && product._id != null) {
            shoppingProduct = dbc.get(ShoppingProduct.class, product._id);
        }

        if (product == null && shoppingProduct == null) {
            return;
        }

        if (product != null && product.catalogCode != null) {
            // Linear scan of all catalogs, stopping at the first code match; the iterable is
            // closed afterwards to release its database cursor.
            QueryResultIterable<Catalog> cats = dbc.query(Catalog.class).query();
            for (Catalog c : cats) {
                if (c.code.equals(product.catalogCode)) {
                    catalog = c;
                    break;
                }
            }
            cats.close();
        }

        // Later steps may overwrite this list. An explicit image string such as "a.jpg, b.jpg" is
        // split on ", " into two URLs under the catalog path. Without one, a non-empty EAN gives a
        // single EAN URL. Otherwise the catalog-derived list stays.
        if (catalog != null) {
            productPhotos = product.getUrlImages(catalog);
        }

        if (product.image != null && !TextUtils.isEmpty(product.image) && catalog != null) {
            productPhotos = product.image.split(", ");
            for (int i = 0; i < productPhotos.length; ++i) {
                productPhotos[i] = ImageUrls.getProductUrl(catalog.path, productPhotos[i]);
            }
        } else if (!TextUtils.isEmpty(product.ean)) {
            productPhotos = new String[] { ImageUrls.getProductByEanUrl(product.ean) };
        }

        // Without a view the method stops here, so the button fields stay unset and no tracking is
        // sent.
        if (getView() == null) return;

        TextView labelText = (TextView) getView().findViewById(R.id.label_text);
        addButton = (TextView) getView().findViewById(R.id.add_button);
        plusButton = (ImageButton) getView().findViewById(R.id.plus_button);
        shopcountText = (TextView) getView().findViewById(R.id.shopcount_text);
        minButton = (ImageButton) getView().findViewById(R.id.min_button);
        ViewPager photosPager = (ViewPager) getView().findViewById(R.id.photos_pager);
        CirclePageIndicator photosIndicator = (CirclePageIndicator) getView().findViewById(R.id.photos_indicator);
        TextView validityText = (TextView) getView().findViewById(R.id.validity_text);
        TextView originText = (TextView) getView().findViewById(R.id.origin_text);
        View ticketBadge = getView().findViewById(R.id.ticket_badge);
        TextView ticketAmountText = (TextView) getView().findViewById(R.id.ticket_amount_text);
        TextView ticketCentText = (TextView) getView().findViewById(R.id.ticket_cent_text);
        TextView ticketSignText = (TextView) getView().findViewById(R.id.ticket_sign_text);
        View reductionBadge = getView().findViewById(R.id.reduction_badge);
        TextView reductionAmountText = (TextView) getView().findViewById(R.id.reduction_amount_text);
        TextView reductionCentText = (TextView) getView().findViewById(R.id.reduction_cent_text);
        TextView reductionSignText = (TextView) getView().findViewById(R.id.reduction_sign_text);
        TextView priceEuroText = (TextView) getView().findViewById(R.id.price_euro_text);
        TextView priceCentText = (TextView) getView().findViewById(R.id.price_cent_text);
        TextView priceSignText = (TextView) getView().findViewById(R.id.price_sign_text);
        TextView oldpriceEuroText = (TextView) getView().findViewById(R.id.oldprice_euro_text);
        TextView oldpriceCentText = (TextView) getView().findViewById(R.id.oldprice_cent_text);
        TextView oldpriceSignText = (TextView) getView().findViewById(R.id.oldprice_sign_text);
        View oldPriceStrikeView = getView().findViewById(R.id.oldprice_strike_view);
        TextView submessageText = (TextView) getView().findViewById(R.id.submessage_text);
        TextView descriptionText = (TextView) getView().findViewById(R.id.description_text);
        View consorespLabel = getView().findViewById(R.id.consoresp_label);
        View consorespText = getView().findViewById(R.id.consoresp_text);
        ViewGroup consorespWrapper = (ViewGroup) getView().findViewById(R.id.consoresp_wrapper);
        View legalLabel = getView().findViewById(R.id.legal_label);
        TextView legalText = (TextView) getView().findViewById(R.id.legal_text);
        ImageView catalogCover= (ImageView) getView().findViewById(R.id.prospectus_image);
        View catalogView = getView().findViewById(R.id.catalog_layout);

        // Day/month pattern used only for the catalog's validity dates.
        SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd/MM", Locale.getDefault());

        // The label is upper-cased with French locale rules, whatever the device locale is.
        labelText.setText(product.label.toUpperCase(Locale.FRANCE));
        // The literal "[object Object]" is treated like a missing description and hides the view.
        if (!TextUtils.isEmpty(product.description) && !product.description.equals("[object Object]")) {
            descriptionText.setText(product.description);
        } else {
            descriptionText.setVisibility(View.GONE);
        }

        // The circle indicator is attached only with two or more photos, so a single photo shows
        // no dots.
        if (productPhotos != null) {
            photosPager.setAdapter(new ProductPhotosAdapter());
            if (productPhotos.length > 1) {
                photosIndicator.setViewPager(photosPager);
            }
        }

        // The product's own date strings are shown as they are, with an asterisk, and a disclaimer
        // is appended to the description. Catalog dates are in seconds, and the long literal keeps
        // the times-1000 conversion to milliseconds in long arithmetic.
        if (!TextUtils.isEmpty(product.startDate) && !TextUtils.isEmpty(product.endDate)) {
            validityText.setText(getString(R.string.product_validity, product.startDate, product.endDate) + " *");
            descriptionText.setText(descriptionText.getText() + getString(R.string.product_freshdisclaimer));
        } else if (catalog != null) {
            String startDate = shortDateFormat.format(new Date(catalog.startDate * 1000L));
            String endDate = shortDateFormat.format(new Date(catalog.endDate * 1000L));
            validityText.setText(getString(R.string.product_validity, startDate, endDate));
        } else {
            validityText.setVisibility(View.GONE);
        }

        // Prices are in cents: 1299 gives "12" plus a cents text built from 99, while 1200 gives
        // "12" and leaves the cents view as the layout set it.
        if (product.price != null) {
            priceEuroText.setText(String.valueOf(product.price / 100));

            if ((product.price % 100) > 0) {
                priceCentText.setText(getString(R.string.product_price_cents, product.price % 100));
            }
        } else {
            priceEuroText.setVisibility(View.GONE);
            priceCentText.setVisibility(View.GONE);
            priceSignText.setVisibility(View.GONE);
        }

        // The badge appears when either reduction is positive; when both are, the percent form is
        // the one displayed.
        if ((product.reductionPercent != null && product.reductionPercent > 0) || (product.reductionEuro != null && product.reductionEuro > 0)) {
            reductionBadge.setVisibility(View.VISIBLE);

            Integer oldPrice;
            // The struck-through price prefers priceBeforeCoupon and falls back to priceCrossed,
            // split into euros and cents like the main price.
            if (product.priceBeforeCoupon != null) {
                oldPrice = product.priceBeforeCoupon;
            } else {
                oldPrice = product.priceCrossed;
            }

            if (oldPrice != null) {
                oldpriceEuroText.setText(Integer.toString(oldPrice / 100));

                if ((oldPrice % 100) > 0) {
                    oldpriceCentText.setText(getString(R.string.product_price_cents, oldPrice % 100));
                }
            }

            oldpriceSignText.setVisibility(View.VISIBLE);
            oldPriceStrikeView.setVisibility(View.VISIBLE);

            if (product.reductionPercent != null && product.reductionPercent > 0) {
                reductionAmountText.setText("-" + Integer.toString(product.reductionPercent));
                reductionCentText.setText("");
                reductionSignText.setText(R.string.product_percent);
            } else {
                // A euro reduction of 150 cents shows "-1" with cents formatted from 50.
                reductionAmountText.setText("-" + Integer.toString(product.reductionEuro / 100));
                reductionCentText.setText(getString(R.string.product_price_cents, product.reductionEuro % 100));
                reductionSignText.setText(R.string.product_sign);
            }

            // The "price_vedette" colour swaps the badge to the orange circle drawable.
            if (product.color != null && product.color.equals("price_vedette")) {
                reductionBadge.setBackgroundResource(R.drawable.circle_orangebadge);
            }
        } else {
            reductionBadge.setVisibility(View.GONE);
            oldpriceEuroText.setVisibility(View.GONE);
        }

        if ((product.ticketPercent != null && product.ticketPercent > 0) || (product.ticketEuro != null && product.ticketEuro > 0)) {
            ticketBadge.setVisibility(View.VISIBLE);

            // The background is cast to GradientDrawable, so the badge's layout background must be
            // one; its radius comes from a dimension resource.
            GradientDrawable ticketDrawable = (GradientDrawable)ticketBadge.getBackground();
            ticketDrawable.setGradientRadius(getResources().getDimension(R.dimen.yellowbadge_mediumradius));

            // As with the reduction badge, the percent form takes precedence over the euro form.
            if (product.ticketPercent != null && product.ticketPercent > 0) {
                ticketAmountText.setText(product.ticketPercent.toString());
                ticketCentText.setText("");
                ticketSignText.setText(R.string.product_percent);
            } else {
                ticketAmountText.setText(String.valueOf(product.ticketEuro / 100));
                ticketCentText.setText(getString(R.string.product_price_cents, product.ticketEuro % 100));
                ticketSignText.setText(R.string.product_sign);
            }
        } else {
            ticketBadge.setVisibility(View.GONE);
        }

        // The eco tax takes precedence over packaging and is shown in euros as a float (50 cents
        // gives 0.5), with the text shrunk to 6sp.
        if (product.ecoTax != null && product.ecoTax > 0) {
            submessageText.setText(getString(R.string.product_ecotax, product.ecoTax / 100.0f));
            submessageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 6);
        } else if (!TextUtils.isEmpty(product.packaging)) {
            submessageText.setText(product.packaging);
        } else {
            submessageText.setVisibility(View.GONE);
        }

        // Origin, legal mention and criteria views change only when there is data; otherwise they
        // keep their layout visibility.
        if (!TextUtils.isEmpty(product.origin)) {
            originText.setText(product.origin);
            originText.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(product.mention)) {
            legalLabel.setVisibility(View.VISIBLE);
            legalText.setVisibility(View.VISIBLE);
            legalText.setText(product.mention);
        }

        if (product.criterias != null && product.criterias.size() > 0) {
            consorespLabel.setVisibility(View.VISIBLE);
            consorespText.setVisibility(View.VISIBLE);
            consorespWrapper.setVisibility(View.VISIBLE);

            for (WinchCriteria criteria : product.criterias) {
                // One WinchCriteriaView is appended to the wrapper for each criterion, in list
                // order.
                consorespWrapper.addView(new WinchCriteriaView(getActivity()).setCriteria(criteria));
            }
        }

        if (catalog != null && catalog.cover != null && !catalog.cover.isEmpty()) {
            ImageLoader.getInstance().displayImage(ImageUrls.getCoverUrl(catalog.cover), catalogCover);
        }

        addButton.setOnClickListener(onAddProduct);
        plusButton.setOnClickListener(onPlusProduct);
        minButton.setOnClickListener(onMinProduct);
        // A click opens CatalogActivity with the catalog id and does nothing when no catalog
        // matched.
        catalogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (catalog != null) {
                    startActivity(new Intent(getActivity(), CatalogActivity.class).putExtra("catalog_id", catalog._id));
                }
            }
        });

        // Called once the button fields are bound, because updateShopping sets their visibility
        // and text.
        updateShopping();

        // Page-view path built as univers, rayonId and product id joined by "|".
        EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/nospromotions|"+product.univers+"|"+product.rayonId+"|"+product._id).build());

        com.pelsanex.eulerian.models.Product eulerianProduct = new com.pelsanex.eulerian.models.Product();
        eulerianProduct.setName(product.label);
        eulerianProduct.setRayon("" + product.rayonId);
        eulerianProduct.setUnivers("" + product.univers);
        eulerianProduct.setQuantity(1);
        eulerianProduct.setReference("" + product._id);
        // The price is passed unscaled in cents, e.g. 1299 becomes 1299.0. No price is passed as
        // null.
        eulerianProduct.setPrice(product.price != null ? (float) product.price : null);

        EulerianApi.getInstance().track(new EulerianProduct.Builder("/nospromotions|"+product.univers+"|"+product.rayonId+"|"+product._id).addProduct(eulerianProduct).build());

        // The category attribute is the name of the category whose id equals product.univers, or
        // an empty string when none does.
        Map<String, String> eventAttributes = new HashMap<>();
        eventAttributes.put("Product Ref", "" + product._id);
        eventAttributes.put("Product Name", product.label);
        eventAttributes.put("Product Category", getUniversName(product));
        eventAttributes.put("Product Sub Category", product.category);
        Localytics.tagEvent("Viewed Product", eventAttributes);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so shopping events are delivered only while the
        // fragment is resumed.
        EventBus.getDefault().register(this);
    }

    /**
     * Without a product id, all four controls are hidden. With no row or a quantity of 0, only the
     * add button shows. Otherwise plus, count and minus show, and the count text uses the
     * quantity, or 0 when there is no row.
     */
    private void updateShopping() {
        boolean supportsShopping = product._id != null;
        boolean isInShoppingList = shoppingProduct != null && shoppingProduct.quantity > 0;
        addButton.setVisibility(supportsShopping && !isInShoppingList ? View.VISIBLE : View.GONE);
        plusButton.setVisibility(supportsShopping && isInShoppingList ? View.VISIBLE : View.GONE);
        shopcountText.setVisibility(supportsShopping && isInShoppingList ? View.VISIBLE : View.GONE);
        minButton.setVisibility(supportsShopping && isInShoppingList ? View.VISIBLE : View.GONE);
        shopcountText.setText(getString(R.string.product_count, shoppingProduct != null ? shoppingProduct.quantity : 0));
    }

    public void onEventMainThread(ModifyShoppingListTask.ShoppingListModified shoppingListModified) {
        // Events for other products are ignored by comparing primitive id values.
        if (shoppingListModified.getShoppingProduct()._id.longValue() == product._id.longValue()) {
            // Captured before shoppingProduct is replaced, so it tells whether this event created
            // the first row for the product.
            boolean productWasAdded = (shoppingProduct == null);
            shoppingProduct = shoppingListModified.getShoppingProduct();
            updateShopping();

            // The added-product dialog appears only for a first add reaching quantity 1 with
            // isUpdatedOnServer false; a null flag instead shows the offline error dialog.
            if (
                (shoppingListModified.getShoppingProduct() != null) &&
                (shoppingListModified.isUpdatedOnServer() != null) &&
                (!shoppingListModified.isUpdatedOnServer()) &&
                (shoppingListModified.getShoppingProduct().product != null) &&
                (shoppingListModified.getShoppingProduct().quantity == 1) &&
                productWasAdded
            ) {
                ProductAddedDialog.showDialog(getFragmentManager(), shoppingListModified.getShoppingProduct().product.label);
            }

            if (shoppingListModified.isUpdatedOnServer() == null) {
                ErrorDialog.showDialog(getFragmentManager(), getString(R.string.error_shoppingoffline), false);
            }
        }
    }

    private View.OnClickListener onAddProduct = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Add always requests a quantity of 1.
            modifyShoppingList(1);
        }
    };

    private View.OnClickListener onPlusProduct = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Plus and minus are visible only when a row with a positive quantity exists, so
            // shoppingProduct is set here. Minus from 1 requests 0, which updateShopping treats as
            // not in the list.
            modifyShoppingList(shoppingProduct.quantity + 1);
        }
    };

    private View.OnClickListener onMinProduct = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            modifyShoppingList(shoppingProduct.quantity - 1);
        }
    };

    /**
     * Reads the selected shop and the device id, then runs the task off the main thread; the new
     * state arrives through onEventMainThread.
     */
    private void modifyShoppingList(int newQuantity) {
        Long shopId = Preferences.from(getActivity()).getSelectedShopId();
        String deviceId = DeviceSpec.getDeviceId(getActivity());

        AsyncExecutor.create().execute(new ModifyShoppingListTask(getActivity(), shopId, deviceId, product._id, newQuantity));
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Pages one ImageView per URL in productPhotos, each loaded asynchronously by ImageLoader.
     */
    private class ProductPhotosAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return productPhotos.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView photoImage = new ImageView(container.getContext());

            String photoUrl = productPhotos[position];

            ImageLoader.getInstance().displayImage(photoUrl, photoImage);

            // MATCH_PARENT for both sizes, so each photo fills the pager.
            container.addView(photoImage, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            return photoImage;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the ImageView itself as the page key, so identity comparison
            // is enough.
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches the page's view when the pager drops it.
            container.removeView((View) object);
        }
    }

    /**
     * Linear search of all categories for one whose id matches the product's univers; returns an
     * empty string when nothing matches.
     */
    private String getUniversName(Product p){
        for (Category c : Category.getAllCategories(getActivity()))
            if(c._id == p.univers)
                return c.name;
        return "";
    }
}
