/*
 * Binds a Catalog to an inflated row layout, showing its validity dates, a cover image loaded
 * asynchronously, sync progress, and a product count with an unread marker. The constructor
 * inflates the layout and caches the child views. setCatalog then rewrites every view it touches
 * on each call, so the same instance can be rebound to another catalog.
 */
package com.quatezo.android.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatezo.android.R;
import com.quatezo.android.models.pojos.Catalog;
import com.quatezo.android.util.ImageUrls;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CatalogView extends RelativeLayout {

	private final TextView validityText;
	private final ImageView coverImage;
	private DateFormat shortDateFormat;

	private final Context context;
	private final TextView loadingText;
	private final TextView productCountText;
	private ProgressBar syncProgress;

	public CatalogView(Context context) {
		super(context);
		
		this.context = context;

		LayoutInflater.from(context).inflate(R.layout.item_prospectus, this);
		validityText = (TextView) findViewById(R.id.validity_text);
		coverImage = (ImageView) findViewById(R.id.cover_image);
		loadingText = (TextView) findViewById(R.id.loading_text);
		productCountText = (TextView) findViewById(R.id.products_count_text);
		syncProgress = (ProgressBar) findViewById(R.id.sync_progress);

		// Dates always print as day/month with French locale rules, whatever the device locale is.
		shortDateFormat = new SimpleDateFormat("dd/MM", Locale.FRANCE);
	}

	public void setCatalog(Catalog catalog) {
		// startDate and endDate are seconds since the epoch; Date expects milliseconds, and the
		// 1000L literal makes the multiplication long, so for example 1700000000 seconds does not
		// overflow an int.
		validityText.setText(getContext().getString(R.string.prospectus_validity,
				shortDateFormat.format(new Date(catalog.startDate * 1000L)),
				shortDateFormat.format(new Date(catalog.endDate * 1000L))));
		// Clearing the cover first keeps the previous catalog's image from showing while the new
		// one loads.
		coverImage.setImageResource(android.R.color.transparent);
		// The loading text gets the cover image's layout parameters, so it occupies the same area
		// as the cover.
		loadingText.setLayoutParams(coverImage.getLayoutParams());
		ImageLoader.getInstance().displayImage(ImageUrls.getCoverUrl(catalog.cover),
				coverImage);
		
		// The null checks guard against unboxing a null Integer. Exactly 100 hides the indicator,
		// 1 and above otherwise shows it (45 sets the bar to 45), and null, 0 or negative hide it.
		if (catalog.syncProgress != null && catalog.syncProgress == 100) {
			loadingText.setVisibility(GONE);
			syncProgress.setVisibility(GONE);
		} else if (catalog.syncProgress != null && catalog.syncProgress > 0) {
			loadingText.setVisibility(VISIBLE);
			
			syncProgress.setVisibility(VISIBLE);
			syncProgress.setProgress(catalog.syncProgress);
		} else {
			loadingText.setVisibility(GONE);
			syncProgress.setVisibility(GONE);
		}

		// The right-hand unread marker appears only for unread catalogs; a resource id of 0 means
		// no drawable on that side.
		productCountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.picto_produits, 0,
				catalog.isUnread ? R.drawable.part_new : 0, 0);
		productCountText.setText(String.valueOf(catalog.nbProducts));
	}

}
