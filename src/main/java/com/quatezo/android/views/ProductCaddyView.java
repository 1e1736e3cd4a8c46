/*
 * Renders one shopping-list row. showProductAsMissing handles entries without product details, and
 * setProduct handles full products, showing prices, reduction and ticket badges, and an extra info
 * line. Both set the selected-in-caddy highlight. The constructor saves the reduction badge's
 * default background and the old-price text size, and setProduct restores them on each call
 * because some branches replace them.
 */
package com.quatezo.android.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatezo.android.R;
import com.quatezo.android.models.pojos.Catalog;
import com.quatezo.android.models.pojos.Product;
import com.quatezo.android.models.pojos.ShoppingProduct;
import com.quatezo.android.util.ImageUrls;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ProductCaddyView extends RelativeLayout {

	private final ImageView photoImage;
	private final TextView labelText;
	private final TextView validityText;
	private final TextView oldpriceText;
	private final TextView priceEuroText;
	private final View ticketBadge;
	private final TextView ticketAmountText;
	private final TextView ticketCentText;
	private final TextView ticketSignText;
	private final TextView shopcountText;
	private final DateFormat shortDateFormat;
	private final View reductionBadge;
	private final TextView reductionAmountText;
	private final TextView reductionCentText;
	private final TextView reductionSignText;
	private final TextView checkedText;
	/**
	 * The layout's own badge background is kept so that a badge switched to the orange variant can
	 * be restored for an ordinary product.
	 */
	private final Drawable reductionBadgeBackground;
	/**
	 * This text size is in pixels; setProduct resets it before possibly shrinking the text for
	 * eco-tax.
	 */
	private final float oldpriceTextSize;

	public ProductCaddyView(Context context) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.item_productincaddy, this);
		photoImage = (ImageView) findViewById(R.id.photo_image);
		labelText = (TextView) findViewById(R.id.label_text);
		validityText = (TextView) findViewById(R.id.validity_text);
		shopcountText = (TextView) findViewById(R.id.shopcount_text);
		oldpriceText = (TextView) findViewById(R.id.oldprice_text);
		priceEuroText = (TextView) findViewById(R.id.price_euro_text);
		ticketBadge = findViewById(R.id.ticket_badge);
		ticketAmountText = (TextView) findViewById(R.id.ticket_amount_text);
		ticketCentText = (TextView) findViewById(R.id.ticket_cent_text);
		ticketSignText = (TextView) findViewById(R.id.ticket_sign_text);
		reductionBadge = findViewById(R.id.reduction_badge);
		reductionAmountText = (TextView) findViewById(R.id.reduction_amount_text);
		reductionCentText = (TextView) findViewById(R.id.reduction_cent_text);
		reductionSignText = (TextView) findViewById(R.id.reduction_sign_text);
		checkedText = (TextView) findViewById(R.id.checked_text);
		reductionBadgeBackground = reductionBadge.getBackground();
		oldpriceTextSize = oldpriceText.getTextSize();
		// Product dates fall back to the catalog dates, formatted day/month in the device locale.
		shortDateFormat = new SimpleDateFormat("dd/MM", Locale.getDefault());
	}

	public void showProductAsMissing(ShoppingProduct shoppingProduct) {
		// User-added entries show a grey logo and their own label; other entries get a transparent
		// image and the generic missing text.
		photoImage.setImageResource(shoppingProduct.isProductAddedByUser ? R.drawable.logo_grey
				: android.R.color.transparent);
		labelText.setText(shoppingProduct.isProductAddedByUser ? shoppingProduct.label : getContext().getString(
				R.string.list_missing));
		// Dates, prices and badges are blanked so that values from an earlier binding of this view
		// do not remain.
		validityText.setText("");
		shopcountText.setText(getContext().getString(R.string.product_count2,
				shoppingProduct.quantity));
		priceEuroText.setText("");
		oldpriceText.setText("");
		reductionBadge.setVisibility(GONE);
		ticketBadge.setVisibility(GONE);
		
		// Selected entries get a dimmed orange background behind the photo and the check marker.
		if (shoppingProduct.isSelectedInCaddy){
			photoImage.setBackgroundResource(R.color.orange_dimmed);
			checkedText.setVisibility(VISIBLE);
			
		} else {
			photoImage.setBackgroundResource(android.R.color.transparent);
			checkedText.setVisibility(GONE);
		}
	}

	/**
	 * Displays a product in the shopping list
	 * 
	 * @param catalog
	 *            Catalog the product belongs to. Can be null if product is
	 *            missing
	 * @param product
	 *            Product to display
	 */
	public void setProduct(Catalog catalog, Product product, ShoppingProduct shoppingProduct) {

		// Only the first image is used, and only when a catalog supplies the URL path; without one
		// the photo stays transparent.
		String[] photos = product.getImages();
		photoImage.setImageResource(android.R.color.transparent);
		if (catalog != null) {
			ImageLoader.getInstance().displayImage(
					ImageUrls.getProductUrl(catalog.path, photos[0]), photoImage);
		}
		
		if (shoppingProduct.isSelectedInCaddy){
			// TODO: check alpha
			photoImage.setBackgroundResource(R.color.orange_dimmed);
			checkedText.setVisibility(VISIBLE);
			
		} else {
			photoImage.setBackgroundResource(android.R.color.transparent);
			checkedText.setVisibility(GONE);
		}

		// The label is upper-cased using French casing rules.
		labelText.setText(product.label.toUpperCase(Locale.FRANCE));

		// The product's own date strings win; otherwise the catalog's epoch-second dates are
		// formatted, and without a catalog the date is empty.
		String startDate;
		if (!TextUtils.isEmpty(product.startDate)) {
			startDate = product.startDate;
		} else {
			startDate = catalog == null ? "" : shortDateFormat
					.format(new Date(catalog.startDate * 1000L));
		}
		String endDate;
		if (!TextUtils.isEmpty(product.endDate)) {
			endDate = product.endDate;
		} else {
			endDate = catalog == null ? "" : shortDateFormat.format(new Date(catalog.endDate * 1000L));
		}
		validityText.setText(getContext().getString(R.string.product_validity, startDate, endDate));
		// Prices are in cents: 1299 is passed as 12.99. A product without a price shows none.
		priceEuroText.setText(product.price == null ? "" : getContext().getString(R.string.list_price_amount, product.price / 100f));
		shopcountText.setText(getContext().getString(R.string.product_count2,
				shoppingProduct.quantity));

		// Records whether the old-price line was filled by a reduction, so the end of the method
		// can reuse it for eco-tax or packaging.
		boolean hasOldPrice = false;

		// The reduction badge needs both a reference price (priceBeforeCoupon before priceCrossed)
		// and a positive reduction; a percentage takes precedence over a euro amount.
		if ((product.priceBeforeCoupon != null || product.priceCrossed != null)
				&& ((product.reductionPercent != null && product.reductionPercent > 0)
				|| (product.reductionEuro != null && product.reductionEuro > 0))) {

			reductionBadge.setVisibility(VISIBLE);
			float oldPrice = (product.priceBeforeCoupon != null ? product.priceBeforeCoupon
					: product.priceCrossed) / 100f;
			if (product.reductionPercent != null && product.reductionPercent > 0) {
				hasOldPrice = true;
				oldpriceText.setText(getContext().getString(R.string.product_oldprice_perc,
						oldPrice, product.reductionPercent));

				reductionAmountText.setText("-" + Integer.toString(product.reductionPercent));
				reductionCentText.setText("");
				reductionSignText.setText(R.string.product_percent);
			} else {
				hasOldPrice = true;
				oldpriceText.setText(getContext().getString(R.string.product_oldprice_euro,
						oldPrice, product.reductionEuro / 100f));

				// The cents are split out, so reductionEuro 250 shows "-2" with 50 cents, and with
				// priceBeforeCoupon 1999 the old-price line receives 19.99 and 2.5.
				reductionAmountText.setText("-"
						+ Integer.toString(product.reductionEuro / 100));
				reductionCentText.setText(getContext().getString(R.string.product_price_cents,
						product.reductionEuro % 100));
				reductionSignText.setText(R.string.product_sign);
			}

			// The saved background must be set back explicitly, because a previous product may
			// have left the orange one on this view.
			if (product.color != null && product.color.equals("price_vedette")) {
				// Special background
				reductionBadge.setBackgroundResource(R.drawable.circle_orangebadge);
			} else {
				reductionBadge.setBackground(reductionBadgeBackground);
			}
		} else {
			reductionBadge.setVisibility(GONE);
		}

		// The ticket badge works the same way: a positive percentage wins over euros, and
		// ticketEuro 105 shows "1" with 5 cents.
		if ((product.ticketPercent != null && product.ticketPercent > 0)
				|| (product.ticketEuro != null && product.ticketEuro > 0)) {
			ticketBadge.setVisibility(VISIBLE);
			((GradientDrawable) ticketBadge.getBackground()).setGradientRadius(getResources()
					.getDimension(R.dimen.yellowbadge_smallradius));

			// Need to choose between euro and percentage
			if (product.ticketPercent != null && product.ticketPercent > 0) {
				ticketAmountText.setText(product.ticketPercent.toString());
				ticketCentText.setText("");
				ticketSignText.setText(R.string.product_percent);
			} else {
				ticketAmountText.setText(Integer.toString(product.ticketEuro / 100));
				ticketCentText.setText(getContext().getString(R.string.product_price_cents,
						product.ticketEuro % 100));
				ticketSignText.setText(R.string.product_sign);
			}
		} else {
			ticketBadge.setVisibility(GONE);
		}

		// The size resets first because the eco-tax branch shrinks the text to 6sp, and a later
		// product would otherwise keep the small text.
		oldpriceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, oldpriceTextSize);
		// Without a reduction, the old-price slot shows eco-tax first, then packaging; if neither
		// applies it becomes INVISIBLE, which keeps its space in the layout.
		if (!hasOldPrice) {
			if (product.ecoTax != null && product.ecoTax > 0) {
				oldpriceText.setVisibility(VISIBLE);
				oldpriceText.setText(getResources().getString(R.string.product_ecotax,
						product.ecoTax / 100f));
				oldpriceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 6);
			} else if (!TextUtils.isEmpty(product.packaging) ) {
					oldpriceText.setVisibility(VISIBLE);
					oldpriceText.setText(product.packaging);
			} else {
				oldpriceText.setVisibility(INVISIBLE);
			}
		} else {
			// Made visible again in case a previous binding hid it.
			oldpriceText.setVisibility(VISIBLE);
		}
	}
}
