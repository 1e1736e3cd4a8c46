/*
 * Binds one shop row: name and combined address are uppercased with French locale rules, and the
 * distance line appears only when the shop reports a distance.
 */
package com.quatezo.android.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatezo.android.R;
import com.quatezo.android.models.pojos.Shop;

import java.util.Locale;

public class ShopView extends RelativeLayout {

	// ==========================================================================
	// Fields
	// ==========================================================================

	private final TextView nameText;
	private final TextView addressText;
	private final TextView distanceText;

	// ==========================================================================
	// Business
	// ==========================================================================

	public ShopView(Context context) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.item_shop, this);

		nameText = (TextView) findViewById(R.id.name_text);
		addressText = (TextView) findViewById(R.id.address_text);
		distanceText = (TextView) findViewById(R.id.distance_text);
	}

	public void setShop(Shop shop) {
		nameText.setText(shop.label.toUpperCase(Locale.FRANCE));
		addressText.setText(shop.getCombinedAddress().toUpperCase(Locale.FRANCE));
		Float distance = shop.getDistance();
		// A null distance hides the line with GONE so its space collapses; a value is passed as a
		// Float to the distance template.
		if (distance == null) {
			distanceText.setVisibility(View.GONE);
		} else {
			distanceText.setVisibility(View.VISIBLE);
			distanceText.setText(getContext().getString(R.string.selectshop_distancetemplate, distance));
		}
	}

}
