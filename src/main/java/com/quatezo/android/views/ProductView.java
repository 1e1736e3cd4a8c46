/*
 * Renders one product as a list row or grid cell. The constructor picks one of three layouts from
 * inGrid and fromShopping, finds every child view, and captures the selected shop id and the
 * device id once. setProduct or showProductAsMissing then fills the views and records productId
 * and currentShoppingQuantity. The quantity buttons read those two fields to send a new quantity
 * through ModifyShoppingListTask on a background executor, so a bind must run before any tap or
 * productId is still 0. In grid mode the label, validity dates and quantity buttons are left
 * untouched.
 */
package com.quatezo.android.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatezo.android.R;
import com.quatezo.android.models.pojos.Catalog;
import com.quatezo.android.models.pojos.Product;
import com.quatezo.android.models.pojos.ShoppingProduct;
import com.quatezo.android.tasks.ModifyShoppingListTask;
import com.quatezo.android.util.DeviceSpec;
import com.quatezo.android.util.ImageUrls;
import com.quatezo.android.util.Preferences;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.util.AsyncExecutor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ProductView extends RelativeLayout {

	// ==========================================================================
	// Fields
	// ==========================================================================

	private long productId;
	/**
	 * Quantity recorded at bind time; plus and minus send this value plus or minus one, so with 3
	 * shown plus sends 4 and minus sends 2.
	 */
	private int currentShoppingQuantity;

	/**
	 * When true, both bind methods skip the label, validity text and quantity buttons, and the
	 * ticket badge uses the grid radius.
	 */
	private final boolean inGrid;

	/**
	 * Read once from preferences in the constructor, so every task this view starts uses the shop
	 * selected when it was built.
	 */
	private final Long shopId;
	private final String deviceId;
	/**
	 * Chooses the shopping layout, and in setProduct it is also required before the delete button
	 * can show.
	 */
	private final boolean fromShopping;

	private final ImageButton delButton;
	private final ImageButton minButton;
	private final ImageButton plusButton;
	private final ImageButton addButton;
	private final ImageView photoImage;
	private final TextView labelText;
	private final TextView validityText;
	private final TextView shopcountText;
	private final TextView oldpriceText;
	private final TextView priceEuroText;
	private final TextView priceCentText;
	private final TextView priceSignText;
	private final View reductionBadge;
	private final TextView reductionAmountText;
	private final TextView reductionCentText;
	private final TextView reductionSignText;
	private final View ticketBadge;
	private final TextView ticketAmountText;
	private final TextView ticketCentText;
	private final TextView ticketSignText;
	/**
	 * Background the layout gave the reduction badge, kept so a bind can restore it after an
	 * earlier bind swapped in the orange badge.
	 */
	private final Drawable reductionBadgeBackground;
	/**
	 * Size in pixels as inflated, restored on every bind because the eco-tax case shrinks the text
	 * to 6sp.
	 */
	private final float oldpriceTextSize;

	/**
	 * Day/month format, used only when a product has no date string of its own and a catalog is
	 * given.
	 */
	private final DateFormat shortDateFormat;

	// ==========================================================================
	// Business
	// ==========================================================================

	public ProductView(Context context, boolean inGrid, boolean fromShopping) {
		super(context);
		this.inGrid = inGrid;

		shopId = Preferences.from(context).getSelectedShopId();
		deviceId = DeviceSpec.getDeviceId(context);

		this.fromShopping = fromShopping;

		// inGrid wins over fromShopping: with both true the grid layout is used. reductionBadge
		// and oldpriceText are dereferenced just below, so every one of the three layouts must
		// contain those ids.
		LayoutInflater.from(context).inflate(
				inGrid ? R.layout.item_productingrid : fromShopping ?
						R.layout.item_productshopping : R.layout.item_product, this);

		photoImage = (ImageView) findViewById(R.id.photo_image);
		labelText = (TextView) findViewById(R.id.label_text);
		validityText = (TextView) findViewById(R.id.validity_text);
		addButton = (ImageButton) findViewById(R.id.add_button);
		plusButton = (ImageButton) findViewById(R.id.plus_button);
		delButton = (ImageButton) findViewById(R.id.del_button);
		shopcountText = (TextView) findViewById(R.id.shopcount_text);
		minButton = (ImageButton) findViewById(R.id.min_button);
		oldpriceText = (TextView) findViewById(R.id.oldprice_text);
		priceEuroText = (TextView) findViewById(R.id.price_euro_text);
		priceCentText = (TextView) findViewById(R.id.price_cent_text);
		priceSignText = (TextView) findViewById(R.id.price_sign_text);
		ticketBadge = findViewById(R.id.ticket_badge);
		ticketAmountText = (TextView) findViewById(R.id.ticket_amount_text);
		ticketCentText = (TextView) findViewById(R.id.ticket_cent_text);
		ticketSignText = (TextView) findViewById(R.id.ticket_sign_text);
		reductionBadge = findViewById(R.id.reduction_badge);
		reductionAmountText = (TextView) findViewById(R.id.reduction_amount_text);
		reductionCentText = (TextView) findViewById(R.id.reduction_cent_text);
		reductionSignText = (TextView) findViewById(R.id.reduction_sign_text);
		reductionBadgeBackground = reductionBadge.getBackground();
		oldpriceTextSize = oldpriceText.getTextSize();

		shortDateFormat = new SimpleDateFormat("dd/MM", Locale.getDefault());
	}

	public boolean shouldShowAsGrid() {
		return inGrid;
	}


	/**
	 * Binds a shopping-list entry without a Product: user-added entries get the grey logo and
	 * their own label, others a transparent image and the "missing" string. Prices, cents, old
	 * price and both badges are cleared so nothing is left over from an earlier bind.
	 */
	public void showProductAsMissing(ShoppingProduct shoppingProduct) {
		productId = shoppingProduct._id;
		currentShoppingQuantity = shoppingProduct.quantity;

		photoImage.setImageResource(shoppingProduct.isProductAddedByUser ? R.drawable.logo_grey : android.R.color.transparent);

		if (!inGrid) {
			labelText.setText(shoppingProduct.isProductAddedByUser ? shoppingProduct.label : getContext().getString(R.string.list_missing));
			validityText.setText("");

			// A quantity above 0 swaps the add button for plus, minus, count and delete; unlike
			// setProduct, delete shows here whatever fromShopping is.
			boolean shouldShowInShopping = shoppingProduct != null && shoppingProduct.quantity > 0;
			addButton.setVisibility(shouldShowInShopping ? View.GONE : View.VISIBLE);
			plusButton.setVisibility(shouldShowInShopping ? View.VISIBLE : View.GONE);
			delButton.setVisibility(shouldShowInShopping ? View.VISIBLE : View.GONE);
			shopcountText.setVisibility(shouldShowInShopping ? View.VISIBLE : View.GONE);
			minButton.setVisibility(shouldShowInShopping ? View.VISIBLE : View.GONE);
			shopcountText.setText(getContext().getString(R.string.product_count, shoppingProduct == null ? 0 : shoppingProduct.quantity));
			addButton.setOnClickListener(onAddProduct);
			plusButton.setOnClickListener(onPlusProduct);
			delButton.setOnClickListener(onDelProduct);
			minButton.setOnClickListener(onMinProduct);
		}

		priceEuroText.setText("");
		priceCentText.setText("");
		oldpriceText.setText("");
		// INVISIBLE rather than GONE keeps the sign's space in the layout.
		priceSignText.setVisibility(View.INVISIBLE);
		reductionBadge.setVisibility(View.GONE);
		ticketBadge.setVisibility(View.GONE);

	}

	/**
	 * Binds a catalog product. catalog may be null: then no image is loaded and missing dates
	 * become empty strings. A null shoppingProduct counts as quantity 0. Each part of the view is
	 * set or hidden on every call, so state from a previous product does not carry over.
	 */
	public void setProduct(Catalog catalog, Product product, ShoppingProduct shoppingProduct) {
		productId = product._id;
		currentShoppingQuantity = shoppingProduct != null ? shoppingProduct.quantity : 0;

		String[] photos = product.getImages();

		// Clears the previous photo before the asynchronous load; with a null catalog it stays
		// transparent.
		photoImage.setImageResource(android.R.color.transparent);

		if (catalog != null) {
			// Only the first of the product's images is shown.
			ImageLoader.getInstance().displayImage(ImageUrls.getProductUrl(catalog.path, photos[0]), photoImage);
		}

		if (!inGrid) {
			// Uppercased with French locale rules whatever the device locale is.
			labelText.setText(product.label.toUpperCase(Locale.FRANCE));

			String startDate;
			// A date string on the product is shown as given; otherwise the catalog's timestamp,
			// in seconds, is multiplied by 1000 to milliseconds and formatted as day/month.
			if (!TextUtils.isEmpty(product.startDate)) {
				startDate = product.startDate;
			} else if (catalog == null) {
				startDate = "";
			} else {
				startDate = shortDateFormat.format(new Date(catalog.startDate * 1000L));
			}

			String endDate;
			if (!TextUtils.isEmpty(product.endDate)) {
				endDate = product.endDate;
			} else if (catalog == null) {
				endDate = "";
			} else {
				endDate = shortDateFormat.format(new Date(catalog.endDate * 1000L));
			}

			validityText.setText(getContext().getString(R.string.product_validity, startDate, endDate));
		}

		// Price is in cents: 1250 shows "12" with 50 cents, while 1200 shows "12" and no cents
		// text. A product without a price shows none, as a missing entry does.
		priceEuroText.setText(product.price == null ? "" : Integer.toString(product.price / 100));

		if (product.price != null && product.price % 100 > 0) {
			priceCentText.setText(getContext().getString(R.string.product_price_cents, product.price % 100));
		} else {
			priceCentText.setText("");
		}

		priceSignText.setVisibility(product.price == null ? View.INVISIBLE : View.VISIBLE);

		if (!inGrid) {
			// Same visibility switch as for a missing entry, except delete also needs
			// fromShopping.
			boolean shouldShowInShopping = shoppingProduct != null && shoppingProduct.quantity > 0;
			addButton.setVisibility(shouldShowInShopping ? View.GONE : View.VISIBLE);
			plusButton.setVisibility(shouldShowInShopping ? View.VISIBLE : View.GONE);
			shopcountText.setVisibility(shouldShowInShopping ? View.VISIBLE : View.GONE);
			minButton.setVisibility(shouldShowInShopping ? View.VISIBLE : View.GONE);
			delButton.setVisibility(shouldShowInShopping && fromShopping ? View.VISIBLE : View.GONE);
			shopcountText.setText(getContext().getString(R.string.product_count, shoppingProduct == null ? 0 : shoppingProduct.quantity));
			addButton.setOnClickListener(onAddProduct);
			plusButton.setOnClickListener(onPlusProduct);
			minButton.setOnClickListener(onMinProduct);
			delButton.setOnClickListener(onDelProduct);
		}

		// Records whether the reduction branch filled oldpriceText; if not, that line is reused
		// for eco-tax or packaging below.
		boolean oldPriceUsed = false;

		// The reduction badge needs an old price (priceBeforeCoupon preferred over priceCrossed)
		// and a positive percent or euro reduction; when both reductions are positive, the percent
		// is shown.
		if (product.priceBeforeCoupon != null || product.priceCrossed != null) {
			if ((product.reductionPercent != null && product.reductionPercent > 0) || (product.reductionEuro != null && product.reductionEuro > 0)) {
				reductionBadge.setVisibility(View.VISIBLE);

				// Cents become a float for the format string, e.g. priceBeforeCoupon 1599 gives
				// 15.99.
				float oldPrice = (product.priceBeforeCoupon != null ? product.priceBeforeCoupon : product.priceCrossed) / 100f;
				if (product.reductionPercent != null && product.reductionPercent > 0) {
					oldpriceText.setText(getContext().getString(R.string.product_oldprice_perc, oldPrice, product.reductionPercent));

					reductionAmountText.setText("-" + Integer.toString(product.reductionPercent));
					reductionCentText.setText("");
					reductionSignText.setText(R.string.product_percent);
				} else {
					oldpriceText.setText(getContext().getString(R.string.
							product_oldprice_euro, oldPrice, product.reductionEuro / 100f));

					// Split like the price: reductionEuro 250 shows "-2" with 50 in the cents
					// text.
					reductionAmountText.setText("-" + Integer.toString(product.reductionEuro / 100));
					reductionCentText.setText(getContext().getString(R.string.
							product_price_cents, product.reductionEuro % 100));
					reductionSignText.setText(R.string.product_sign);
				}

				// Only the color "price_vedette" gets the orange badge; null or any other value
				// restores the saved background.
				if (product.color != null && product.color.equals("price_vedette")) {
					reductionBadge.setBackgroundResource(R.drawable.circle_orangebadge);
				} else {
					reductionBadge.setBackground(reductionBadgeBackground);
				}

				oldPriceUsed = true;

			} else {
				reductionBadge.setVisibility(View.GONE);
			}
		} else {
			reductionBadge.setVisibility(View.GONE);
		}

		// The ticket badge is decided independently of the reduction badge; percent wins over euro
		// when both are positive.
		if ((product.ticketPercent != null && product.ticketPercent > 0) || (product.ticketEuro != null && product.ticketEuro > 0)) {
			ticketBadge.setVisibility(View.VISIBLE);

			((GradientDrawable) ticketBadge.getBackground()).setGradientRadius(
					getResources().getDimension(inGrid ? R.dimen.yellowbadge_smallradius : R.dimen.yellowbadge_smallerradius));

			if (product.ticketPercent != null && product.ticketPercent > 0) {
				ticketAmountText.setText(product.ticketPercent.toString());
				ticketCentText.setText("");
				ticketSignText.setText(R.string.product_percent);
			} else {
				// ticketEuro 150 shows "1" with 50 in the cents text.
				ticketAmountText.setText(Integer.toString(product.ticketEuro / 100));
				ticketCentText.setText(getContext().getString(R.string.product_price_cents, product.ticketEuro % 100));
				ticketSignText.setText(R.string.product_sign);
			}

		} else {
			ticketBadge.setVisibility(View.GONE);
		}

		// Reset before the branch below, since an earlier bind may have left it at 6sp.
		oldpriceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, oldpriceTextSize);
		// Without a reduction the line shows eco-tax first (ecoTax 30 displays 0.3), then
		// packaging, else it is hidden but keeps its space.
		if (!oldPriceUsed) {
			if (product.ecoTax != null && product.ecoTax > 0) {
				oldpriceText.setVisibility(View.VISIBLE);
				oldpriceText.setText(getResources().getString(R.string.product_ecotax, product.ecoTax / 100f));
				oldpriceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 6);
			} else if (!TextUtils.isEmpty(product.packaging)) {
				oldpriceText.setVisibility(View.VISIBLE);
				oldpriceText.setText(product.packaging);
			} else {
				oldpriceText.setVisibility(View.INVISIBLE);
			}
		} else {
			oldpriceText.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Each button goes through here with a new executor per tap. currentShoppingQuantity is not
	 * changed, so two plus taps before the next bind both send the same quantity.
	 */
	private void modifyShoppingList(int newQuantity) {
		AsyncExecutor.create().execute(new ModifyShoppingListTask(getContext(), shopId, deviceId, productId, newQuantity));
	}

	private View.OnClickListener onAddProduct = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Always sends 1, whatever quantity was recorded.
			modifyShoppingList(1);
		}
	};

	private View.OnClickListener onPlusProduct = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			modifyShoppingList(currentShoppingQuantity + 1);
		}
	};

	private View.OnClickListener onMinProduct = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			modifyShoppingList(currentShoppingQuantity - 1);
		}
	};

	private View.OnClickListener onDelProduct = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Sends 0, whatever the current quantity.
			modifyShoppingList(0);
		}
	};

}
